// Stand-in for Firebase Authentication's GoogleAuthProvider (not served here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /** The tokens are only read at sign-in, where a missing or unreadable ID token fails. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is ignored, whereas Firebase also accepts a credential that has only an
        // access token.
        return new AuthCredential(idToken);
    }
}
