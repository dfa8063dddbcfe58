/*
 * Drives MainActivity's subscribe tab end to end, with time moving only when the main Looper is
 * advanced. Each test writes campaigns, daily stats, coins and Prefs through the helpers, launches
 * the activity and clicks views under its main container. It then checks what the screen shows and
 * what was written back to the database paths. signedIn runs before each test: it pushes the clock
 * past the app's throttles, ties SyncedClock to the looper clock, skips the walkthrough and signs
 * in a user with 100 coins. watchFor plays leaving for the opened video and coming back, which is
 * when the tests expect watch time and subscription to be judged.
 */
package subscribers.usub;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import subscribers.usub.Util.Prefs;
import subscribers.usub.Util.SyncedClock;
import subscribers.usub.model.Campaign;
import subscribers.usub.model.SubscriberStats;
import subscribers.usub.service.DemNguocThoiGianServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The subscribe tab. Its classes are instrumented so that their System.currentTimeMillis() is the fake clock. */
@Config(instrumentedPackages = "subscribers.usub")
public class SubscribeTest extends AppTestBase {
    /**
     * Passed both to signIn and to youtube.subscribe, so subscriptions recorded on the test's
     * YouTube belong to the signed-in user.
     */
    private static final String EMAIL = "ann@example.com";
    /**
     * Robolectric's application; its shadow queues the activities and services the app starts and
     * stops, and each getNext call takes one off that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /**
     * The main_container of the most recent launch; click and text look views up only under it.
     */
    private View root;

    @Before
    public void signedIn() {
        later(Duration.ofDays(10).toMillis()); // the app's clock starts near 0: past the 1 s query throttle
        SyncedClock.getInstance().setDate(new Date()); // from now on it moves with the looper's clock
        // Marks the walkthrough as seen, so launch lands on the tabs instead of FTUActivity.
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        Prefs.putString(Prefs.keyOwnChannelId, "UCown");
        signIn("u1", "Ann", EMAIL);
        // Every earning test counts from this balance: one confirmed subscription gives 100 + 50 =
        // 150, and each ad reward adds 20.
        db("account/u1/userdata/subCoin").setValue(100);
    }

