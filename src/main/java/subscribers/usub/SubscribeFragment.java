/*
 * Shows one promoted YouTube channel or video campaign at a time from Firebase, sends the user to
 * YouTube to act on it, and checks the result with the YouTube Data API when the user comes back,
 * paying virtual coins on success. onCreateView starts three loads; the subscribed-channel read
 * ends in queryCampaign, which goes through queryCampaignFromDb to showCampaign.
 * openCampaignTarget sets waitingForReturn and a watch start time, and onResume uses both to
 * decide between a "watch longer" dialog and CheckSubscriptionTask, whose success path
 * onSubscribeSuccess updates the campaign, coins, blocked list and daily stats. The fields
 * currentCampaign, subscribedChannelIds, subscriberStats and waitingForReturn are shared by the UI
 * callbacks and the AsyncTasks. Rewarded AdMob video falls back to Unity Ads, and either one's
 * completion credits coins through grantVideoReward.
 */
package subscribers.usub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import subscribers.usub.Util.CircleTransform;
import subscribers.usub.Util.Config;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.Util.Prefs;
import subscribers.usub.Util.SyncedClock;
import subscribers.usub.model.Campaign;
import subscribers.usub.model.CampaignItem;
import subscribers.usub.model.SubscriberStats;
import subscribers.usub.service.DemNguocThoiGianServices;

/**
 * The fragment registers itself as the AdMob rewarded-video listener. Its own Unity Ads callbacks
 * are empty, because Unity is initialized with the separate unityAdsListener instance.
 */
