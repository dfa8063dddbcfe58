/*
 * Offers three ways to earn coins: buttons open the buy-credit and invite screens, and a third
 * plays a Unity rewarded video. Finishing that video credits the user's coin balance. Unity Ads is
 * initialized in onCreate with the shared adsListener, and the same listener receives the finish
 * event that leads to grantReward. grantReward shows a toast and then adds the remote-config
 * reward to the balance node inside a Firebase transaction. A transaction re-runs against the
 * latest value rather than overwriting concurrent changes. Every button action first checks
 * network availability, and tapping the video before it is ready starts initialization again
 * instead of showing it.
 */
package subscribers.usub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.FirebaseRefs;

/**
 * Must be attached to a host that implements OnFragmentInteractionListener, because onAttach
 * throws otherwise.
 */
public class EarnCoinFragment extends android.support.v4.app.Fragment implements View.OnClickListener{
    private String param1Value;
    private String param2Value;
    private OnFragmentInteractionListener listener;
    private Context context;
    private String unityGameId = "YOUR_UNITY_GAME_ID";
    private boolean testMode = false;
    private String rewardedPlacementId = "rewardedVideo";
    /**
     * One listener instance is passed to every UnityAds.initialize call, so re-initializing from
     * onClick keeps routing events to the same grantReward path.
     */
    final UnityAdsCallback adsListener = new UnityAdsCallback();


    /**
     * An empty interface; implementing it is the only requirement onAttach places on the host.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Called only from onUnityAdsFinish on a COMPLETED state. The toast needs a live context, but
     * the balance update below runs either way, so a user who leaves during the ad is still
     * credited.
     */
    private void grantReward() {
        try{
            if(getContext() != null){
                Toast.makeText(getContext(),String.format(getString(R.string.view_success_received),FirebaseRemoteConfig.getInstance().getLong("usubnew_video_reward")*2),Toast.LENGTH_SHORT).show();
            }
        }catch (IllegalStateException ex){
            ex.printStackTrace();
        }

        // The handler may run more than once, first against a cached value, and each run adds the
        // reward to the value it is given; for example, a stored 40 with a reward of 10 commits
        // 50.
        FirebaseRefs.subCoinRef().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                try{
                    // A missing balance (or one not yet known) counts as 0
                    mutableData.setValue((mutableData.getValue() == null ? 0L : (Long) mutableData.getValue()) + FirebaseRemoteConfig.getInstance().getLong("usubnew_video_reward"));

                }catch (ClassCastException e){
                    // When the stored value is not a Long, setValue is never reached, so the
                    // success returned below commits the value unchanged.
                    Log.d("Rowan",getString(R.string.account_error));
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // The outcome is only logged; no user-visible feedback depends on it.
                Log.d("Rowan","doTransaction onComplete: "+databaseError);
            }
        });
    }

    /**
     * Routes Unity Ads events for this fragment; the only event that changes state is a completed
     * playback.
     */
    private class UnityAdsCallback implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {
            Log.d("Rowan","onUnityAdsReady: " + s);
        }

        @Override
        public void onUnityAdsStart(String s) {
            Log.d("Rowan","onUnityAdsStart: " + s);
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            Log.d("Rowan","onUnityAdsFinish : "+s+" / "+finishState);
            // Skipped and errored playbacks grant nothing.
            if(finishState == UnityAds.FinishState.COMPLETED){
                grantReward();
            }else if(finishState == UnityAds.FinishState.SKIPPED){
            }else if(finishState == UnityAds.FinishState.ERROR){
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d("Rowan","onUnityAdsError: "+s+" / "+unityAdsError.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
        context = getActivity().getApplicationContext();
        // Runs once per fragment creation; onClick repeats it whenever the placement is not ready.
        initUnityAds();
    }

    private void initUnityAds(){
        UnityAds.initialize(getActivity(), unityGameId, adsListener, testMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_earn_coin, container, false);
        // All three buttons share onClick, which dispatches on the view id.
        view.findViewById(R.id.invite_user).setOnClickListener(this);
        view.findViewById(R.id.watchVideo).setOnClickListener(this);
        view.findViewById(R.id.buyCredits).setOnClickListener(this);
        return view;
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
    }


    @Override
    public void onClick(View v) {
        // The click animation plays even when there is no network.
        v.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.click_anim));
        // This check gates all three actions; when offline, only the message below is shown.
        if(Extras.isNetworkAvailable(getActivity().getApplicationContext())){
            switch (v.getId()){
                case R.id.buyCredits:
                    startActivity(new Intent(getActivity().getApplicationContext(), BuyCreditActivity.class));
                    break;
                case R.id.invite_user:
                    startActivity(new Intent(getActivity().getApplicationContext(), InviteFriendActivity.class));
                    break;
                case R.id.watchVideo:
                    // isReady stays false until Unity has loaded the placement. In that case the
                    // user sees a loading toast and initialization is requested again, so a later
                    // tap can show the video.
                    if(UnityAds.isReady(rewardedPlacementId)){
                        UnityAds.show(getActivity(),rewardedPlacementId);
                    }else{
                        try{
                            Toast.makeText(getActivity(),"Loading...",Toast.LENGTH_SHORT).show();
                        }catch(IllegalStateException ex){
                            ex.printStackTrace();
                        }
                        initUnityAds();
                    }
                    break;
                default:
                    break;
            }
        }else{
            Extras.showMessage(getActivity().getApplicationContext(), getString(R.string.no_internet),getString(R.string.no_internet_detail));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking the host at attach time makes a wrong host fail at once with a
        // RuntimeException.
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
        // Clearing the reference drops the hold on the detached host.
        listener = null;
    }

}