    @Test
    public void showsTheCampaignThatWaitedLongest() throws Exception {
        // lasTime 0 to 4 sets the waiting order a, b, c, e, d; a has no channel id, b is already
        // in the subscribed list, and d has all 5 of its 5 subscribers with ip false.
        campaign("a", null, "va", 5, 0, 0);
        campaign("b", "UCb", "vb", 5, 0, 1);
        campaign("c", "UCc", "vc", 5, 0, 2);
        campaign("e", "UCe", "ve", 5, 0, 3);
        campaign("d", "UCd", "vd", 5, 5, 4);
        db("campaigns/d/ip").setValue(false);
        db("account/u1/subscribed/list/x").setValue("UCb");
        launch();
        later(900); // broken a removed, subscribed b skipped, each retried after 400 ms
        assertNull(read("campaigns/a"));
        assertEquals("Name UCc", text(R.id.txtChannelName));
        assertEquals("UCc", text(R.id.txt_channel_id));
        click(R.id.btnSeeOther); // within a second of the last query: ignored
        assertEquals("UCc", text(R.id.txt_channel_id));
        // Waiting a full second before each click gets past the one-second query throttle.
        later(1000);
        click(R.id.btnSeeOther);
        assertEquals("UCe", text(R.id.txt_channel_id));
        later(1000);
        click(R.id.btnSeeOther); // finished d leaves the queue
        later(1000);
        // With e shown and d gone, nothing is left to show.
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_campaign_layout).getVisibility());
        assertEquals(Long.MAX_VALUE, read("campaigns/d/lasTime"));
        // Reload starts again from the oldest remaining campaign: a is deleted and b is still
        // subscribed, so c comes back.
        click(R.id.btn_reload);
        later(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.page_like_content_layout).getVisibility());
        assertEquals("UCc", text(R.id.txt_channel_id));
    }

    @Test
    public void subscribingAfterWatchingEarnsCoins() throws Exception {
        // Channel UCx with video vx, not yet subscribed; the campaign orders a single subscriber.
        startYouTube().addChannel("UCx", "X", null, null);
        youtube.addVideo("vx", "UCx", "Clip");
        campaign("k", "UCx", "vx", 1, 0, 1);
        launch();
        // Overlay permission is granted before the click, so opening the video is expected to
        // start the countdown service too.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btnLike);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=vx", video.getDataString());
        assertEquals(DemNguocThoiGianServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Ten seconds is too short: coming back stops the service and shows a dialog whose
        // positive button opens the video again.
        watchFor(10);
        assertEquals(DemNguocThoiGianServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AlertDialog tooEarly = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.channel_not_found), tooEarly.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        tooEarly.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // watch again
        idle();
        assertEquals("https://www.youtube.com/watch?v=vx", shadowOf(app).getNextStartedActivity().getDataString());
        // Subscribed this time and watched 40 s, so the balance goes from 100 to 150.
        youtube.subscribe(EMAIL, "UCx");
        watchFor(40);
        waitFor(coinsAre(150));
        Map<?, ?> campaign = (Map<?, ?>) read("campaigns/k");
        // An order of 1 is met by this one subscriber, so the campaign closes: ip turns false and
        // finTime is set.
        assertEquals(1L, campaign.get("curSub"));
        assertEquals(false, campaign.get("ip"));
        assertNotEquals(-1L, campaign.get("finTime"));
        assertTrue(((Map<?, ?>) read("account/u1/subscribed/list")).containsValue("UCx"));
        assertEquals(1L, read("account/u1/subscribed/today/count"));
        // logSub/k holds one entry under a generated key, so its first value is the log.
        Map<?, ?> log = (Map<?, ?>) ((Map<?, ?>) read("logSub/k")).values().iterator().next();
        assertEquals("u1", log.get("subId"));
        later(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_campaign_layout).getVisibility());
    }

    @Test
    public void aNewAccountWithoutCoinsOrPhotoEarnsToo() throws Exception {
        // The null last argument signs in an account without a photo; the log's subPhoto is
        // expected to stay null.
        signIn("u1", "Ann", EMAIL, null);
        // No balance at all, so the reward lands on zero: 0 + 50 = 50.
        db("account/u1/userdata/subCoin").removeValue();
        startYouTube().addChannel("UCx", "X", null, null);
        youtube.addVideo("vx", "UCx", "Clip");
        // Subscribed before launch, so one 40 s watch is enough.
        youtube.subscribe(EMAIL, "UCx");
        campaign("k", "UCx", "vx", 1, 0, 1);
        launch();
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btnLike);
        watchFor(40);
        waitFor(coinsAre(50));
        Map<?, ?> log = (Map<?, ?>) ((Map<?, ?>) read("logSub/k")).values().iterator().next();
        assertEquals("u1", log.get("subId"));
        assertNull(log.get("subPhoto"));
        // Cleared again so the ad reward is seen alone: 0 + 20 = 20.
        db("account/u1/userdata/subCoin").removeValue();
        click(R.id.btn_earn_coin); // AdMob
        assertEquals(20L, read("account/u1/userdata/subCoin"));
    }

    @Test
    public void reportingAMissingChannelDeletesOnlyGoneCampaigns() throws Exception {
        startYouTube().addChannel("UCx", "X", null, null);
        youtube.addChannel("UCy", "Y", null, null);
        youtube.addVideo("vx", "UCx", "Clip");
        campaign("k1", "UCx", "vx", 5, 0, 1);
        // k2's video id is unknown to the YouTube set up here, while its channel UCy exists.
        campaign("k2", "UCy", "gone", 5, 0, 2);
        launch();
        ShadowSettings.setCanDrawOverlays(true);
        // k1 (lasTime 1) shows first. Reporting it after 5 s keeps it, because its video exists,
        // and k2's UCy follows. Reporting k2 deletes it, and the queue returns to UCx.
        for (String next : new String[]{"UCy", "UCx"}) {
            click(R.id.btnLike);
            watchFor(5);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            waitFor(shows(next));
        }
        assertEquals("k1", ((Map<?, ?>) read("campaigns/k1")).get("key"));
        assertNull(read("campaigns/k2"));
    }

    @Test
    public void theDailyLimitEndsWithTheDay() throws Exception {
        // Daily limit of 2 from remote config, against 3 subscriptions counted today.
        setConfig("usubnew_limit_sub", 2);
        campaign("k", "UCx", "vx", 5, 0, 1);
        stats(today(), 3);
        launch();
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_campaign_layout).getVisibility());
        assertEquals(app.getString(R.string.subscribe_limitation), text(R.id.txtNoPage));
        assertTrue(text(R.id.txt_no_channel_extra).contains("3"));
        // The same count on a past day is no longer today's, so the limit does not apply and the
        // campaign shows.
        stats("2000-01-01", 3);
        launch();
        assertEquals("UCx", text(R.id.txt_channel_id));
    }

    @Test
    public void leavingASubscribedChannelCosts500Coins() throws Exception {
        startYouTube().addChannel("UCkept", "Kept", null, null);
        youtube.addChannel("UCleft", "Left", null, null);
        youtube.subscribe(EMAIL, "UCkept");
        // One channel still subscribed on YouTube, one YouTube does not know, and one the user
        // left.
        db("account/u1/subscribed/list/1").setValue("UCkept");
        db("account/u1/subscribed/list/2").setValue("UCdeleted");
        db("account/u1/subscribed/list/3").setValue("UCleft");
        // Only UCleft costs 500, taken down to no less than 0: 700 becomes 200, then 300 becomes
        // 0.
        long[][] coinsBeforeAfter = {{700, 200}, {300, 0}};
        for (int i = 0; i < 2; i++) {
            db("account/u1/userdata/subCoin").setValue(coinsBeforeAfter[i][0]);
            // Backdating the last check by four days makes each launch run the unsubscribe check
            // again; UCleft is found both times, so unSubCount reaches 1, then 2.
            Prefs.putLong(Prefs.keyLastUnsubCheck, ShadowSystem.currentTimeMillis() - Duration.ofDays(4).toMillis());
            launch();
            // A final copy of i for the anonymous Callable, which cannot read the changing loop
            // variable.
            final long count = i + 1;
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Long.valueOf(count).equals(read("account/u1/unSubCount"));
                }
            });
            assertEquals(coinsBeforeAfter[i][1], read("account/u1/userdata/subCoin"));
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("UCleft"));
        }
    }

    @Test
    public void videoAdsEarnCoinsAndEndTheWait() throws Exception {
        campaign("k", "UCx", "vx", 5, 0, 1);
        // The last subscription was 5.5 s ago, so launch lands inside the wait and the countdown
        // is expected to read 9.
        Prefs.putLong("time_counter_subscribed", ShadowSystem.currentTimeMillis() - 5500);
        launch();
        assertEquals(View.VISIBLE, root.findViewById(R.id.countdown_layout).getVisibility());
        assertEquals("9", text(R.id.textview_countdown));
        // No idle after this click, so the posted AdMob reward has not run yet. The ad is already
        // used up, though, so the next click goes to Unity. Two rewards of 20 give 100 + 40 = 140.
        root.findViewById(R.id.btn_earn_coin).performClick(); // AdMob
        click(R.id.btn_earn_coin); // AdMob is used up: Unity
        assertEquals(140L, read("account/u1/userdata/subCoin"));
        later(10000); // the wait ends with another ad
        assertEquals(View.INVISIBLE, root.findViewById(R.id.countdown_layout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.like_page_button_layout).getVisibility());
        // The ad that ends the wait adds 20 more: 140 + 20 = 160.
        assertEquals(160L, read("account/u1/userdata/subCoin"));
    }

    @Test
    public void onlyConfirmedSubscriptionsCount() throws Exception {
        startYouTube().addChannel("UCx", "X", null, null);
        // k1 already has 1 of 3, so one more subscriber leaves it running; k2's UCy is a channel
        // the YouTube here does not know.
        campaign("k1", "UCx", "vx", 3, 1, 1);
        campaign("k2", "UCy", "vy", 5, 0, 2);
        launch();
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btnLike);
        watchFor(40); // not subscribed
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        AlertDialog notSubscribed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.see_other), notSubscribed.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The failed check is remembered in Prefs.
        assertEquals(true, Prefs.getBoolean(Prefs.keyNotSubscribed, false));
        notSubscribed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // subscribe again
        idle();
        assertEquals("https://www.youtube.com/watch?v=vx", shadowOf(app).getNextStartedActivity().getDataString());
        youtube.subscribe(EMAIL, "UCx");
        watchFor(40);
        // Confirmed on the second watch: 100 + 50 = 150.
        waitFor(coinsAre(150));
        Map<?, ?> k1 = (Map<?, ?>) read("campaigns/k1");
        assertEquals(2L, k1.get("curSub")); // below its order of 3: still running
        assertEquals(true, k1.get("ip"));
        assertEquals(-1L, k1.get("finTime"));
        later(16000); // the wait between subscriptions, ended by an ad
        click(R.id.btnLike); // k2, with the YouTube API out of reach
        // Stopped after the click, so the check on return cannot reach YouTube; a new toast is
        // expected and nothing is counted.
        youtube.stop();
        // Toasts counted before the watch, so any new one ends the wait below.
        final int toasts = ShadowToast.shownToastCount();
        watchFor(40);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals(0L, read("campaigns/k2/curSub"));
        // Still only UCx, from the confirmed subscription.
        assertEquals(1, ((Map<?, ?>) read("account/u1/subscribed/list")).size());
    }

    @Test
    public void vipAccountsMaySubscribeTenMoreADay() throws Exception {
        setConfig("usubnew_limit_sub", 2);
        // adsReady is a static on the application class; with it set, the daily limit is 10
        // higher.
        PagePromotionApplication.adsReady = true;
        campaign("k", "UCx", "vx", 5, 0, 1);
        // 12 done still shows the campaign and 13 blocks it, so the raised limit is 2 + 10 = 12
        // and only a count above it blocks. Without the raise, 3 > 2 blocks in
        // theDailyLimitEndsWithTheDay.
        stats(today(), 12);
        launch();
        assertEquals("UCx", text(R.id.txt_channel_id));
        stats(today(), 13);
        launch();
        assertEquals(app.getString(R.string.subscribe_limitation), text(R.id.txtNoPage));
    }

    /**
     * Builds a new MainActivity through create, start and resume, runs what its start posted, and
     * keeps its main container for click and text. Calling it again replaces the previous
     * controller and root.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        root = controller.get().findViewById(R.id.main_container);
    }

    /** Goes to the opened video, spends the given seconds there and comes back. */
    private void watchFor(int seconds) {
        while (shadowOf(app).getNextStoppedService() != null) ; // forget earlier stops
        // The activity stays created while stopped, so restart and resume return to the same
        // instance and to its views in root.
        controller.pause().stop();
        later(seconds * 1000L);
        controller.restart().resume();
        // One more second lets work posted on return finish before the assertions.
        later(1000);
    }

    /**
     * Writes a Campaign named "Name " + channelId (a null id gives "Name null") under
     * campaigns/<key>, with finTime -1 until it completes. order is the number of subscribers
     * wanted, curSub those counted so far, and lasTime its place in the waiting order, oldest
     * first.
     */
    private static void campaign(String key, String channelId, String videoId, int order, int curSub, long lasTime) {
        Campaign c = new Campaign("owner", channelId, "Name " + channelId, null, videoId, order, 0L, lasTime, -1L);
        c.setKey(key);
        c.setCurSub(curSub);
        db("campaigns/" + key).setValue(c);
    }

    /**
     * Overwrites the user's whole today record with one day and count.
     */
    private static void stats(String day, long count) {
        SubscriberStats stats = new SubscriberStats();
        stats.setToday(day);
        stats.setCount(count);
        db("account/u1/subscribed/today").setValue(stats);
    }

    /**
     * Uses the app's own date pattern and SyncedClock, so the string matches the day the app
     * treats as today.
     */
    private static String today() {
        return new SimpleDateFormat(subscribers.usub.Util.Config.datePattern).format(SyncedClock.getInstance().now());
    }

    /**
     * Compares as Long, so a missing or Integer value does not match and the condition stays
     * false.
     */
    private static Callable<Boolean> coinsAre(final long coins) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Long.valueOf(coins).equals(read("account/u1/userdata/subCoin"));
            }
        };
    }

    /**
     * Compares the shown channel id with the expected one; it reads root, so it follows the
     * current launch.
     */
    private Callable<Boolean> shows(final String channelId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.txt_channel_id).equals(channelId);
            }
        };
    }

    /**
     * Runs every main-Looper task falling due within the given time and moves the looper clock,
     * which the instrumented classes and SyncedClock read as now.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles after the click so posted work has run before the next check.
     */
    private void click(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
