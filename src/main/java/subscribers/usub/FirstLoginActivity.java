/*
 * Signs the user in with Google, exchanges the Google ID token for a Firebase credential, writes
 * the account's data to the Realtime Database and opens MainActivity. Control runs from the button
 * to signIn, which starts the Google intent with request code 9001. onActivityResult then unwraps
 * the account, firebaseAuthWithGoogle signs in to Firebase, and onUserSignedIn does the writes and
 * the navigation. onStart also calls onUserSignedIn with any user Firebase already holds, so a
 * returning user passes straight through. The progress dialog is shown only during the Firebase
 * exchange and is hidden again on every path that reaches onUserSignedIn.
 */
package subscribers.usub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.Util.Prefs;

public class FirstLoginActivity extends AppCompatActivity {
    private SignInButton signInButton;
    private GoogleSignInClient googleSignInClient;
    private ProgressDialog progressDialog;
    private FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);
        auth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(this);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
        signInButton = findViewById(R.id.google_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // On every start, an existing Firebase user is sent through the same write-and-navigate
        // path. With null, only the progress dialog is hidden and the sign-in button stays
        // available.
        FirebaseUser currentUser = auth.getCurrentUser();
        onUserSignedIn(currentUser);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.d("Dorvel", "Google sign in failed", e);
                // A cancelled or failed Google sign-in makes getResult throw. Passing null then
                // only hides the progress dialog.
                onUserSignedIn(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With null, only the progress dialog is hidden. Otherwise the method sends two merge updates
     * under the user's accounts node, one at its root and one under its info child, then opens
     * MainActivity.
     */
    private void onUserSignedIn(FirebaseUser user) {
        hideProgress();
        if (user != null) {
            String country = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkCountryIso();

            DatabaseReference accountRef = FirebaseRefs.accountsRef().child(user.getUid());
            Map<String, Object> accountUpdate = new HashMap<>();

            String referredBy = Prefs.getString(Prefs.KEY_REFERRED_BY, "");
            boolean referralSent = Prefs.getBoolean(Prefs.KEY_REFERRAL_SENT, false);
            // The referrer is recorded only when it is non-empty, is not the user's own uid and
            // has not been sent before. For example, if referredBy equals the user's uid, nothing
            // is written and both prefs stay unchanged. After one send, the stored referrer is
            // cleared and the sent flag is set, so later sign-ins skip this block.
            if (!referredBy.equals("") && !referredBy.equals(user.getUid()) && !referralSent) {
                accountUpdate.put(FirebaseRefs.usubReferredBy, referredBy);
                Log.d("Dorvel", "updated referred by: " + referredBy);
                Prefs.putString(Prefs.KEY_REFERRED_BY, "");
                Prefs.putBoolean(Prefs.KEY_REFERRAL_SENT, true);
            }
            // ServerValue.TIMESTAMP is filled in by the database server, not taken from the device
            // clock.
            accountUpdate.put(FirebaseRefs.usubLastSigninAt, ServerValue.TIMESTAMP);
            // updateChildren merges only the listed keys, so other children already under the
            // account node are kept.
            accountRef.updateChildren(accountUpdate, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                }
            });

            DatabaseReference infoRef = FirebaseRefs.accountsRef().child(user.getUid()).child(FirebaseRefs.info);
            Map<String, Object> infoUpdate = new HashMap<>();
            infoUpdate.put(FirebaseRefs.countryCode, country);
            infoUpdate.put(FirebaseRefs.name, user.getDisplayName());
            infoUpdate.put(FirebaseRefs.email, user.getEmail());
            infoUpdate.put(FirebaseRefs.photo, user.getPhotoUrl().toString());
            // The messaging token is written only when one is available. If getToken returns null,
            // the info node keeps whatever token it already had.
            if (FirebaseInstanceId.getInstance().getToken() != null) {
                infoUpdate.put(FirebaseRefs.token, FirebaseInstanceId.getInstance().getToken());
            }
            infoRef.updateChildren(infoUpdate, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                }
            });

            // Navigation does not wait for the database writes. The writes finish asynchronously,
            // after this activity has been finished.
            Intent intent = new Intent(FirstLoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("Dorvel", "firebaseAuthWithGoogle:" + acct.getId());
        showProgress();

        // Only the Google ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("Dorvel", "signInWithCredential:success");
                            FirebaseUser user = auth.getCurrentUser();
                            onUserSignedIn(user);
                        } else {
                            Log.w("Dorvel", "signInWithCredential:failure", task.getException());
                            onUserSignedIn(null);
                        }
                        // Hiding twice is harmless because hideProgress checks isShowing first.
                        hideProgress();
                    }
                });
    }

    private void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * The isShowing guard makes repeated calls to hideProgress and showProgress no-ops instead of
     * dismissing or showing the dialog twice.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
