/*
 * Tests the campaigns tab, the video picker, campaign creation and the campaign detail screen
 * against the Firebase database of the test environment, with the signed-in user holding 5000
 * coins and SyncedClock fixed at NOW. Helpers open screens with Robolectric, take the next started
 * activity's intent, choose a subscriber count and confirm an order. later() moves the main
 * looper's clock, which runs delayed work and moves SyncedClock with it. The After method hands
 * SyncedClock back to the device clock so the fixed time does not reach other test classes.
 */
package subscribers.usub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.Prefs;
import subscribers.usub.Util.SyncedClock;
import subscribers.usub.model.Campaign;
import subscribers.usub.model.CampaignItem;
import subscribers.usub.model.RecentVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignsTest extends AppTestBase {
    /**
     * Coin balance path of the test user.
     */
    private static final String COINS = "account/u1/userdata/subCoin";
    /**
     * Fixed clock value that every stored time in these tests is measured from.
     */
    private static final long NOW = 1_700_000_000_000L;
    private MainActivity main;

    @Before
    public void signedInWithCoins() {
        // Sets the first-time-use preference to false and stores an own channel id before any
        // screen opens.
        Prefs.putBoolean(Prefs.KEY_FIRST_TIME_USE, false);
        Prefs.putString(Prefs.keyOwnChannelId, "UCown");
        signIn("u1", "Ann", "ann@example.com");
        // Stored as an int; reads give back a Long, so the checks compare with 5000L or 2345L.
        db(COINS).setValue(5000);
        // From here on SyncedClock.now() returns NOW, advanced only by later().
        SyncedClock.getInstance().setDate(new Date(NOW));
    }

    @After
    public void deviceClock() {
        SyncedClock.getInstance().setDate(null);
    }

    @Test
    public void myCampaignsListNewestFirstAndOpenDetailsOrPicker() throws Exception {
        // c1 has 3 of 10 subscribers and is running; c2 is full at 10 of 10 and not running.
        addCampaign("c1", "UC1", "Chan One", 3, 10);
        addCampaign("c2", "UC2", "Chan Two", 10, 10);
        View tab = campaignsTab();
        RecyclerView list = tab.findViewById(R.id.my_recycler_view);
        // Adapter position 0 holds c1, yet it is drawn lower: the list puts the newest entry at
        // the top.
        View older = list.findViewHolderForAdapterPosition(0).itemView;
        View newer = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(newer.getTop() < older.getTop());
        assertEquals("Chan Two", text(newer, R.id.txtVideoTitle));
        assertEquals("10/10 Subs", text(newer, R.id.txtStatusProgress));
        assertEquals("3/10 Subs", text(older, R.id.txtStatusProgress));
        // 3 of 10 gives 30.
        assertEquals(30, ((ProgressBar) older.findViewById(R.id.campaign_progress)).getProgress());
        // A full campaign gets the done icon and a running one the in-progress icon.
        assertEquals(R.drawable.ic_done, icon(newer));
        assertEquals(R.drawable.ic_in_progress, icon(older));

        // Tapped at once, the add button only shows the loading toast.
        tab.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.please_wait_loading_campaign), ShadowToast.getTextOfLatestToast());
        // After 500 ms of looper time the add button goes on to the picker.
        later(500);
        db("campaigns/c1/curSub").setValue(4); // the row is bound again
        idle();
        tab.findViewById(R.id.fab).performClick();
        Intent pick = next();
        assertEquals(ChonVideoActivity.class.getName(), pick.getComponent().getClassName());
        // Only c1's channel is passed, because c2 is finished; the creation screen refuses a
        // channel in this list, as runningChannelAndSignedOutUserRefused shows.
        assertEquals(Arrays.asList("UC1"), pick.getStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS));

        newer.performClick();
        Intent details = next();
        assertEquals(SubCampaignDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("c2", details.getStringExtra(Extras.campaignIdExtra));
        // Leaving the tab must remove the lasting listeners on the campaign and on the user's
        // campaign list.
        main.findViewById(R.id.tab_earn).performClick();
        idle();
        assertEquals(0, listeners("campaigns/c1") + listeners("account/u1/subCampaigns"));
    }

    @Test
    public void emptyListThenCapOfFiveOrTenWithAds() throws Exception {
        View tab = campaignsTab();
        // With no campaign the empty layout shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_campaign_layout).getVisibility());
        // Switching away and back must leave exactly one lasting listener on the campaign list,
        // not one per visit.
        main.findViewById(R.id.tab_earn).performClick();
        main.findViewById(R.id.tab_campaigns).performClick();
        idle();
        tab = main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        assertEquals(1, listeners("account/u1/subCampaigns"));
        // Nine running campaigns, above the cap of five that applies without ads.
        for (int i = 0; i < 9; i++) addCampaign("c" + i, "UC" + i, "Chan " + i, 0, 10);
        later(500);
        assertEquals(View.GONE, tab.findViewById(R.id.no_campaign_layout).getVisibility());
        tab.findViewById(R.id.fab).performClick();
        // The limit dialog names the cap of 5, and no screen is started.
        Dialog limit = ShadowDialog.getLatestDialog();
        assertEquals(String.format(main.getString(R.string.campaign_limitation_details), 5),
                text(limit.getWindow().getDecorView(), android.R.id.message));
        assertNull(next());
        // With ads ready the cap is ten, so the same nine campaigns pass.
        PagePromotionApplication.adsReady = true;
        tab.findViewById(R.id.fab).performClick();
        Intent pick = next();
        assertEquals(ChonVideoActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(9, pick.getStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS).size()); // rows off the screen too
    }

    @Test
    public void pastedLinkOrRecentVideoOpensCreationAndHistoryClears() {
        // Times i*3%10 spread 0 to 9 out of order: v0 gets 0, v1 3, v2 6, v3 9.
        for (int i = 0; i < 10; i++) {
            db("account/u1/recentVideo/v" + i).setValue(new RecentVideo("v" + i, "UC" + i, "Ch" + i, "", (long) (i * 3 % 10)));
        }
        ChonVideoActivity picker = picker();
        GridView grid = picker.findViewById(R.id.gridview_recent_video);
        assertEquals(10, grid.getAdapter().getCount());
        // Position 0 is v3, the largest time, so the grid lists newest first.
        grid.performItemClick(null, 0, 0);
        Intent chosen = next();
        assertEquals(CreateSubCampaignActivity.class.getName(), chosen.getComponent().getClassName());
        assertEquals("v3", chosen.getStringExtra(Extras.VIDEO_ID));

        // A short link gives the id after the slash, and the id is saved in the VIDEO_LIST
        // preference.
        assertEquals("vid1", creationFor(picker, "https://youtu.be/vid1").getStringExtra(Extras.VIDEO_ID));
        assertEquals("vid1", Prefs.getString(Prefs.VIDEO_LIST, ""));

        // Clearing history empties the grid and removes the user's recentVideo node.
        picker.findViewById(R.id.btn_clear_history).performClick();
        idle();
        assertEquals(0, grid.getAdapter().getCount());
        assertNull(read("account/u1/recentVideo"));
    }

    @Test
    public void linkParsing() {
        // An earlier entry, to show that new ids go in front of it.
        Prefs.putString(Prefs.VIDEO_LIST, "old");
        ChonVideoActivity picker = Robolectric.buildActivity(ChonVideoActivity.class).create().get();
        picker.findViewById(R.id.btn_clear_history).performClick(); // before the recent videos arrive
        // With several v parameters the last one wins: a, then b, gives b.
        assertEquals("b", creationFor(picker, "https://www.youtube.com/watch?v=a&t=1&v=b").getStringExtra(Extras.VIDEO_ID));
        // Query text after a short link's id is dropped.
        assertEquals("c", creationFor(picker, "https://youtu.be/c?t=42").getStringExtra(Extras.VIDEO_ID));
        // An extra path segment, or a watch link with no v parameter, is refused with a toast and
        // starts no screen.
        for (String bad : new String[]{"https://youtu.be/abc/extra", "https://www.youtube.com/watch"}) {
            assertNull(creationFor(picker, bad));
        }
        // One toast for each bad link, and none for the good ones.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());
        // Each accepted id goes in front, joined with ~: c, then b, then the old entry; clearing
        // history left this list alone.
        assertEquals("c~b~old", Prefs.getString(Prefs.VIDEO_LIST, ""));
    }

    @Test
    public void newVideoFindsChannelAndCreatesCampaign() throws Exception {
        // 12345 coins, so the 10000 cost leaves 2345.
        db(COINS).setValue(12345);
        // The server knows channel UC1 and its video vid1; the creation screen finds the channel
        // from the video.
        startYouTube().addChannel("UC1", "My Channel", "https://img.example/c.png", null);
        youtube.addVideo("vid1", "UC1", "Clip");
        final CreateSubCampaignActivity create = start(CreateSubCampaignActivity.class,
                creationFor(picker(), "https://www.youtube.com/watch?v=vid1"));
        // The channel name arrives from a background request, so the looper runs until the name
        // shows.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "My Channel".equals(text(create, R.id.txtChannelName));
            }
        });
        // Opening the video also records it under the user's recentVideo with the channel found.
        assertEquals("UC1", read("account/u1/recentVideo/vid1/channelId"));
        // Picker value 19 orders 100 subscribers, which at 100 coins each costs 10000.
        pick(create, 19);
        assertEquals("10000", text(create, R.id.btn_total_cost));

        // The VIP button opens the shop in purchase mode 1.
        create.findViewById(R.id.btn_vip_account).performClick();
        Intent vip = next();
        assertEquals(BuyCreditActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(1, vip.getIntExtra(Extras.EXTRA_PURCHASE_MODE, 0));

        order(create);
        Map<?, ?> campaigns = (Map<?, ?>) read("campaigns");
        assertEquals(1, campaigns.size());
        String key = (String) campaigns.keySet().iterator().next();
        Map<?, ?> campaign = (Map<?, ?>) campaigns.get(key);
        // The stored key equals the key of its node.
        assertEquals(key, campaign.get("key"));
        assertEquals("UC1", campaign.get("channelId"));
        assertEquals(100L, campaign.get("order"));
        // The user's campaign list holds the new key.
        assertEquals(key, ((Map<?, ?>) read("account/u1/subCampaigns")).values().iterator().next());
        assertEquals(2345L, read(COINS));
        // RESULT_OK is set at once, but the screen finishes only after 500 ms of looper time.
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertFalse(create.isFinishing());
        later(500);
        assertTrue(create.isFinishing());
    }

    @Test
    public void costIsHundredOrNinetyWithAdsAndTooFewCoinsRefused() throws Exception {
        // With zero coins the order is refused with a toast and the dialog is closed again.
        db(COINS).setValue(0);
        ActivityController<CreateSubCampaignActivity> screen = Robolectric.buildActivity(CreateSubCampaignActivity.class, knownVideo()).setup();
        CreateSubCampaignActivity create = screen.get();
        order(create);
        assertEquals("Not enough coin to create campaign", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        db(COINS).removeValue(); // no balance yet
        // With no balance stored the dialog is still closed again.
        order(create);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 950 is below the 1000 that the default order costs at 100 coins each.
        db(COINS).setValue(950);
        order(create);
        assertEquals("Not enough coin to create campaign", ShadowToast.getTextOfLatestToast());
        assertNull(read("campaigns"));

        // With ads ready each subscriber costs 90: picker value 1 gives 10 for 900, shown as a
        // saving of 100, leaving 50 of 950.
        PagePromotionApplication.adsReady = true;
        pick(create, 1);
        assertEquals("900", text(create, R.id.btn_total_cost));
        assertEquals("-100", text(create, R.id.btn_vip_account));
        order(create);
        assertEquals(50L, read(COINS));
        assertEquals(1, ((Map<?, ?>) read("campaigns")).size());
        // Destroying the screen must remove its lasting listener on the balance.
        screen.destroy();
        assertEquals(0, listeners(COINS));
    }

    @Test
    public void runningChannelAndSignedOutUserRefused() {
        // UC1 is in the running channels list, and the known video belongs to UC1.
        Intent intent = knownVideo().putStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS, new ArrayList<>(Arrays.asList("UCx", "UC1")));
        CreateSubCampaignActivity create = start(CreateSubCampaignActivity.class, intent);
        order(create);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(create.getString(R.string.create_campaign_dupplicated), shadowOf(refused).getMessage());
        // Confirming the refusal closes the creation screen.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(create.isFinishing());

        create = start(CreateSubCampaignActivity.class, knownVideo());
        // Signed out after the screen opened, the order fails with the logged-out toast; nothing
        // is written and the balance stays 5000.
        FirebaseAuth.getInstance().signOut();
        order(create);
        assertEquals(create.getString(R.string.user_logged_out_error), ShadowToast.getTextOfLatestToast());
        assertNull(read("campaigns"));
        assertEquals(5000L, read(COINS));
    }

    @Test
    public void campaignDetailsShowHeaderAndSubscribersNewestFirst() {
        addCampaign("c1", "UC1", "Chan One", 2, 10);
        // One subscriber 7200 s ago, another 30 s ago.
        logSub("c1", "Bob", "UCbob", 7_200);
        logSub("c1", "Cat", "UCcat", 30);
        View tab = campaignsTab();
        ((RecyclerView) tab.findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        SubCampaignDetailActivity detail = start(SubCampaignDetailActivity.class, next());
        idle();
        RecyclerView list = detail.findViewById(R.id.campaign_detail_recycler_view);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Chan One", text(header, R.id.txt_channel_name));
        // The header shows the creation time, NOW minus 99 s, in dd/MM/yyyy HH:mm.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(NOW - 99_000)), text(header, R.id.create_timestamp));
        // finTime -1 is shown as In progress.
        assertEquals("In progress", text(header, R.id.finished_time_textView));
        assertEquals("2/10 subscribers", text(header, R.id.txtStatusProgress));
        assertEquals("People who subscribed", text(header, R.id.txt_people_viewed_title));
        // Position 0 is the header; subscribers follow newest first, so the 30 s one is at 1.
        View cat = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Cat", text(cat, R.id.txtUserName));
        assertEquals("30 seconds ago", text(cat, R.id.txtUserTimeStamp));
        // The 7200 s row is bound apart from the screen; 7200 s reads as 2 hours.
        assertEquals("2 hours ago", text(row(list, 2), R.id.txtUserTimeStamp));

        cat.findViewById(R.id.txtUserName).performClick();
        Intent channel = next();
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        // Tapping the name opens the YouTube channel page built from the entry's channelId.
        assertEquals("https://www.youtube.com/channel/UCcat", channel.getDataString());

        // The more icon opens a popup menu; item 1 asks for a confirmation, and confirming shows
        // the thanks toast.
        cat.findViewById(R.id.sub_log_more_ic).performClick();
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 0);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(detail.getString(R.string.thank_for_report), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriberAgeWording() {
        // Ages of one day, one hour, one minute and 59 s; rows come newest first, so 59 s is at
        // position 1.
        for (long age : new long[]{86_400, 3_600, 60, 59}) logSub("c1", "S", "UC", age);
        SubCampaignDetailActivity detail = start(SubCampaignDetailActivity.class,
                new Intent().putExtra(Extras.campaignIdExtra, "c1"));
        idle();
        RecyclerView list = detail.findViewById(R.id.campaign_detail_recycler_view);
        // Each unit starts at its exact boundary: 60 s already reads as minutes, 3600 s as hours,
        // and 86400 s shows the date instead of an age.
        String[] expected = {"59 seconds ago", "1 minutes ago", "1 hours ago",
                new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(NOW - 86_400_000))};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(list, i + 1), R.id.txtUserTimeStamp));
        }
        // later() moves SyncedClock with the looper clock, while a Date already returned keeps its
        // time.
        Date earlier = SyncedClock.getInstance().now();
        long at = earlier.getTime();
        later(3000);
        assertEquals(at + 3000, SyncedClock.getInstance().now().getTime());
        assertEquals(at, earlier.getTime()); // an earlier reading keeps its time
    }

    /**
     * Opens the main screen, switches to the campaigns tab and returns the tab fragment's view;
     * main is kept for later clicks.
     */
    private View campaignsTab() {
        main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.tab_campaigns).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }

    /** The video picker, opened with the campaigns tab's add button. */
    private ChonVideoActivity picker() {
        View tab = campaignsTab();
        // Waits 500 ms so the add button leads to the picker rather than the loading toast.
        later(500);
        tab.findViewById(R.id.fab).performClick();
        ChonVideoActivity picker = start(ChonVideoActivity.class, next());
        idle();
        return picker;
    }

    /** Pastes the link and adds it: the creation screen's intent, or null. */
    private static Intent creationFor(ChonVideoActivity picker, String link) {
        ((EditText) picker.findViewById(R.id.edittext_youtube_url)).setText(link);
        // Returns null when the link is refused, since then no screen starts.
        picker.findViewById(R.id.btn_add).performClick();
        return next();
    }

    /**
     * A creation intent carrying a recent video for vid1 on channel UC1 under the
     * selected_video_extra key, with the video id as well.
     */
    private static Intent knownVideo() {
        return new Intent().putExtra("selected_video_extra", new RecentVideo("vid1", "UC1", "My Channel", "https://img.example/c.png", 1L))
                .putExtra(Extras.VIDEO_ID, "vid1");
    }

    /**
     * Opens the number picker dialog, sets its value and confirms it.
     */
    private static void pick(CreateSubCampaignActivity create, int value) {
        create.findViewById(R.id.btn_number_sub).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(value);
        dialog.findViewById(R.id.btnSelect).performClick();
    }

    /**
     * Taps order, confirms the alert, then idles so the database work and any toast finish.
     */
    private static void order(CreateSubCampaignActivity create) {
        create.findViewById(R.id.btn_order_done).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void addCampaign(String id, String channelId, String name, int subs, int order) {
        // Created and last times are NOW minus 99 s, and finTime is -1.
        Campaign c = new Campaign("u1", channelId, name, "https://img.example/" + channelId, "vid", order, NOW - 99_000, NOW - 99_000, -1);
        c.setKey(id);
        c.setCurSub(subs);
        // Running only while curSub is below order.
        c.setIp(subs < order);
        db("campaigns/" + id).setValue(c);
        // Adds the id under the user's campaign list with a push key; the tab lists campaigns from
        // there.
        db("account/u1/subCampaigns").push().setValue(id);
    }

    private static void logSub(String campaignId, String name, String channelId, long secondsAgo) {
        // NOW minus the age: seconds × 1000 ms.
        db("logSub/" + campaignId).push().setValue(new CampaignItem("s-" + name, name, "https://img.example/" + name, campaignId, channelId,
                NOW - secondsAgo * 1000));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next() {
        // Takes the next started activity's intent, or null when none is left; each call consumes
        // one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A subscriber row bound apart from the screen, for rows scrolled out of it. */
    private static View row(RecyclerView list, int position) {
        // View type 1 builds a subscriber row, bound to the given position.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // The resource id the status icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId();
    }

    private static void later(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, which moves SyncedClock
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
