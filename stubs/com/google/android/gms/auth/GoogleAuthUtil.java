// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth; Google's token service is
// not served here): issues OAuth2 access tokens for "com.google" accounts on the device and keeps
// an in-process registry token -> account name, which the stand-in YouTube server reads.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";
    /** token -> account name */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** account name + " " + scope -> token */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * Google's GoogleAuthUtil.getToken throws IllegalStateException when called on the main thread
     * and checks the scope format. This stub does neither and never contacts a token service.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        boolean known = false;
        for (Account a : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            known |= a.name.equals(accountName);
        }
        if (!known) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = accountName + " " + scope;
        String token = issued.get(key);
        if (token == null || !tokens.containsKey(token)) {
            token = "ya29.standin-" + UUID.randomUUID();
            tokens.put(token, accountName);
            issued.put(key, token);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        if (token != null) tokens.remove(token);
    }

    /** The account name a still valid access token was issued for, or null. */
    public static String accountForToken(String token) {
        return token == null ? null : tokens.get(token);
    }
}
