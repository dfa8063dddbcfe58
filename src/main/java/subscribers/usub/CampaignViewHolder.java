/*
 * Holds one campaign row's views and fills them. The binder calls loadChannelLogo, setTitle and
 * setCampaignProgress, and a tap on the row or its more icon goes to the CampaignActionListener
 * with the current adapter position.
 */
package subscribers.usub;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import subscribers.usub.Util.CircleTransform;

public class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ValueEventListener valueListener;
    public DatabaseReference databaseRef;
    private final View rootView;
    private ImageView channelLogo;
    private TextView titleText;
    private TextView progressText;
    private ImageView statusIcon;
    private ProgressBar progressBar;
    private CampaignActionListener actionListener;
    private ImageView moreIcon;

    public CampaignViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        channelLogo = rootView.findViewById(R.id.channel_logo);
        titleText = rootView.findViewById(R.id.txtVideoTitle);
        progressText = rootView.findViewById(R.id.txtStatusProgress);
        statusIcon = rootView.findViewById(R.id.imageViewStatus);
        progressBar = rootView.findViewById(R.id.campaign_progress);
        moreIcon = rootView.findViewById(R.id.campaign_more_ic);
        rootView.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
    }

    /**
     * A null or empty URL returns early and leaves whatever image the view already shows,
     * including one from a recycled row.
     */
    public void loadChannelLogo(String url) {
        if (url == null || url.equals("")) {
            return;
        }
        Picasso.with(PagePromotionApplication.getAppContext()).load(url).transform(new CircleTransform()).into(channelLogo);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * For example, value 37 and max 150 show "37/150 Subs" and a truncated progress of 3700 / 150
     * = 24. The done icon appears once value reaches max.
     */
    public void setCampaignProgress(int value, int max) {
        progressText.setText(value + "/" + max + " Subs");
        int progress = value * 100 / max;
        progressBar.setProgress(progress);
        if (value >= max) {
            statusIcon.setImageResource(R.drawable.ic_done);
        } else {
            statusIcon.setImageResource(R.drawable.ic_in_progress);
        }
    }

    @Override
    public void onClick(View v) {
        // The more icon goes to onMoreClick; a tap anywhere else on the row root goes to
        // onItemClick. A listener must be set before the first click.
        if (v.getId() == R.id.campaign_more_ic) {
            actionListener.onMoreClick(v, getAdapterPosition());
        } else {
            actionListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void setActionListener(CampaignActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface CampaignActionListener {
        void onItemClick(View v, int pos);

        void onMoreClick(View v, int pos);
    }
}
