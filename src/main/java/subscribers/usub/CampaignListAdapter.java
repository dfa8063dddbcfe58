/*
 * Shows one row per campaign, each kept live by a database listener on that campaign's record. The
 * holder carries its listener and reference in two fields. Binding clears them through detach and
 * then sets a new pair, and recycling clears them again, so a holder never has more than one
 * listener. Each change to the record is decoded into a Campaign and handed to the
 * CampaignListener, which fills the row. Taps come back from the holder to this adapter, which can
 * open the detail screen only after setActivity has been called.
 */
package subscribers.usub;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.model.Campaign;

/**
 * Rows for the user's campaigns. Each pair holds the subCampaigns child key (first) and the
 * campaign id (second); every bound row listens to campaigns/<id> until it is recycled or rebound.
 * A tap on a row or its more icon opens the campaign's details.
 */
public class CampaignListAdapter extends RecyclerView.Adapter<CampaignViewHolder>
        implements CampaignViewHolder.CampaignActionListener {
    /**
     * Kept as given and read by position on every bind and tap; a null list counts as empty in
     * getItemCount.
     */
    private final List<Pair<String, String>> campaigns;
    private final CampaignListener listener;
    /**
     * Null until setActivity is called; while it is null, taps on rows do nothing.
     */
    private Activity activity;

    public interface CampaignListener {
        void bindItem(CampaignViewHolder holder, Campaign campaign, int campaignOwnType, String postKey);
    }

    public CampaignListAdapter(List<Pair<String, String>> campaigns, CampaignListener listener) {
        this.campaigns = campaigns;
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return campaigns == null ? 0 : campaigns.size();
    }

    @Override
    public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.campaign_list_item, parent, false);
        CampaignViewHolder holder = new CampaignViewHolder(row);
        // The holder reports taps to onItemClick and onMoreClick below, passing the row's adapter
        // position.
        holder.setActionListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(final CampaignViewHolder holder, int position) {
        // A reused holder may still be listening to the campaign it showed before; without this,
        // that old campaign's updates would keep redrawing the row with the wrong data.
        detach(holder);
        final String campaignId = campaigns.get(position).second;
        holder.valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Runs once on the first read and again on every change. getValue gives null when
                // campaigns/<id> holds no data, and that null is passed on as is. The 0 fills
                // campaignOwnType and the campaign id fills postKey.
                listener.bindItem(holder, dataSnapshot.getValue(Campaign.class), 0, campaignId);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Robin", "campaign read cancelled: " + campaignId);
            }
        };
        // Reference and listener are stored on the holder so that detach later removes exactly
        // this pair.
        holder.databaseRef = FirebaseRefs.campaignsRef().child(campaignId);
        holder.databaseRef.addValueEventListener(holder.valueListener);
    }

    @Override
    public void onViewRecycled(CampaignViewHolder holder) {
        super.onViewRecycled(holder);
        // Rows scrolled out of use stop receiving campaign updates.
        detach(holder);
    }

    private void detach(CampaignViewHolder holder) {
        // Both fields are null on a fresh holder, so the first bind has nothing to remove.
        if (holder.databaseRef != null && holder.valueListener != null) {
            holder.databaseRef.removeEventListener(holder.valueListener);
        }
        holder.databaseRef = null;
        holder.valueListener = null;
    }

    @Override
    public void onItemClick(View v, int pos) {
        // pos is -1 while the row is being laid out or removed.
        if (activity == null || pos < 0 || pos >= getItemCount()) return;
        Intent intent = new Intent(activity, SubCampaignDetailActivity.class);
        intent.putExtra(Extras.campaignIdExtra, campaigns.get(pos).second);
        activity.startActivity(intent);
    }

    @Override
    public void onMoreClick(View v, int pos) {
        // The more icon has no action of its own; it opens the same detail screen as a tap on the
        // row.
        onItemClick(v, pos);
    }
}