public class SubscribeFragment extends android.support.v4.app.Fragment implements
        View.OnClickListener, RewardedVideoAdListener, IUnityAdsListener {

    /**
     * Delay in milliseconds between automatic retries of queryCampaignFromDb. It is static, so
     * every instance of the fragment shares it.
     */
    private static int retryDelayMs = 400;
    /**
     * Counts consecutive campaigns skipped in one search. At 10, queryCampaignFromDb stops and
     * shows the no-campaign view. queryCampaign and an accepted campaign reset it to 0.
     */
    private int queryFailCount = 0;
    private RewardedVideoAd rewardedVideoAd;
    private ProgressDialog checkingDialog;
    private ProgressDialog loadingDialog;
    /**
     * The user's own channel id from Prefs, or an empty string if none is saved. It is appended to
     * subscribedChannelIds so the user's own campaign is never offered to them.
     */
    private String ownChannelId;
    /**
     * Set just before the user leaves for YouTube. onResume acts only while it is true, and the
     * subscription check's result or cancellation clears it.
     */
    private boolean waitingForReturn = false;
    /**
     * Length of the cooldown in startCountdown: 15 seconds, which becomes 15000 ms there.
     */
    private int requiredWatchSeconds = 15;
    private InterstitialAd interstitialAd;
    /**
     * Time of the last accepted queryCampaign call, used to drop repeat calls that arrive within
     * one second.
     */
    private long lastQueryClickTime = 0L;
    private long lastQueryTime = 0L;
    /**
     * Becomes true after the first read of the subscribed list. Until then, queryCampaign reloads
     * that list instead of querying campaigns.
     */
    private boolean subscribersLoaded = false;
    /**
     * Channel ids the user must not be offered: entries from Firebase, the own id, and channels
     * subscribed during this session. It is searched linearly and may hold duplicates.
     */
    private ArrayList<String> subscribedChannelIds;
    private AdView adView;
    private Context context;
    private CountDownTimer countDownTimer;
    private SubscriberStats subscriberStats;
    private View rootView;
    private String mParam1;
    private String mParam2;
    private ImageView channelLogo, videoThumb;
    private TextView channelNameText, channelIdText, noPageText, noChannelExtraText,
            instructionText, countdownText;
    private Button likeButton, seeOtherButton, earnCoinButton, earnCoinNoChannelButton,
            reloadButton;
    /**
     * Synced-clock time in ms when a campaign video was opened. onResume subtracts it from the
     * current time to measure how long the user watched.
     */
    private Long watchStartTime = 0L;
    private RelativeLayout likeContentLayout, noCampaignLayout, instructionLayout, countdownLayout;
    private LinearLayout likeButtonLayout;
    private CardView channelInfoCard;
    /**
     * Campaign on screen. A null value makes showCampaign show the no-campaign layout and makes
     * openCampaignTarget do nothing.
     */
    private Campaign currentCampaign;


    //unity ads
    private String unityGameId = "YOUR_UNITY_GAME_ID";
    private boolean unityTestMode = false;
    /**
     * Unity placement that showEarnAd checks for readiness and shows.
     */
    private String unityPlacement = "rewardedVideo";
    /**
     * Passed to UnityAds.initialize, so Unity ad events arrive here and a COMPLETED finish grants
     * the reward.
     */
    final UnityAdsCallback unityAdsListener = new UnityAdsCallback();
    /**
     * Unity banner view once it has loaded, or null. hideBannerAds destroys it, and the error
     * callback retries only while it is null.
     */
    private View bannerView;
    /**
     * Number of Unity banner reload attempts made after errors, capped at 10.
     */
    private int bannerRetryCount = 0;
    /**
     * Host activity, set in onAttach and cleared in onDetach. notifyInteraction checks it for null
     * because tasks may finish after the fragment is detached.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Reads the arguments, initializes AdMob, preloads an interstitial and gets the rewarded-video
     * singleton before any view exists, so ads can already be loading when the user acts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }

        // onAttach has run before onCreate, so the context is available here. It is kept for the
        // dialogs and Picasso calls made later.
        context = getContext();

        MobileAds.initialize(context, getString(R.string.abmob_interstitial_ad_unit_id));
        // The rewarded-video instance is a process-wide singleton obtained with the application
        // context, so it is not tied to this fragment's view.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity().getApplicationContext());
        rewardedVideoAd.setRewardedVideoAdListener(this);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(getString(R.string.abmob_interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        ownChannelId = Prefs.getString(Prefs.keyOwnChannelId, "");
    }


    /**
     * Binds the views, starts banner ads, shows a four-second "checking" dialog and then starts
     * the stats, subscribed-list and rewarded-ad loads. The campaign query follows from the
     * subscribed-list load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("Sam", "sub4subFragment oncreate");

        rootView = inflater.inflate(R.layout.fragment_sub4sub, container, false);
        channelLogo = rootView.findViewById(R.id.channel_logo);
        videoThumb = rootView.findViewById(R.id.video_thumb);
        channelNameText = rootView.findViewById(R.id.txtChannelName);
        channelIdText = rootView.findViewById(R.id.txt_channel_id);
        likeButton = rootView.findViewById(R.id.btnLike);
        seeOtherButton = rootView.findViewById(R.id.btnSeeOther);
        likeContentLayout = rootView.findViewById(R.id.page_like_content_layout);
        noCampaignLayout = rootView.findViewById(R.id.no_campaign_layout);
        noPageText = rootView.findViewById(R.id.txtNoPage);
        noChannelExtraText = rootView.findViewById(R.id.txt_no_channel_extra);
        instructionText = rootView.findViewById(R.id.txt_instruction);
        instructionLayout = rootView.findViewById(R.id.instruction_layout);
        countdownLayout = rootView.findViewById(R.id.countdown_layout);
        countdownText = rootView.findViewById(R.id.textview_countdown);
        likeButtonLayout = rootView.findViewById(R.id.like_page_button_layout);
        channelInfoCard = rootView.findViewById(R.id.channelInfoLayout);
        earnCoinButton = rootView.findViewById(R.id.btn_earn_coin);
        earnCoinNoChannelButton = rootView.findViewById(R.id.btn_earn_coin_no_channel);
        reloadButton = rootView.findViewById(R.id.btn_reload);

        adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // A Unity banner is requested only when none is held and PagePromotionApplication.adsReady
        // is false. The listener is registered on every view creation, so the current fragment
        // receives the load callback.
        if (bannerView == null && !PagePromotionApplication.adsReady) {
            UnityBanners.setBannerPosition(BannerPosition.BOTTOM_CENTER);
            UnityBanners.loadBanner(getActivity(), "banner");
        }
        UnityBanners.setBannerListener(new UnityBannerCallback());

        UnityAds.initialize(getActivity(), unityGameId, unityAdsListener, unityTestMode);

        channelInfoCard.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        seeOtherButton.setOnClickListener(this);
        earnCoinButton.setOnClickListener(this);
        earnCoinNoChannelButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        // Created before any load starts because showLoading and dismissLoading, which the loads
        // call, check it for null.
        loadingDialog = new ProgressDialog(getContext());
        // Cleared on every view creation; loadSubscribedChannels then refills it from Firebase.
        subscribedChannelIds = new ArrayList<String>();

        // While this dialog is showing, showLoading does not show the loading dialog, so the two
        // never overlap.
        checkingDialog = new ProgressDialog(getContext());
        checkingDialog.setTitle(getString(R.string.checking_subscriber));
        checkingDialog.setMessage(getString(R.string.checking_subscriber_message));
        checkingDialog.setCancelable(false);
        checkingDialog.show();
        // Dismisses the checking dialog after 4000 ms whether or not the loads have finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkingDialog != null && checkingDialog.isShowing()) {
                        checkingDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }, 4000);

        // Resumes a cooldown that was still running when the view was last destroyed, if the
        // stored subscription time is under 15 s old.
        startCountdown();

        // The stats and the subscribed list load independently. The campaign query starts only
        // after the list arrives, and it may run before the stats arrive.
        loadSubscriberStats();
        loadSubscribedChannels();
        loadRewardedAd();

        return rootView;
    }

    /**
     * Reads today's subscription stats once. If the stored day differs from today on the synced
     * clock, the count is reset to 0 in memory only; nothing is written back. For example, a
     * stored count of 7 from an earlier day becomes 0, so the daily limit in queryCampaign starts
     * over.
     */
    private void loadSubscriberStats() {
        // A default object is set first so that queryCampaign and recordSubscription have stats to
        // read even if the node is missing or the read has not finished.
        subscriberStats = new SubscriberStats();
        FirebaseRefs.subscribedTodayRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    subscriberStats = dataSnapshot.getValue(SubscriberStats.class);

                    Date today = SyncedClock.getInstance().now();
                    String todayString = new SimpleDateFormat(Config.datePattern).format(today);
                    // Compares formatted day strings using Config.datePattern. Only a mismatch
                    // triggers the reset, so a same-day count is kept.
                    if (!subscriberStats.getToday().equals(todayString)) {
                        subscriberStats.setToday(todayString);
                        subscriberStats.setCount(0L);
                    }
                }
            }

            // Read errors are ignored, and the stats stay at the default object.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs whenever the user comes back, including from YouTube. It stops the countdown service
     * that openCampaignTarget started, then acts only if waitingForReturn is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("sam", "sub4subFragment onResume: " + waitingForReturn);

        // stopService is wrapped in try/catch because getActivity() may be null or the service may
        // not be running; failures are only printed.
        try {
            Intent mIntent = new Intent(getActivity(), DemNguocThoiGianServices.class);
            getActivity().stopService(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Video campaigns are first checked for watch time. Channel campaigns, and video campaigns
        // watched long enough, go to the subscription check.
        if (waitingForReturn) {
            long time = SyncedClock.getInstance().now().getTime();
            // The threshold is the remote required time in seconds times 1000, minus a 1000 ms
            // grace. With a required time of 30, the threshold is 29000 ms: returning after 20000
            // ms shows the dialog, and returning after 29500 ms runs the check.
            if (currentCampaign != null && currentCampaign.getVideoId() != null && (time - watchStartTime < FirebaseRemoteConfig.getInstance().getLong("usubnew_watch_video_require_time") * 1000 - 1000)) {
                Log.d("sam", "sub4subFragment onResume : " + (time - watchStartTime));
                try {

                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).setTitle(getString(R.string.not_enough_watching_time)).setMessage(String.format(getString(R.string.not_enough_watching_time_message), FirebaseRemoteConfig.getInstance().getLong("usubnew_watch_video_require_time"))).setPositiveButton(
                            getString(R.string.watch_again),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();
                                    // "Watch again" keeps waitingForReturn true, and
                                    // openCampaignTarget restarts the watch timer from the new
                                    // opening.
                                    waitingForReturn = true;
                                    openCampaignTarget();
                                }
                            }).setNegativeButton(
                            getString(R.string.channel_not_found),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The negative choice runs DeleteChannelTask, which asks the
                                    // API whether the video or channel still exists, deletes the
                                    // campaign node if it is gone, and then queries the next
                                    // campaign.
                                    DeleteChannelTask deleteChannelTask = new DeleteChannelTask(PagePromotionApplication.credential);
                                    deleteChannelTask.execute(new Void[0]);
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // The check runs 500 ms after resume. The loading dialog is dismissed right after
                // the task is started, and the task then shows its own progress dialog.
                showLoading();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (currentCampaign != null) {
                                // The channel id is copied into the task when it is built, so a
                                // later change of currentCampaign does not change which channel is
                                // checked.
                                CheckSubscriptionTask backgroundTask = new CheckSubscriptionTask(PagePromotionApplication.credential, currentCampaign.getChannelId());
                                backgroundTask.execute(new Void[0]);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }
                }, 500);
            }

        }

        // Banner ads are hidden on every resume once either application flag is set.
        if (PagePromotionApplication.adsReady || PagePromotionApplication.tutorialShown) {
            hideBannerAds();
        }

    }

    /**
     * Reads the list of channels already subscribed through the app, appends the own channel id,
     * and may start an unsubscribe audit. It then always calls queryCampaign, so this read is the
     * trigger for the first campaign query.
     */
    private void loadSubscribedChannels() {
        FirebaseRefs.subscribedListRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Set before the list is filled. queryCampaign checks only this flag, not whether
                // the list is complete.
                subscribersLoaded = true;
                for (DataSnapshot ds :
                        dataSnapshot.getChildren()) {
                    subscribedChannelIds.add(ds.getValue().toString());
                }
                // The own id is appended on every successful read, so the list has at least one
                // entry and the size test that follows reduces to the save-quota flag.
                subscribedChannelIds.add(ownChannelId);

                Log.d("Sam", "subscribed: " + subscribedChannelIds.size());

                // The unsubscribe audit spends YouTube API calls, so it is skipped entirely when
                // the remote save-quota mode is on.
                if (subscribedChannelIds.size() > 0 && !FirebaseRemoteConfig.getInstance().getBoolean("usubnew_save_quota_enable")) {
                    Log.d("Sam", "Need to check unsub: " + FirebaseRemoteConfig.getInstance().getBoolean("usubnew_need_to_check_unsubscribe"));
                    long lastCheckTime = Prefs.getLong(Prefs.keyLastUnsubCheck, 0L);
                    // On the first run the current time is stored as the last audit, so the first
                    // audit waits a full interval rather than running at once.
                    if (lastCheckTime == 0) {
                        lastCheckTime = System.currentTimeMillis();
                        Prefs.putLong(Prefs.keyLastUnsubCheck, System.currentTimeMillis());
                    }

                    // The interval is a remote value in days, converted to ms. For example, 3 days
                    // gives 3 × 86,400,000 = 259,200,000 ms before the next audit.
                    if ((System.currentTimeMillis() - lastCheckTime) > FirebaseRemoteConfig.getInstance().getLong("usubnew_time_check_unsubscribe") * 1000 * 24 * 60 * 60) {
                        CheckUnsubscribeTask backgroundTask = new CheckUnsubscribeTask(PagePromotionApplication.credential);
                        backgroundTask.execute(new Void[0]);
                        // The audit time is saved as soon as the task starts, whatever its
                        // outcome, so a failing audit is not retried until the next interval.
                        Prefs.putLong(Prefs.keyLastUnsubCheck, System.currentTimeMillis());
                    }
                }

                // Called on every successful read, including reads that queryCampaign itself
                // started because subscribersLoaded was still false.
                queryCampaign();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The fragment may be detached when this error arrives, so a failing Toast is only
                // printed.
                try {
                    Toast.makeText(getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards to the host activity if one is attached. The API tasks call it with null after an
     * error they do not handle.
     */
    public void notifyInteraction(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; attaching to any other
     * context throws at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The timer is cancelled here so its onTick and onFinish do not update views or show ads after
     * the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * "See other" and "reload" both go through queryCampaign, so both share its one-second
     * debounce and daily-limit check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLike:
                openCampaignTarget();
                break;
            case R.id.btnSeeOther:
                queryCampaign();
                break;
            case R.id.btn_earn_coin:
            case R.id.btn_earn_coin_no_channel:
                showEarnAd();
                break;
            case R.id.btn_reload:
                queryCampaign();
                break;
            default:
                break;
        }
    }

    private void visitChannel(String link) {
        Log.d("Sam", "visitchannel: " + link);
        String url = "https://www.youtube.com/channel/" + link;
        // setPackage restricts the intent to the YouTube app. If it is not installed,
        // ActivityNotFoundException leads to the unrestricted intent, which a browser can handle.
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.setPackage("com.google.android.youtube");
            appIntent.setData(Uri.parse(url));
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            startActivity(webIntent);
        }
    }

    private void visitVideo(String link) {
        Log.d("Sam", "visitVideo: " + link);
        String url = "https://www.youtube.com/watch?v=" + link;
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.setPackage("com.google.android.youtube");
            appIntent.setData(Uri.parse(url));
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            startActivity(webIntent);
        }
    }

    /**
     * Tries sources in order: a loaded AdMob rewarded video, then a ready Unity placement. If
     * neither is ready, it only re-initializes Unity and shows nothing on this tap.
     */
    private void showEarnAd() {
        Log.d("Sam", "showads");

        // A completed AdMob video reaches onRewarded and a completed Unity video reaches
        // UnityAdsCallback.onUnityAdsFinish; both call grantVideoReward.
        if (rewardedVideoAd.isLoaded()) {
            Log.d("Sam", "show adsmob");
            rewardedVideoAd.show();
        } else {
            Log.d("Sam", "show unity ads");
            if (UnityAds.isReady(unityPlacement)) {
                UnityAds.show(getActivity(), unityPlacement);
            } else {
                UnityAds.initialize(getActivity(), unityGameId, unityAdsListener, unityTestMode);
            }
        }
    }

    /**
     * Renders currentCampaign, or the no-campaign layout when it is null or no longer in progress
     * (isIp false). Any exception is printed, and the loading dialog has already been dismissed in
     * both branches.
     */
    private void showCampaign() {
        try {
            showLoading();
            // isIp is checked again here because recordSubscription can finish a campaign on the
            // server after it was chosen.
            if (currentCampaign == null || !currentCampaign.isIp()) {
                noCampaignLayout.setVisibility(View.VISIBLE);
                likeContentLayout.setVisibility(View.INVISIBLE);
                dismissLoading();
            } else {
                dismissLoading();
                if (noCampaignLayout.getVisibility() == View.VISIBLE) {
                    noCampaignLayout.setVisibility(View.GONE);
                }
                if (likeContentLayout.getVisibility() != View.VISIBLE) {
                    likeContentLayout.setVisibility(View.VISIBLE);
                }

                Random rn = new Random();
                // nextInt(10) gives 0–9, so each of the two instruction texts is picked for 5 of
                // the 10 values.
                int roll = rn.nextInt(10);
                if (roll % 2 == 0) {
                    instructionText.setText(getString(R.string.sub_instruction));
                } else {
                    instructionText.setText(getString(R.string.sub_instruction2));
                }

                // In debug mode the instruction text is replaced by the campaign's key, owner,
                // order, current count and channel id.
                if (Config.debugMode) {
                    instructionText.setText(" key: " + currentCampaign.getKey() + " own: " + currentCampaign.getOwnId() + " order: " + currentCampaign.getOrder() + " curSub: " + currentCampaign.getCurSub() + " channelId: " + currentCampaign.getChannelId());
                }

                Picasso.with(context).load(currentCampaign.getChannelImg()).transform(new CircleTransform()).into(channelLogo);

                channelNameText.setText(currentCampaign.getChannelName());
                channelIdText.setText(currentCampaign.getChannelId());

                // A campaign whose channel id equals its video id is shown as a single large image
                // loaded from channelImg. Any other campaign shows the circular logo, name and id.
                if (currentCampaign.getChannelId().equals(currentCampaign.getVideoId())) {
                    videoThumb.setVisibility(View.VISIBLE);
                    channelLogo.setVisibility(View.GONE);
                    channelNameText.setVisibility(View.GONE);
                    channelIdText.setVisibility(View.GONE);
                    Picasso.with(context).load(currentCampaign.getChannelImg()).into(videoThumb);
                } else {
                    videoThumb.setVisibility(View.GONE);
                    channelLogo.setVisibility(View.VISIBLE);
                    channelNameText.setVisibility(View.VISIBLE);
                    channelIdText.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(currentCampaign.getChannelImg()).transform(new CircleTransform()).into(channelLogo);
                    channelNameText.setText(currentCampaign.getChannelName());
                    channelIdText.setText(currentCampaign.getChannelId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cooldown after a subscription check. It reads the time that handleSubscribeResult
     * stored, and the variable named timeLeft actually holds the time elapsed since then.
     */
    private void startCountdown() {

        // The interstitial is reloaded here so it can be shown if a later rewarded-video load
        // fails.
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        // A stored 0 (never checked, or cleared by onFinish) makes the elapsed time roughly the
        // current epoch in ms, far above 15000, so no countdown starts.
        long counter = Prefs.getLong("time_counter_subscribed", 0L);
        long timeLeft = System.currentTimeMillis() - counter;

        // Counts down only the remainder. For example, 4000 ms elapsed gives a timer of 15000 −
        // 4000 = 11000 ms, ticking once a second.
        if (timeLeft > 0 && timeLeft < requiredWatchSeconds * 1000) {
            countDownTimer = new CountDownTimer(requiredWatchSeconds * 1000 - timeLeft, 1000) {
                @Override
                public void onTick(long time) {
                    // Shows whole seconds, truncated; for example 10999 ms is shown as 10.
                    countdownText.setText(String.valueOf((int) (time / 1000)));
                }

                @Override
                public void onFinish() {
                    earnCoinButton.setVisibility(View.INVISIBLE);
                    countdownLayout.setVisibility(View.INVISIBLE);
                    likeButtonLayout.setVisibility(View.VISIBLE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    // When the countdown ends, the subscribe buttons return and a rewarded ad is
                    // offered automatically.
                    showEarnAd();
                    // Clearing the stored time stops a later startCountdown call from starting the
                    // cooldown again.
                    Prefs.putLong("time_counter_subscribed", 0L);
                }
            };
            countDownTimer.start();
            // While counting down, the earn-coin button and the counter are shown and the
            // subscribe buttons are hidden, so the user cannot open another campaign.
            earnCoinButton.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            likeButtonLayout.setVisibility(View.INVISIBLE);
            instructionLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dismissing can throw if the window is gone, so any exception is printed and ignored.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog only if it is not already showing and the startup checking dialog
     * is not visible.
     */
    private void showLoading() {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing() && (checkingDialog == null || !checkingDialog.isShowing())) {
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for showing a new campaign. It applies a one-second debounce and the daily
     * subscription limit, and makes sure the subscribed list is loaded before querying the
     * database.
     */
    private void queryCampaign() {
        // Calls less than 1000 ms apart are dropped. For example, two taps 600 ms apart run the
        // query only once.
        if (System.currentTimeMillis() - lastQueryClickTime < 1000) {
            Log.d("Sam", "query too fast");
            return;
        }
        lastQueryClickTime = System.currentTimeMillis();

        try {
            Log.d("Sam", "Sub Today: " + subscriberStats.getCount() + " / " + FirebaseRemoteConfig.getInstance().getLong("usubnew_limit_sub10"));
            // The daily limit is a remote value, raised by 10 when
            // PagePromotionApplication.adsReady is true. A limit of 50 becomes 60.
            long numberSubAd = PagePromotionApplication.adsReady ? FirebaseRemoteConfig.getInstance().getLong("usubnew_limit_sub") + 10 : FirebaseRemoteConfig.getInstance().getLong("usubnew_limit_sub");
            // The comparison is strict. With a limit of 60, a count of 60 may still query and 61
            // shows the limitation message instead.
            if (subscriberStats == null || subscriberStats.getCount() > numberSubAd) {
                Log.d("Sam", "Reached Limit Sub Today: " + subscriberStats.getCount());
                currentCampaign = null;
                noCampaignLayout.setVisibility(View.VISIBLE);
                likeContentLayout.setVisibility(View.INVISIBLE);
                noPageText.setText(getString(R.string.subscribe_limitation));
                noChannelExtraText.setText(String.format(getString(R.string.subscribe_limitation_extra), subscriberStats.getCount()));
            } else if (subscribersLoaded) {
                currentCampaign = null;
                queryFailCount = 0;
                queryCampaignFromDb();
            } else {
                loadSubscribedChannels();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries after retryDelayMs (400 ms) without resetting queryFailCount, so skips add up until
     * a campaign is accepted or the count reaches 10.
     */
    private void retryQueryLater() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                queryCampaignFromDb();
            }
        }, retryDelayMs);
    }

    /**
     * Takes the campaign with the smallest lastTime, the one served least recently, and either
     * accepts it or fixes, deletes or parks it and retries. Accepting stamps lastTime with the
     * server time, which moves the campaign to the back, so users are given campaigns in rotation.
     */
    private void queryCampaignFromDb() {
        Log.d("Sam", "numerQueryFail: " + queryFailCount);
        showLoading();
        // At 10 skips the search stops with no campaign. queryCampaign resets the counter before
        // starting a new search.
        if (queryFailCount >= 10) {
            currentCampaign = null;
            showCampaign();
            return;
        }
        lastQueryTime = SyncedClock.getInstance().now().getTime();

        // limitToFirst(1) means the loop that follows runs at most once per read.
        FirebaseRefs.campaignsRef()
                .orderByChild(FirebaseRefs.lastTime).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // If the child cannot be converted to a Campaign, campaign stays null, nothing
                    // is accepted, and showCampaign shows the no-campaign view.
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {

                        // chuyen ds -> campaign object
                        Campaign campaign = null;
                        try {
                            campaign = ds.getValue(Campaign.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (campaign != null) {
                            Log.d("Sam", "querry: key:" + campaign.getKey() + " /cursub: " + campaign.getCurSub()
                                    + " /oder" + campaign.getOrder() + " /ownID: " + campaign.getOwnId());

                            Log.d("Sam", "channelId: " + campaign.getChannelId());
                            // If the key stored inside the record differs from its node key, the
                            // record is rewritten with the node key and a fresh server timestamp.
                            if (campaign.getKey() != null && !campaign.getKey().equals(ds.getKey())) {
                                campaign.setKey(ds.getKey());
                                campaign.setLasTime(ServerValue.TIMESTAMP);
                                FirebaseRefs.campaignsRef().child(campaign.getKey()).setValue(campaign);
                            }
                            // A record without a key or channel id is deleted, counted as a skip,
                            // and the next oldest campaign is tried after 400 ms.
                            if (campaign.getKey() == null || campaign.getChannelId() == null || campaign.getChannelId().equals("")) {
                                ds.getRef().removeValue();
                                queryFailCount++;
                                retryQueryLater();
                                return;
                            } else {
                                // An inactive campaign is given lastTime Long.MAX_VALUE so it
                                // sorts last.
                                if (!campaign.isIp()) {
                                    if ((long) campaign.getLasTime() < Long.MAX_VALUE) {
                                        DatabaseReference campaignRef = FirebaseRefs
                                                .campaignsRef().child(campaign.getKey());
                                        campaign.setLasTime(Long.MAX_VALUE);
                                        campaignRef.setValue(campaign);
                                    }
                                    // Setting the counter straight to 10 makes the retry end the
                                    // search and show the no-campaign view.
                                    queryFailCount = 10;
                                    retryQueryLater();
                                    return;
                                } else {
                                    DatabaseReference campaignRef = FirebaseRefs
                                            .campaignsRef().child(campaign.getKey());
                                    // The timestamp is updated before the already-subscribed test,
                                    // so a skipped campaign also moves to the back. For example,
                                    // if the oldest campaign A is already subscribed, A is stamped
                                    // with the current time and the retry 400 ms later gets the
                                    // next oldest, B.
                                    campaign.setLasTime(ServerValue.TIMESTAMP);
                                    campaignRef.setValue(campaign);

                                    // Checked against the local list, which includes the own id
                                    // and channels subscribed this session.
                                    if (!isSubscribedTo(campaign.getChannelId())) {
                                        currentCampaign = campaign;
                                        queryFailCount = 0;
                                    } else {
                                        Log.d("Sam", "subscribed: " + campaign.getChannelId());
                                        queryFailCount++;
                                        retryQueryLater();
                                        return;
                                    }
                                }
                            }
                        }

                    }

                    // Reached after acceptance, or after a conversion failure, in which case
                    // currentCampaign is still null from queryCampaign.
                    showCampaign();
                } else {
                    showCampaign();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only a "Permission denied" message is acted on: a dialog that cannot be
                // cancelled closes the activity. Other errors are ignored.
                if (databaseError == null)
                    return;

                try {
                    if (databaseError.getMessage().equals("Permission denied")) {
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(getString(R.string.app_under_maintain))
                                .setMessage(getString(R.string.app_under_maintain_message))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The loading dialog is dismissed before the view goes away so it is not left attached to a
     * destroyed window.
     */
    @Override
    public void onDestroyView() {
        dismissLoading();
        super.onDestroyView();
    }

    /**
     * Linear exact-match scan; the caller has already rejected null and empty channel ids. The
     * Boolean result is unboxed at the call site.
     */
    private Boolean isSubscribedTo(String channelId) {
        for (int i = 0; i < subscribedChannelIds.size(); i++) {
            if (subscribedChannelIds.get(i).equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loaded at view creation and again after every close, so one ad is ready for the next
     * showEarnAd.
     */
    private void loadRewardedAd() {
        rewardedVideoAd.loadAd(getString(R.string.admob_reward_ad_unit_id),
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Reloading on close gets the next ad ready whether or not the video was watched to the end.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedAd();
    }

    /**
     * AdMob calls this only when the reward is earned, and the coin amount comes from remote
     * config rather than from the RewardItem.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        grantVideoReward();
    }

    /**
     * Also called from onResume. It hides the AdMob banner and destroys any loaded Unity banner.
     */
    public void hideBannerAds() {
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }
        if (bannerView != null) {
            UnityBanners.destroy();
            bannerView = null;
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * When no rewarded video can load, the preloaded interstitial is shown if ready, with no coin
     * reward, and a new interstitial is always requested.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * These fragment-level Unity callbacks are empty, because UnityAds.initialize receives
     * unityAdsListener instead of this fragment.
     */
    @Override
    public void onUnityAdsReady(String s) {

    }

    @Override
    public void onUnityAdsStart(String s) {

    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

    /**
     * Video campaigns need overlay permission on API 23+ before the video is opened and the
     * countdown service started. Channel campaigns open directly with no watch timer.
     */
    private void openCampaignTarget() {
        if (currentCampaign == null) {
            return;
        }
        // A null or empty video id counts as a channel campaign.
        if (currentCampaign.getVideoId() != null && !currentCampaign.getVideoId().equals("")) {
            // Without overlay permission the settings screen opens with request code 2084 and the
            // video is not opened. onActivityResult only logs, so the user has to tap again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName())), 2084);
            } else {
                // waitingForReturn and the start time are set before leaving the app, so onResume
                // can measure the watch when the user comes back.
                try {
                    waitingForReturn = true;
                    watchStartTime = SyncedClock.getInstance().now().getTime();
                    visitVideo(currentCampaign.getVideoId());
                    getActivity().startService(new Intent(getActivity(), DemNguocThoiGianServices.class));
                } catch (Exception e) {
                    e.printStackTrace();

                    waitingForReturn = true;
                    watchStartTime = SyncedClock.getInstance().now().getTime();
                    visitVideo(currentCampaign.getVideoId());
                }
            }
        } else {
            // No watch start time is set, so onResume sends channel campaigns straight to the
            // subscription check.
            waitingForReturn = true;
            visitChannel(currentCampaign.getChannelId());
        }
    }

    /**
     * Only logs and passes to the base class; results from the overlay settings screen and the
     * auth screens are not acted on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Sam", "FollowFragment: onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Credits the remote usubnew_video_reward amount in a Firebase transaction, for example a
     * balance of 120 plus a reward of 20 gives 140. The toast appears before the transaction
     * commits.
     */
    private void grantVideoReward() {

        if (getContext() != null) {
            Toast.makeText(getContext(), String.format(getString(R.string.view_success_received), FirebaseRemoteConfig.getInstance().getLong("usubnew_video_reward")), Toast.LENGTH_SHORT).show();
        }

        // The transaction makes concurrent increments from several devices add up instead of
        // overwriting each other.
        FirebaseRefs.subCoinRef().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                try {
                    // A missing balance (or one not yet known) counts as 0
                    long curCoin = mutableData.getValue() == null ? 0 : (long) mutableData.getValue();
                    mutableData.setValue(curCoin + FirebaseRemoteConfig.getInstance().getLong("usubnew_video_reward"));
                } catch (ClassCastException e) {
                    Log.d("Sam", getString(R.string.account_error));
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                Log.d("Sam", "doTransaction onComplete: " + databaseError);
            }
        });
    }

    /**
     * Runs after a confirmed subscription, or after a quota error that is treated as one. It
     * updates local and remote state, moves to the next campaign, and may restart the cooldown.
     */
    private void onSubscribeSuccess() {
        if (currentCampaign != null) {
            if (subscribedChannelIds == null) {
                subscribedChannelIds = new ArrayList<String>();
            }
            // Added locally so the same channel is not offered again before the next Firebase read
            // of the list.
            subscribedChannelIds.add(currentCampaign.getChannelId());

            recordSubscription(currentCampaign);
            saveSubscriptionRecord(currentCampaign);
            queryCampaign();
        } else {
            try {
                Toast.makeText(getActivity(), getString(R.string.subscribe_failed_message), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cooldown restarts 500 ms later only when both application flags are false.
        // handleSubscribeResult has just stored the time, so almost the full 15 s remain.
        if (!PagePromotionApplication.adsReady && !PagePromotionApplication.tutorialShown) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountdown();
                }
            }, 500);
        }

    }

    /**
     * Records one subscription on the server: increments the campaign's count and finishes it at
     * its target, credits coins, adds the channel to the blocked list and increments today's
     * stats. It returns early for an empty key or "wrongkey".
     */
    private void recordSubscription(Campaign currentCampaign) {
        if (currentCampaign == null) {
            return;
        }
        // An empty key or the "wrongkey" value would address the wrong node, so nothing is
        // recorded for them.
        if (currentCampaign.getKey().equals("")) {
            return;
        }
        if (currentCampaign.getKey().equals("wrongkey")) {
            return;
        }
        // The campaign update runs as a transaction so simultaneous subscribers do not lose
        // increments.
        FirebaseRefs.campaignsRef().child(currentCampaign.getKey()).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Campaign currentData = mutableData.getValue(Campaign.class);
                // A null value is returned unchanged. If the server holds data, Firebase runs the
                // handler again with that data.
                if (currentData == null) {
                    return Transaction.success(mutableData);
                }
                currentData.setCurSub(currentData.getCurSub() + 1);
                currentData.setLasTime(ServerValue.TIMESTAMP);
                // The campaign finishes when the count reaches the order. For example, with an
                // order of 100, count 99 becomes 100, and the campaign gets a finish time,
                // ip=false and lastTime Long.MAX_VALUE so it sorts last.
                if (currentData.getCurSub() >= currentData.getOrder()) {
                    currentData.setFinTime(ServerValue.TIMESTAMP);
                    currentData.setIp(false);
                    currentData.setLasTime(Long.MAX_VALUE);
                }
                mutableData.setValue(currentData);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });

        // add virtual coin
        final long coinRate = FirebaseRemoteConfig.getInstance().getLong("usubnew_coin_rate");
        // Coins for a subscription come from the remote usubnew_coin_rate value, credited through
        // addCoinReward.
        addCoinReward(coinRate);


        // add channel to blocked list
        FirebaseRefs.subscribedListRef().push().setValue(currentCampaign.getChannelId());

        // add subscriber to daily stats
        FirebaseRefs.subscribedTodayRef().runTransaction(new Transaction.Handler() {
            // Also updates the field subscriberStats, so the local count used by queryCampaign's
            // limit follows the server.
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                SubscriberStats currentData = mutableData.getValue(SubscriberStats.class);
                if (currentData == null) {
                    subscriberStats.setCount(subscriberStats.getCount() + 1L);
                    mutableData.setValue(subscriberStats);
                    return Transaction.success(mutableData);
                }
                // On the same day the server count is incremented, for example 5 becomes 6. On a
                // different day the count restarts at 1, and with no server data the local count
                // is incremented.
                if (currentData.getToday().equals(subscriberStats.getToday())) {
                    subscriberStats.setCount(currentData.getCount() + 1L);
                    mutableData.setValue(subscriberStats);
                    return Transaction.success(mutableData);
                } else {
                    subscriberStats.setCount(1L);
                    mutableData.setValue(subscriberStats);
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });

        // reset notsubscribed key
        Prefs.putBoolean(Prefs.keyNotSubscribed, false);
    }

    /**
     * Writes a log entry under the campaign's key with the current user's id, name and photo, the
     * campaign key, the own channel id and a server timestamp. It expects a signed-in Firebase
     * user.
     */
    private void saveSubscriptionRecord(Campaign campaign) {
        if (campaign == null) {
            return;
        }
        if (campaign.getKey().equals("")) {
            return;
        }
        if (campaign.getKey().equals("wrongkey")) {
            return;
        }

        // The own channel id is re-read from Prefs so the log entry has the latest value.
        ownChannelId = Prefs.getString(Prefs.keyOwnChannelId, "");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseRefs.logSubRef().child(campaign.getKey()).push().setValue(new CampaignItem(user.getUid(), user.getDisplayName(), user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString(), campaign.getKey(), ownChannelId, ServerValue.TIMESTAMP));

    }

    /**
     * Same transaction pattern as grantVideoReward, but adds the given coinRate. A missing balance
     * starts from 0, and a non-integer balance is left unchanged.
     */
    private void addCoinReward(final long coinRate) {
        FirebaseRefs.subCoinRef().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                try {
                    // A missing balance (or one not yet known) counts as 0
                    long curCoin = mutableData.getValue() == null ? 0 : (long) mutableData.getValue();
                    mutableData.setValue(curCoin + coinRate);
                } catch (ClassCastException e) {
                    Log.d("Sam", getString(R.string.account_error));
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                Log.d("Sam", "doTransaction onComplete: " + databaseError);
            }
        });

        // The toast is shown right away, without waiting for the transaction to commit.
        Toast.makeText(getContext(), String.format(getString(R.string.view_success_received), coinRate), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the Play Services resolution dialog with request code 1002 for the given status code.
     */
    void showPlayServicesError(int connectionStatusCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionStatusCode, 1002).show();
    }

    /**
     * Implemented by the host activity and called through notifyInteraction.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Checks whether the current campaign's video and channel still exist, deletes the campaign
     * from Firebase if either is gone, and then queries the next campaign.
     */
    private class DeleteChannelTask extends AsyncTask {
        private YouTube youTubeClient = null;
        private Exception lastException = null;
        private ProgressDialog progressDialog;

        /**
         * Builds a YouTube client that uses the user's credential and Config.youtubeRootUrl. The
         * progress dialog is created here and shown in onPreExecute.
         */
        DeleteChannelTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTubeClient = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(Config.youtubeRootUrl)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
            progressDialog = new ProgressDialog(getContext());
        }

        /**
         * Returns true when the target is gone: the video list is empty, the video has no snippet,
         * its title is "Deleted video", or the channel lookup returns nothing. Returns false when
         * both exist, when there is no campaign, or when the API-removed flag is set.
         */
        private Boolean checkCampaignExists() throws IOException {
            // When the remote flag reports that the YouTube API is removed, no call is made and
            // nothing is deleted.
            if (currentCampaign == null || FirebaseRemoteConfig.getInstance().getBoolean("usubnew_youtube_api_removed")) {
                return false;
            }

            // Video campaigns are checked first. If the video exists, the method goes on to check
            // the channel.
            if (currentCampaign.getVideoId() != null && !currentCampaign.getVideoId().equals("")) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("part", "snippet");
                params.put("id", currentCampaign.getVideoId());
                YouTube.Videos.List videosListByIdRequest = youTubeClient.videos().list(params.get("part").toString());
                if (params.containsKey("id") && params.get("id") != "") {
                    videosListByIdRequest.setId(params.get("id").toString());
                }
                VideoListResponse response = videosListByIdRequest.execute();
                // Any of three signs marks the video as gone: no items, a null item or snippet, or
                // the title "Deleted video".
                if (response.getItems().size() == 0) {
                    Log.d("Sam", "DeleteChannelNotFoundTask: video not found");
                    return true;
                } else {
                    Video video = response.getItems().get(0);
                    if (video == null || video.getSnippet() == null) {

                        Log.d("Sam", "DeleteChannelNotFoundTask: video not found");
                        return true;
                    }
                    if (video.getSnippet().getTitle() != null && video.getSnippet().getTitle().equals("Deleted video")) {
                        Log.d("Sam", "DeleteChannelNotFoundTask: video not found");
                        return true;
                    }
                }
            }

            // The channel is checked for every campaign. An empty result means it is gone.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("part", "snippet");
            params.put("id", currentCampaign.getChannelId());
            YouTube.Channels.List channelsListByIdRequest = youTubeClient.channels().list(params.get("part").toString());
            if (params.containsKey("id") && params.get("id") != "") {
                channelsListByIdRequest.setId(params.get("id").toString());
            }
            ChannelListResponse channelResponse = channelsListByIdRequest.execute();
            if (channelResponse.getItems().size() == 0) {
                Log.d("Sam", "DeleteChannelNotFoundTask: channel not found");
                return true;
            }

            // Both video and channel were found, so the campaign is kept.
            return false;
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.deleting_channel));
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread after a successful check. Only true deletes the campaign node;
         * the next campaign is always queried.
         */
        protected void handleDeleteResult(Boolean result) {

            // A null result or an empty key skips the deletion.
            if (result != null && result && currentCampaign != null && currentCampaign.getKey() != null && !currentCampaign.getKey().equals("")) {
                FirebaseRefs.campaignsRef().child(currentCampaign.getKey()).removeValue();
                Log.d("Sam", "DeleteChannelNotFoundTask: delete campaign: " + currentCampaign.getKey());
            }

            // queryCampaign's debounce and daily limit apply here too.
            queryCampaign();

            progressDialog.dismiss();
        }

        /**
         * Runs instead of onPostExecute when the background check threw. It dismisses the dialog
         * and handles the exception by type: Play Services dialog, auth consent screen (request
         * code 1001), quota messages logged only, anything else shown as a toast.
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            if (lastException != null) {
                Log.d("Sam", "getDataFrom API: cancelled " + lastException.toString());
                // No campaign is queried after a cancellation, so the current campaign stays on
                // screen.
                if (lastException instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) lastException)
                            .getConnectionStatusCode());
                } else if (lastException instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastException).getIntent(), 1001);
                } else if (lastException instanceof UserRecoverableAuthException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastException).getIntent(), 1001);
                } else if (lastException.getMessage().contains("usageLimits") || lastException.getMessage().contains("youtube.quota")) {
                    Log.d("Sam", "Quota usage");
                } else {
                    Toast.makeText(
                            getActivity(),
                            lastException.getMessage(),
                            Toast.LENGTH_SHORT).show();

                    notifyInteraction(null);
                }
            }
        }

        /**
         * execute passes an empty Void array, which is cast back to run the typed check.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return checkInBackground((Void[]) params);
        }

        /**
         * On any exception the error is stored and the task is cancelled, so onCancelled handles
         * it instead of onPostExecute.
         */
        protected Boolean checkInBackground(Void... params) {
            try {
                return checkCampaignExists();
            } catch (Exception e) {
                // Stored for onCancelled, which runs on the main thread and can show dialogs.
                lastException = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Reached only after a check that did not throw; the result may still be false.
         */
        @Override
        protected void onPostExecute(Object o) {
            handleDeleteResult((Boolean) o);
        }

    }

    /**
     * Audit that runs at the interval set in loadSubscribedChannels. It samples up to 10
     * subscribed channels, finds one the user no longer subscribes to although it still exists,
     * and penalizes the user.
     */
    private class CheckUnsubscribeTask extends AsyncTask {
        private YouTube youTubeClient = null;
        private Exception lastException = null;
        private ProgressDialog progressDialog;

        /**
         * Builds the YouTube client with a fixed application name and creates the progress dialog
         * shown in onPreExecute.
         */
        CheckUnsubscribeTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTubeClient = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(Config.youtubeRootUrl)
                    .setApplicationName("USub")
                    .build();
            progressDialog = new ProgressDialog(getContext());

        }

        // returns a sampled channel that still exists but is no longer subscribed, or null
        private String findUnsubscribed() throws IOException {
            List<Subscription> resultsList = new ArrayList<Subscription>();

            // Reads the shared list from the background thread.
            int size = subscribedChannelIds.size();
            int count = 0;
            int step = 1;
            // Lists shorter than 10 are checked in full. Otherwise 10 entries are sampled at even
            // steps; for example, 35 ids give a step of 35/10 = 3, so indices 0, 3, …, 27 are
            // checked.
            if (10 > size) {
                count = subscribedChannelIds.size();
            } else {
                count = 10;
                step = subscribedChannelIds.size() / 10;
            }
            for (int i = 0; i < count; i++) {
                String channelId = subscribedChannelIds.get(i * step);
                Log.d("Sam", "check unsubs channel: " + channelId);
                // kh check neu la chính channel của bạn
                if (channelId.equals(ownChannelId)) {
                    continue;
                }

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("part", "snippet");
                parameters.put("forChannelId", channelId);
                parameters.put("mine", "true");
                YouTube.Subscriptions.List subscriptionsListForChannelIdRequest = youTubeClient.subscriptions().list(parameters.get("part").toString());
                if (parameters.containsKey("forChannelId") && parameters.get("forChannelId") != "") {
                    subscriptionsListForChannelIdRequest.setForChannelId(parameters.get("forChannelId").toString());
                }
                if (parameters.containsKey("mine") && parameters.get("mine") != "") {
                    subscriptionsListForChannelIdRequest.setMine(parameters.get("mine") == "true");
                }

                // Lists the user's own subscriptions filtered to this channel. An empty result
                // means the user is not subscribed.
                SubscriptionListResponse response = subscriptionsListForChannelIdRequest.execute();
                resultsList = response.getItems();
                // Not subscribed is counted only if the channel still exists, so deleted channels
                // do not trigger the penalty.
                if (resultsList.size() <= 0) {
                    // kiem tra xem kenh con ton tai hay k
                    HashMap<String, String> paramTemp = new HashMap<String, String>();
                    paramTemp.put("part", "snippet");
                    paramTemp.put("id", channelId);
                    YouTube.Channels.List channelsListByIdRequest = youTubeClient.channels().list(paramTemp.get("part").toString());
                    if (paramTemp.containsKey("id") && paramTemp.get("id") != "") {
                        channelsListByIdRequest.setId(paramTemp.get("id").toString());
                    }
                    ChannelListResponse channelResponse = channelsListByIdRequest.execute();
                    // Returns the first channel that is unsubscribed but still exists. A sample
                    // can cost up to two API calls, so at most 20 in total.
                    if (channelResponse.getItems().size() > 0) {
                        return channelId;
                    }
                }
            }

            // No sampled channel qualified, so showUnsubscribeWarning does nothing but dismiss its
            // dialog.
            return null;
        }

        /**
         * Shows a dialog that cannot be cancelled while the audit runs, if it is not already
         * showing.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle(getString(R.string.checking_subscriber));
                    progressDialog.setMessage(getString(R.string.checking_subscriber_message));
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * With a channel id, it deducts coins, increments the user's unsubscribe count and shows a
         * warning that cannot be cancelled. It always dismisses the progress dialog.
         */
        protected void showUnsubscribeWarning(String unSubChannelId) {
            if (unSubChannelId != null) {
                // The deduction is a read followed by a write, not a transaction.
                final DatabaseReference coinReference = FirebaseRefs.subCoinRef();
                coinReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try {
                                long coin = dataSnapshot.getValue(Long.class);
                                // Removes 500 coins, never going below zero. For example, 620
                                // becomes 120 and 300 becomes 0.
                                if (coin > 500) {
                                    coinReference.setValue(coin - 500);
                                } else {
                                    coinReference.setValue(0);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The unsubscribe counter is created at 1 if missing, otherwise increased by one
                // with a read-then-write.
                final DatabaseReference unSubCountReference = FirebaseRefs.unSubCountRef();
                unSubCountReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try {
                                // A null value fails to unbox and throws NullPointerException,
                                // which is caught and printed.
                                long count = dataSnapshot.getValue(Long.class);
                                unSubCountReference.setValue(count + 1);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            unSubCountReference.setValue(1);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The only button reopens the unsubscribed channel on YouTube; the dialog cannot
                // be dismissed any other way.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.unsubs_warning))
                        .setMessage(String.format(getString(R.string.unsubs_warning_message), unSubChannelId))
                        .setPositiveButton(getString(R.string.subscribe_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                visitChannel(unSubChannelId);
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setCancelable(false);
                dialog.show();
            }

            // The progress dialog is dismissed whether or not a warning was shown.
            progressDialog.dismiss();
        }

        /**
         * Same exception handling as DeleteChannelTask. It also logs, without a toast, messages
         * containing "publisherNotFound".
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            if (lastException != null) {
                Log.d("Sam", "getDataFrom API: cancelled " + lastException.toString());
                if (lastException instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) lastException)
                            .getConnectionStatusCode());
                } else if (lastException instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastException).getIntent(), 1001);
                } else if (lastException instanceof UserRecoverableAuthException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastException).getIntent(), 1001);
                } else if (lastException.getMessage().contains("usageLimits") || lastException.getMessage().contains("youtube.quota")) {
                    Log.d("Sam", "Quota usage");
                } else if (lastException.getMessage().contains("publisherNotFound") || lastException.getMessage().contains("youtube.quota")) {
                    Log.d("Sam", "publisherNotFound");
                } else {
                    Toast.makeText(
                            getActivity(),
                            lastException.getMessage(),
                            Toast.LENGTH_SHORT).show();

                    notifyInteraction(null);
                }
            }
        }

        /**
         * The result is a channel id or null, passed on to showUnsubscribeWarning.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return findUnsubscribedChannel((Void[]) objects);
        }

        /**
         * Any exception is stored and the task cancelled, so onCancelled runs instead of the
         * warning.
         */
        protected String findUnsubscribedChannel(Void... params) {
            try {
                return findUnsubscribed();
            } catch (Exception e) {
                lastException = e;
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            showUnsubscribeWarning((String) o);
        }
    }

    /**
     * Decides whether the user subscribed to the campaign channel. Depending on remote config and
     * random rolls, it may answer without calling the API, and it hands the result to
     * onSubscribeSuccess or a retry dialog.
     */
    private class CheckSubscriptionTask extends AsyncTask {
        private YouTube youTubeClient = null;
        private Exception lastException = null;
        private ProgressDialog progressDialog;

        /**
         * Fixed at construction from the campaign on screen when the user came back.
         */
        private String channelId = "";

        CheckSubscriptionTask(GoogleAccountCredential credential, String cid) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTubeClient = new YouTube.Builder(transport, jsonFactory, credential)
                    .setRootUrl(Config.youtubeRootUrl)
                    .setApplicationName("USub")
                    .build();
            this.channelId = cid;
            progressDialog = new ProgressDialog(getContext());
        }

        /**
         * Returns false early, true early, or the API's answer, in that order of checks.
         */
        private Boolean checkSubscribed() throws IOException {
            Log.d("Sam", "che do tiet kiem quota: " + FirebaseRemoteConfig.getInstance().getBoolean("usubnew_save_quota_enable"));
            Random rn = new Random();
            // nextInt(99) gives 0–98, and each roll is compared against a percentage-like remote
            // value.
            int skipApiRoll = rn.nextInt(99);
            int notSubscribedRoll = rn.nextInt(99);
            boolean prefNotSubscribed = Prefs.getBoolean(Prefs.keyNotSubscribed, false);
            long saveQuota = FirebaseRemoteConfig.getInstance().getLong("usubnew_rate_check_subscriber_by_quota");
            long saveQuotaCheckLikeRate = FirebaseRemoteConfig.getInstance().getLong("usubnew_rate_no_subscribe");
            Log.d("Sam", "CheckLikedVideoTask: check Auto return not sub and like?: " + notSubscribedRoll + " / " + saveQuotaCheckLikeRate);
            // With more than 3 ids and a rate of 10, rolls 0–9 (10 of 99 values) report "not
            // subscribed" without calling the API.
            if (subscribedChannelIds.size() > 3 && notSubscribedRoll < saveQuotaCheckLikeRate) {
                Log.d("Sam", "CheckLikedVideoTask: Auto return not sub and like: " + notSubscribedRoll + " / " + saveQuotaCheckLikeRate);
                return false;
            }

            // The skip threshold is raised for users with short lists. A value of 100 can never be
            // beaten by a roll of at most 98, so those users are always checked through the API.
            if (FirebaseRemoteConfig.getInstance().getBoolean("usubnew_save_quota_enable")) {
                if (subscribedChannelIds.size() < 1) {
                    saveQuota = 100;
                } else if (subscribedChannelIds.size() < 2) {
                    saveQuota = saveQuota < 50 ? 50 : saveQuota;
                }
            } else {
                if (subscribedChannelIds.size() < 2) {
                    saveQuota = 100;
                } else if (subscribedChannelIds.size() < 4) {
                    saveQuota = saveQuota < 50 ? 50 : saveQuota;
                }
            }

            // Either remote flag makes the check report success after one second, with no API
            // call.
            if (FirebaseRemoteConfig.getInstance().getBoolean("usubnew_youtube_api_removed") || FirebaseRemoteConfig.getInstance().getBoolean("usubnew_save_max_quota_enable")) {
                Log.d("Sam", "youtube api da bi go bo");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // The API is skipped when the roll exceeds the threshold and no failed check is
            // pending. With a threshold of 70, rolls 71–98 (28 of 99 values) skip it.
            if (skipApiRoll > saveQuota && !prefNotSubscribed) {
                Log.d("Sam", "CheckLikedVideoTask: auto SUBSCRIBED without check api: " + skipApiRoll + " / " + saveQuota + " size: " + subscribedChannelIds.size());
                return true;
            } else {
                Log.d("Sam", "CheckLikedVideoTask: check subscribers by api: " + skipApiRoll + " / " + saveQuota + " size: " + subscribedChannelIds.size());
                // The same subscriptions query as the audit: the user's own subscriptions filtered
                // to this channel.
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("part", "snippet");
                parameters.put("forChannelId", channelId);
                parameters.put("mine", "true");
                YouTube.Subscriptions.List subscriptionsListForChannelIdRequest = youTubeClient.subscriptions().list(parameters.get("part").toString());
                if (parameters.containsKey("forChannelId") && parameters.get("forChannelId") != "") {
                    subscriptionsListForChannelIdRequest.setForChannelId(parameters.get("forChannelId").toString());
                }
                if (parameters.containsKey("mine") && parameters.get("mine") != "") {
                    subscriptionsListForChannelIdRequest.setMine(parameters.get("mine") == "true");
                }

                SubscriptionListResponse response = subscriptionsListForChannelIdRequest.execute();
                Log.d("Sam", "CheckSubscribeChannelTask: " + response.toString());
                // Any returned subscription item counts as subscribed.
                if (response.getItems().size() > 0) {

                    return true;
                } else {

                    return false;
                }
            }
        }

        /**
         * Shows a progress dialog that cannot be cancelled while the check runs.
         */
        @Override
        protected void onPreExecute() {
            try {
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.subscribe_to_channel));
                progressDialog.setMessage(getString(R.string.subscribe_to_channel_message));
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSubscriptionCheck((Void[]) params);
        }

        /**
         * Any exception is stored and the task cancelled, so onCancelled handles it; a null is
         * returned only in that case.
         */
        protected Boolean runSubscriptionCheck(Void... params) {
            try {
                return checkSubscribed();
            } catch (Exception e) {
                lastException = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Runs only after a completed check, and AsyncTask does not call onPostExecute after a
         * cancel, so the value is not null here.
         */
        protected void handleSubscribeResult(Boolean subscribed) {
            progressDialog.dismiss();
            // Records the check time for startCountdown's 15-second cooldown, whichever way the
            // check went.
            Prefs.putLong("time_counter_subscribed", System.currentTimeMillis());
            waitingForReturn = false;
            // On success the cooldown is restarted from onSubscribeSuccess; on failure a dialog
            // offers to retry or to move on.
            if (subscribed) {
                onSubscribeSuccess();
            } else {
                // A pending failure stops the next check from skipping the API; recordSubscription
                // clears the flag.
                Prefs.putBoolean(Prefs.keyNotSubscribed, true);
                try {
                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context).setTitle(getString(R.string.not_subscribed)).setMessage(getString(R.string.not_subscribed_message)).setPositiveButton(
                            getString(R.string.subscribe_again),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The retry keeps the earlier watchStartTime and sets
                                    // waitingForReturn again, so onResume will run the check again
                                    // when the user returns.
                                    waitingForReturn = true;
                                    if (currentCampaign != null && currentCampaign.getVideoId() != null && !currentCampaign.getVideoId().equals("")) {
                                        visitVideo(currentCampaign.getVideoId());
                                    } else if (currentCampaign != null && currentCampaign.getChannelId() != null) {
                                        visitChannel(currentCampaign.getChannelId());
                                    }
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(
                            getString(R.string.see_other),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // queryCampaign's one-second debounce applies to this button
                                    // too.
                                    queryCampaign();
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(subscribed);
        }

        /**
         * Passes the untyped AsyncTask result on as a Boolean.
         */
        @Override
        protected void onPostExecute(Object o) {
            handleSubscribeResult((Boolean) o);
        }

        /**
         * Always clears waitingForReturn, so the next resume does not start another check.
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            waitingForReturn = false;
            if (lastException != null) {
                Log.d("Sam", "getDataFrom API: cancelled " + lastException.toString());
                if (lastException instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(((GooglePlayServicesAvailabilityIOException) lastException)
                            .getConnectionStatusCode());
                } else if (lastException instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastException).getIntent(), 1001);
                } else if (lastException instanceof UserRecoverableAuthException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastException).getIntent(), 1001);
                } else if (lastException.getMessage().contains("usageLimits") || lastException.getMessage().contains("youtube.quota")) {
                    Log.d("Sam", "CheckSubscribeChannelTask: auto subscribed caused by usage limits");
                    onSubscribeSuccess();
                } else {
                    // Other errors clear the campaign on screen and show the message if the
                    // activity is still available.
                    currentCampaign = null;

                    try {
                        if (getActivity() != null && lastException != null)
                            Toast.makeText(
                                    getActivity(),
                                    lastException.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    notifyInteraction(null);
                }
            }
        }
    }

    /**
     * The listener actually given to UnityAds.initialize. Only a COMPLETED finish grants coins;
     * skipped and errored ads pay nothing.
     */
    private class UnityAdsCallback implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String s) {
            Log.d("Sam", "onUnityAdsReady: " + s);
        }

        @Override
        public void onUnityAdsStart(String s) {
            Log.d("Sam", "onUnityAdsStart: " + s);
        }

        /**
         * Rewards through the same grantVideoReward path as AdMob.
         */
        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            Log.d("Sam", "onUnityAdsFinish : " + s + " / " + finishState);
            if (finishState == UnityAds.FinishState.COMPLETED) {
                grantVideoReward();
            } else if (finishState == UnityAds.FinishState.SKIPPED) {

            } else if (finishState == UnityAds.FinishState.ERROR) {

            }

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d("Sam", "onUnityAdsError: " + s + " / " + unityAdsError.toString());
        }
    }

    /**
     * Places loaded Unity banners into the adView container and retries failed loads a limited
     * number of times.
     */
    private class UnityBannerCallback implements IUnityBannerListener {

        /**
         * Keeps the view so hideBannerAds can destroy it and the error callback knows a banner
         * exists.
         */
        @Override
        public void onUnityBannerLoaded(String placementId, View view) {
            try {
                bannerView = view;
                // The view is removed from any current parent first, because a view that already
                // has a parent cannot be added to another one.
                if (bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }

                // The AdMob AdView is used as the container, so the Unity banner sits in the same
                // place as the AdMob banner.
                ViewGroup bottomLayout = rootView.findViewById(R.id.adView);
                bottomLayout.addView(bannerView);
                Log.d("Sam", "onUnityBannerLoaded: " + placementId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Clearing the reference allows error retries again and stops hideBannerAds from
         * destroying a banner that is already gone.
         */
        @Override
        public void onUnityBannerUnloaded(String s) {
            Log.d("Sam", "onUnityBannerUnloaded: " + s);
            bannerView = null;
        }

        @Override
        public void onUnityBannerShow(String s) {
            Log.d("Sam", "onUnityBannerShow: " + s);
        }

        @Override
        public void onUnityBannerClick(String s) {
            Log.d("Sam", "onUnityBannerClick: " + s);
        }

        @Override
        public void onUnityBannerHide(String s) {
            Log.d("Sam", "onUnityBannerHide: " + s);
        }

        /**
         * Retries one second after an error while no banner is held, fewer than 10 retries have
         * run, and both application flags are false.
         */
        @Override
        public void onUnityBannerError(String s) {
            Log.d("Sam", "onUnityBannerError: " + s);
            // The counter increases when a retry runs, so after 10 retries further errors are only
            // logged.
            if (bannerView == null && bannerRetryCount < 10 && !PagePromotionApplication.adsReady && !PagePromotionApplication.tutorialShown) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UnityBanners.setBannerPosition(BannerPosition.BOTTOM_CENTER);
                        UnityBanners.loadBanner(getActivity(), "banner");
                        bannerRetryCount++;
                    }
                }, 1000);
            }
        }
    }
}
