// Stand-in for Firebase Dynamic Links (not served here): short links are made locally as
// https://<domain>/<code> and remembered in memory, so getDynamicLink can turn them back into the
// long link they stand for.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static FirebaseDynamicLinks instance;
    private final Map<String, Uri> longLinks = new HashMap<String, Uri>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    synchronized Task<ShortDynamicLink> shorten(Uri link, String domain) {
        if (link == null || domain == null || domain.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("A dynamic link needs a link and a domain"));
        }
        String shortLink;
        do {
            StringBuilder code = new StringBuilder();
            // Codes are six random characters kept only in this process's memory, so a short link
            // stops resolving once the process ends, unlike Firebase, whose service resolves it.
            for (int i = 0; i < 6; i++) code.append(CHARS.charAt(random.nextInt(CHARS.length())));
            shortLink = "https://" + domain + "/" + code;
        } while (longLinks.containsKey(shortLink));
        longLinks.put(shortLink, link);
        final Uri shortUri = Uri.parse(shortLink);
        return Tasks.forResult((ShortDynamicLink) new ShortDynamicLink() {
            @Override
            public Uri getShortLink() {
                return shortUri;
            }
        });
    }

    /**
     * A short link made here gives its long link; any other data Uri is taken as the long link
     * itself; no data gives a result whose getLink() is null (real Firebase gives a null result).
     */
    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Uri link = data == null ? null : longLinks.get(data.toString());
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? link : data));
    }
}
