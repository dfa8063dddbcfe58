/*
 * Drives the sign-in flow from app start: the main screen sends a signed-out user to the sign-in
 * screen, whose Google button starts a chooser for a result. The tests feed that result back to
 * sign in, check the account record written to the database, and check how the invitedby parameter
 * of an opening link becomes usubReferredBy. The helpers keep one order: open sign-in with a link,
 * then sign in either through the chooser or through signIn and a fresh sign-in screen.
 */
package subscribers.usub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import subscribers.usub.Util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static subscribers.usub.WalkthroughTest.assertStarted;

public class SignInTest extends AppTestBase {

    @Test
    public void invitedUserSignsInWithGoogle() throws Exception {
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        // The network country set here must appear as countryCode in the saved account info.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("vn");
        // The short link wraps a long link whose invitedby parameter names the inviter; opening
        // the app with that link is how the referrer is captured.
        Uri shortLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://promoter.example/?invitedby=inviter"))
                .setDynamicLinkDomain("promoter.page.link")
                .buildShortDynamicLink().getResult().getShortLink();
        FirstLoginActivity login = openSignIn(shortLink);

        Intent chooser = openChooser(login);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1001\",\"tokenId\":\""
                + idToken("u1", "U", "u@example.com") + "\",\"email\":\"u@example.com\",\"displayName\":\"U\","
                + "\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The chooser's result carries the account under the googleSignInAccount extra. After
        // idle() the user is signed in, the info record is written, and the screen finishes into
        // the main screen.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        idle();

        assertEquals("u1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("inviter", read("account/u1/usubReferredBy"));
        assertTrue(read("account/u1/usubLastSigninAt") instanceof Long);
        Map<?, ?> info = (Map<?, ?>) read("account/u1/info");
        assertEquals("vn", info.get("countryCode"));
        assertEquals("U", info.get("name"));
        assertEquals("u@example.com", info.get("email"));
        assertEquals("https://img.example/u1.png", info.get("photo"));
        assertTrue(info.get("token") instanceof String);
        assertTrue(login.isFinishing());
        assertStarted(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void cancelledChooserKeepsTheSignInScreen() {
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        FirstLoginActivity login = openSignIn(null);
        Intent chooser = openChooser(login);
        // Neither a cancelled result nor an OK result without an account may sign anyone in, and
        // the screen stays open.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void referralIsSentAtMostOnceAndNeverToOneself() {
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        Uri ownLink = Uri.parse("https://promoter.example/?invitedby=u1");
        // A link that invites the user's own id must not be saved as a referrer, though the
        // sign-in time still is.
        openSignIn(ownLink);
        signInAgain();
        assertNull(read("account/u1/usubReferredBy"));
        assertTrue(read("account/u1/usubLastSigninAt") instanceof Long);

        FirebaseAuth.getInstance().signOut();
        openSignIn(Uri.parse("https://promoter.example/?invitedby=inviter"));
        openSignIn(null); // a plain start keeps the stored referrer
        signInAgain();
        assertEquals("inviter", read("account/u1/usubReferredBy"));

        FirebaseAuth.getInstance().signOut();
        // Once usubReferredBy is set, a later link from someone else does not replace it.
        openSignIn(Uri.parse("https://promoter.example/?invitedby=other"));
        signInAgain();
        assertEquals("inviter", read("account/u1/usubReferredBy"));
    }

    /** Starts the app signed out, opened with this link (or none), and follows it to the sign-in screen. */
    private FirstLoginActivity openSignIn(Uri link) {
        // With a null link the intent carries no data, which makes this a plain start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertStarted(FirstLoginActivity.class, next);
        return Robolectric.buildActivity(FirstLoginActivity.class, next).setup().get();
    }

    /** Taps the Google button (the SignInButton's inner button takes the taps) and returns the chooser's intent. */
    private static Intent openChooser(FirstLoginActivity login) {
        ((ViewGroup) login.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(9001, chooser.requestCode);
        // Clearing the started list keeps the chooser out of later getNextStartedActivity checks.
        shadowOf(login).clearNextStartedActivities();
        return chooser.intent;
    }

    /** A user signed in earlier goes through the sign-in screen straight to the main screen. */
    private void signInAgain() {
        signIn("u1", "U", "u@example.com");
        // This screen is built without an intent, so no link is passed in and only a stored
        // referrer can apply.
        FirstLoginActivity login = Robolectric.buildActivity(FirstLoginActivity.class).setup().get();
        idle();
        assertStarted(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }
}
