package subscribers.usub;

import android.app.ProgressDialog;
import android.os.Bundle;

public class RewardVideoAdsActivity extends android.support.v7.app.e {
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
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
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

    private void loadVideoAd(){

    }
}
