/*
 * Decides at launch where the user goes, then hosts the main screen. onCreate first registers the
 * invite-link read. It then returns early in two cases: after starting the walkthrough while the
 * first-use flag is still true, or after starting sign-in when no Firebase user exists. Past both
 * checks it builds the layout, wires the tab and FAQ buttons, and attaches a live coin-balance
 * listener that onDestroy removes. The signed-in email becomes the selected account of the shared
 * credential. When no own channel id is stored yet, a background task asks YouTube for it and
 * saves it.
 */
package subscribers.usub;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.List;

import subscribers.usub.Util.Config;
import subscribers.usub.Util.CustomTextView;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.Util.Prefs;

/**
 * Launcher. Stores an invite link's referrer, sends new installs to the walkthrough and signed-out
 * users to sign-in, and otherwise shows the three tabs under a toolbar with the coin balance.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SubscribeFragment.OnFragmentInteractionListener, CampaignDetailFragment.FragmentListener,
        EarnCoinFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";
    /**
     * Each of these views gets this activity as click listener, and onClick passes its id to
     * showTab.
     */
    private static final int[] TABS = {R.id.tab_subscribe, R.id.tab_campaigns, R.id.tab_earn};
    /**
     * Set only on the full start path, so it stays null when onCreate returns early; onDestroy
     * checks it for that reason.
     */
    private DatabaseReference coinRef;
    private ValueEventListener coinListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any redirect: the listener is not tied to this activity, so the
        // referrer is stored even after finish().
        readInviteLink();
        // The default is true, so a fresh install with nothing stored always goes to the
        // walkthrough.
        if (Prefs.getBoolean(Prefs.KEY_FIRST_TIME_USE, true)) {
            openAndFinish(FTUActivity.class);
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            openAndFinish(FirstLoginActivity.class);
            return;
        }
        setContentView(R.layout.activity_main);
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_faq).setOnClickListener(this);
        // After a restart the fragment manager brings back the shown fragment itself.
        if (savedInstanceState == null) {
            showTab(R.id.tab_subscribe);
        }
        final CustomTextView coinText = findViewById(R.id.coin);
        coinListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                // Any numeric type is accepted and shown as a whole number, e.g. 12.0 shows as 12;
                // a missing or non-numeric value leaves the text unchanged.
                if (value instanceof Number) {
                    coinText.setText(String.valueOf(((Number) value).longValue()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        coinRef = FirebaseRefs.subCoinRef();
        coinRef.addValueEventListener(coinListener);
        selectAccount(user.getEmail());
        // An empty stored id means the lookup has not succeeded yet, so the task runs again on
        // every launch until it does.
        if (Prefs.getString(Prefs.keyOwnChannelId, "").equals("")) {
            new OwnChannelTask(getString(R.string.app_name)).execute();
        }
    }

    private void readInviteLink() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        Uri link = data != null ? data.getLink() : null;
                        // getQueryParameter works only on hierarchical URIs and throws on opaque
                        // ones, hence the check. For example, a link ending in ?invitedby=abc
                        // yields abc.
                        String uid = link != null && link.isHierarchical() ? link.getQueryParameter("invitedby") : null;
                        // An empty parameter keeps any referrer stored earlier, while a non-empty
                        // one replaces it.
                        if (uid != null && !uid.equals("")) {
                            Prefs.putString(Prefs.KEY_REFERRED_BY, uid);
                        }
                    }
                });
    }

    private void openAndFinish(Class<?> target) {
        startActivity(new Intent(this, target));
        // finish() keeps this launcher off the back stack, so pressing Back in the target screen
        // does not return here.
        finish();
    }

    private void selectAccount(String email) {
        // A user without an email leaves the selected account unchanged.
        if (email == null) return;
        // The credential may not exist yet; the name is still kept in the static field and in
        // preferences.
        if (PagePromotionApplication.credential != null) {
            PagePromotionApplication.credential.setSelectedAccountName(email);
        }
        PagePromotionApplication.accountName = email;
        Prefs.putString(Prefs.accountNameKey, email);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_faq) {
            startActivity(new Intent(this, FAQActivity.class));
        } else {
            // Every other registered view is a tab button; showTab treats any id it does not know
            // as the subscribe tab.
            showTab(v.getId());
        }
    }

    private void showTab(int tabId) {
        Fragment fragment;
        if (tabId == R.id.tab_campaigns) {
            fragment = new CampaignDetailFragment();
        } else if (tabId == R.id.tab_earn) {
            fragment = new EarnCoinFragment();
        } else {
            fragment = new SubscribeFragment();
        }
        // replace drops the current tab's fragment and adds nothing to the back stack, so every
        // tab click builds a fresh fragment and the previous tab's state is lost.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        // coinRef is null when onCreate redirected before attaching the listener.
        if (coinRef != null) {
            coinRef.removeEventListener(coinListener);
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /** Looks up the signed-in user's own channel and keeps its id locally and in the database. */
    private static class OwnChannelTask extends AsyncTask<Void, Void, String> {
        /**
         * Built on the calling thread in the constructor, so doInBackground only runs the request.
         */
        private final YouTube youtube;

        OwnChannelTask(String appName) {
            // Uses the shared credential, whose account selectAccount set just before the task was
            // created, and sends requests to Config.youtubeRootUrl.
            youtube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(),
                    JacksonFactory.getDefaultInstance(), PagePromotionApplication.credential)
                    .setRootUrl(Config.youtubeRootUrl)
                    .setApplicationName(appName)
                    .build();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // setMine(true) asks for the channels of the credential's account; when there are
                // several, only the first one is used.
                List<Channel> channels = youtube.channels().list("snippet").setMine(true).execute().getItems();
                if (channels != null && !channels.isEmpty()) {
                    return channels.get(0).getId();
                }
            } catch (Exception e) {
                // Any failure ends in null, so onPostExecute stores nothing and the lookup is
                // tried again on the next launch.
                Log.d(TAG, "own channel lookup failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String channelId) {
            if (channelId == null) return;
            Prefs.putString(Prefs.keyOwnChannelId, channelId);
            // The preference is saved in every case, but the database copy is written only when
            // FirebaseRefs.userRef() is non-null.
            if (FirebaseRefs.userRef() != null) {
                FirebaseRefs.channelIdRef().setValue(channelId);
            }
        }
    }
}
