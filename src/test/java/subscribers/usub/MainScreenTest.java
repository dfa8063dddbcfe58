/*
 * Checks that a signed-in returning user lands on the subscribe tab and that the chosen account
 * name reaches both the credential and the preferences. It also checks that the user's own channel
 * is looked up and saved both locally and in the database, and that the FAQ button opens its
 * screen.
 */
package subscribers.usub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import subscribers.usub.Util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static subscribers.usub.WalkthroughTest.assertStarted;

public class MainScreenTest extends AppTestBase {

    @Test
    public void signedInUserLandsOnTheMainScreen() throws Exception {
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        // The channel registered for the signed-in email is the one the lookup should find.
        startYouTube().addChannel("UCown", "Mine", "https://img.example/own.png", "u@example.com");
        signIn("u1", "U", "u@example.com");
        db("account/u1/userdata/subCoin").setValue(50);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SubscribeFragment);
        assertEquals("u@example.com", PagePromotionApplication.credential.getSelectedAccountName());
        assertEquals("u@example.com", Prefs.getString(Prefs.accountNameKey, ""));
        // The channel id is saved asynchronously, so the test polls until the preference holds it
        // before checking the database copy.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Prefs.getString(Prefs.keyOwnChannelId, "").equals("UCown");
            }
        });
        assertEquals("UCown", read("account/u1/info/channelId"));

        main.findViewById(R.id.btn_faq).performClick();
        assertStarted(FAQActivity.class, shadowOf(main).getNextStartedActivity());
    }
}
