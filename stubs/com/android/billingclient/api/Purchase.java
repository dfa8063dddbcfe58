// Stand-in for Google Play Billing Library's Purchase (Play Store not served here); none is ever made.
package com.android.billingclient.api;

/**
 * Empty, unlike the library's Purchase, which wraps the purchase JSON and signature.
 */
public class Purchase {
}
