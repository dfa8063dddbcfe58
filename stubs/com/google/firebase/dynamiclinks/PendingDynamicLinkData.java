// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (not served here): the deep link an
// app was opened with, or null when there was none.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
