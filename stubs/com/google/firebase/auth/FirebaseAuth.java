// Stand-in for Firebase Authentication (not served here): signs in locally with the claims of a
// Google ID token (JWT "header.payload.signature", payload base64url JSON: sub, name, email,
// picture); the signature is not checked.
package com.google.firebase.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Base64;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The user is current as soon as this returns; task listeners run on the main thread. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
        try {
            final FirebaseUser user = userFromIdToken(credential.idToken);
            synchronized (this) {
                currentUser = user;
            }
            source.setResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static FirebaseUser userFromIdToken(String idToken) throws Exception {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.", -1);
        if (parts.length != 3) {
            // A malformed token fails the task with IllegalArgumentException here, whereas
            // Firebase fails it with FirebaseAuthInvalidCredentialsException.
            throw new IllegalArgumentException("The supplied auth credential is malformed: not a Google ID token");
        }
        byte[] json = Base64.getUrlDecoder().decode(parts[1].replace('+', '-').replace('/', '_'));
        Map<?, ?> claims = new ObjectMapper().readValue(json, Map.class);
        Object sub = claims.get("sub");
        if (!(sub instanceof String) || ((String) sub).isEmpty()) {
            throw new IllegalArgumentException("The supplied auth credential has no subject (sub) claim");
        }
        return new FirebaseUser((String) sub, text(claims.get("name")), text(claims.get("email")), text(claims.get("picture")));
    }

    private static String text(Object claim) {
        return claim == null ? null : claim.toString();
    }
}
