/*
 * Drives the earn tab of the main screen and the rewarded-video screen against the test database.
 * The first test traces the coin balance through two watched videos, checks that the invite and
 * buy buttons open their screens, then cuts the network and checks that nothing is started or
 * credited. The second test checks the result code the video screen returns when it finishes or is
 * left early.
 */
package subscribers.usub;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import subscribers.usub.Util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EarnCoinTest extends AppTestBase {

    @Test
    public void watchingInvitingAndBuyingFromTheEarnTab() {
        signIn("u1", "Ann", "ann@example.com");
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        Prefs.putString(Prefs.keyOwnChannelId, "UC_ann");
        // Starting at 100 makes the reward visible: one watched video takes the balance to 120, so
        // each watch adds 20.
        db("account/u1/userdata/subCoin").setValue(100L);
        // resumed without running the looper: Unity Ads is still initializing
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        main.findViewById(R.id.tab_earn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.watchVideo).performClick();
        // The first tap comes before the ad is ready, so it only shows the loading toast and adds
        // no coins.
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        idle();
        main.findViewById(R.id.watchVideo).performClick();
        idle();
        assertEquals(120L, read("account/u1/userdata/subCoin"));
        db("account/u1/userdata/subCoin").removeValue(); // a balance not yet made
        main.findViewById(R.id.watchVideo).performClick();
        idle();
        // With no stored balance the credit starts from zero, so nothing plus 20 gives 20.
        assertEquals(20L, read("account/u1/userdata/subCoin"));
        db("account/u1/userdata/subCoin").setValue(120L);

        main.findViewById(R.id.invite_user).performClick();
        assertEquals(InviteFriendActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.buyCredits).performClick();
        assertEquals(BuyCreditActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A null active network makes both taps below fail. getNextStartedActivity already handed
        // out the two earlier screens, so null here means neither tap opened anything, and the
        // balance stays at 120.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.invite_user).performClick();
        main.findViewById(R.id.watchVideo).performClick();
        idle();
        assertEquals(main.getString(R.string.no_internet) + ": " + main.getString(R.string.no_internet_detail),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(120L, read("account/u1/userdata/subCoin"));
    }

    @Test
    public void rewardScreenIsOkOnlyWhenTheVideoCompleted() {
        // setup() runs the whole lifecycle, and by its end the screen has already finished with
        // RESULT_OK.
        Activity watched = Robolectric.buildActivity(RewardVideoAdsActivity.class).setup().get();
        assertTrue(watched.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(watched).getResultCode());

        ActivityController<RewardVideoAdsActivity> left = Robolectric.buildActivity(RewardVideoAdsActivity.class).create();
        left.get().onBackPressed(); // before the ad loads
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
    }
}
