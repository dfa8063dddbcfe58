/*
 * Lists the user's campaigns and offers a button that starts ChonVideoActivity to create another.
 * onCreateView wires the button and calls loadCampaigns, which keeps a Firebase value listener on
 * the sub-campaign index. Each change builds a new CampaignListAdapter from key and campaign-id
 * pairs, and also reads each campaign once to collect the channel ids of those whose isIp() holds.
 * The button refuses to proceed until ready is set, half a second after data first arrives, and it
 * forwards the collected ids. onDestroyView removes the index listener, and onAttach throws unless
 * the host implements FragmentListener.
 */
package subscribers.usub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.model.Campaign;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CampaignDetailFragment.FragmentListener} interface
 * to handle interaction events.
 */
public class CampaignDetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String paramOne;
    private String paramTwo;

    private FragmentListener listener;
    /**
     * Replaced on every index change; its item count is compared against the campaign limit in the
     * button handler.
     */
    CampaignListAdapter adapter;
    private RelativeLayout emptyLayout;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private long lastUpdate = 0;
    /**
     * Stays false until 500 ms after the first onDataChange. No shown code sets it back to false.
     */
    private boolean ready = false;


    private String channelKey = "";
    private String videoKey = "";
    private String userKey = "";
    /**
     * Shared by every bindItem call, whether from a one-time campaign read or a bound row, and
     * forwarded to ChonVideoActivity.
     */
    private ArrayList<String> runningChannelIds;
    private DatabaseReference campaignsRef;
    private ValueEventListener campaignsListener;

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface FragmentListener {
    }

    public CampaignDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_campaign, container, false);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ready) {
                    Toast.makeText(getActivity(), getString(R.string.please_wait_loading_campaign), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The limit is 5, or 10 when PagePromotionApplication.adsReady is set. For
                // example, with ads not ready and 5 campaigns listed, 5 >= 5 shows the limitation
                // dialog with 5 and the activity is not opened.
                int limit = 5;
                if (PagePromotionApplication.adsReady) {
                    limit = 10;
                }
                if (adapter != null && adapter.getItemCount() >= limit) {
                    Extras.showDialog(getContext(), getString(R.string.campaign_limitation), String.format(getString(R.string.campaign_limitation_details), limit));
                    return;
                }
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                // Passes whatever running channel ids the asynchronous campaign reads have
                // collected by the time of the tap.
                if (runningChannelIds != null)
                    intent.putStringArrayListExtra(Extras.EXTRA_CHANNEL_IDS, runningChannelIds);
                startActivity(intent);
            }
        });
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        // Created before loadCampaigns because showProgress does nothing while the dialog is null.
        progressDialog = new ProgressDialog(getContext());
        emptyLayout = rootView.findViewById(R.id.no_campaign_layout);
        // Must exist before loadCampaigns, whose callbacks clear it and append to it.
        runningChannelIds = new ArrayList<>();
        loadCampaigns();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // reverseLayout lays adapter items out from last to first, with stackFromEnd anchoring
        // that reversed list. This runs after onCreateView, so recyclerView is already set.
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setReverseLayout(true);
        lm.setStackFromEnd(true);
        recyclerView.setLayoutManager(lm);
    }

    /**
     * Shows the progress dialog and registers a value listener on subCampaignsRef, removed with
     * the view. Each data change builds a new adapter from all children.
     */
    private void loadCampaigns() {
        showProgress();
        campaignsRef = FirebaseRefs.subCampaignsRef();
        // The returned listener is kept so onDestroyView can unregister exactly this one.
        campaignsListener = campaignsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is cleared here and refilled from each campaign in the snapshot, read
                // once, as well as from bound rows.
                runningChannelIds.clear();
                List<Pair<String, String>> campaigns = new ArrayList<>();
                // Each child's key becomes the row's post key, and its value, as a string, is the
                // campaign id.
                for (DataSnapshot datum : dataSnapshot.getChildren()) {
                    Log.d("Robin", "adding post key: " + datum.getValue().toString());
                    campaigns.add(new Pair<String, String>(datum.getKey(), datum.getValue().toString()));
                    // Each one-time read goes to bindItem with no holder and type 0, so it only
                    // updates runningChannelIds. The reads finish in any order, possibly after the
                    // adapter below is set.
                    FirebaseRefs.campaignsRef().child(datum.getValue().toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot campaignSnapshot) {
                            bindItem(null, campaignSnapshot.getValue(Campaign.class), 0, campaignSnapshot.getKey());
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                // Row binding is delegated back to bindItem with the adapter's holder.
                adapter = new CampaignListAdapter(campaigns, new CampaignListAdapter.CampaignListener() {
                    @Override
                    public void bindItem(CampaignViewHolder childHolder, Campaign campaign, int campaignOwnType, String postKey) {
                        CampaignDetailFragment.this.bindItem(childHolder, campaign, campaignOwnType, postKey);
                    }
                });
                adapter.setActivity(getActivity());
                recyclerView.setAdapter(adapter);
                // The empty-state layout is shown only when the snapshot had no children.
                if (adapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                hideProgress();

                // Delays enabling the button by 500 ms after the list is set. The Handler is
                // created inside the database callback and posts to that thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ready = true;
                    }
                }, 500);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgress();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removing the listener first stops index updates from building adapters for a view that
        // is being destroyed.
        campaignsRef.removeEventListener(campaignsListener);
        recyclerView.setAdapter(null); // recycles the rows, which stop listening to their campaigns
        super.onDestroyView();
    }

    /**
     * Called for each bound row, and with no holder for each campaign read once; a null campaign
     * leaves the holder untouched. Each running channel id is listed once.
     */
    private void bindItem(CampaignViewHolder childHolder, Campaign campaign, int campaignOwnType, String postKey) {
        if (campaign == null) return;
        if (campaign.isIp() && !runningChannelIds.contains(campaign.getChannelId())) {
            runningChannelIds.add(campaign.getChannelId());
        }
        // A null holder means the call came from a one-time campaign read, so the work ends once
        // the channel id is recorded.
        if (childHolder == null) return;
        childHolder.loadChannelLogo(campaign.getChannelImg());
        childHolder.setTitle(campaign.getChannelName());
        childHolder.setCampaignProgress(campaign.getCurSub(), campaign.getOrder());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement FragmentListener, or attaching throws a
        // RuntimeException.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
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

    /**
     * Both helpers check state first, so repeated calls neither show a second time nor dismiss a
     * hidden dialog.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }
}
