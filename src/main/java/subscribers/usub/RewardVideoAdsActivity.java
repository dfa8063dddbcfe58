/*
 * Hosts an AdMob rewarded video: it shows a progress dialog, loads the ad, plays it as soon as it
 * loads and then closes itself. The result sent back is RESULT_OK only if the reward callback
 * fired before finish, and RESULT_CANCELED otherwise. The caller decides on any credit from that
 * activity result.
 */
package subscribers.usub;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardVideoAdsActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Set by onRewarded and read in finish to choose the result code.
     */
    private boolean rewarded = false;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video_ads);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.waiting_for_load_video));
        progressDialog.show();
        loadVideoAd();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity when the activity closes
        // before the ad loads.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        // Choosing the result here makes every exit path report it: back, a failed load and a
        // closed ad.
        if(rewarded){
            setResult(RESULT_OK);
        }else{
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // Shows the rewarded video once it loads; the screen closes with the ad, rewarded or not.
    private void loadVideoAd(){
        final RewardedVideoAd videoAd = MobileAds.getRewardedVideoAdInstance(this);
        videoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                progressDialog.dismiss();
                videoAd.show();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // If the ad closes before the reward is earned, this never runs and the result
                // stays RESULT_CANCELED.
                rewarded = true;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                finish();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // A failed load closes the screen with RESULT_CANCELED, and onDestroy then
                // dismisses the progress dialog.
                finish();
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
        videoAd.loadAd(getString(R.string.admob_reward_ad_unit_id), new AdRequest.Builder().build());
    }
}
