/*
 * Feeds a RecyclerView with one campaign header row followed by one row per subscriber entry.
 * Callers pass data in through setCampaign and setSubscribers. getItemCount and getItemViewType
 * map position 0 to the header and position n to subscribers[n - 1], and onBindViewHolder fills
 * each row from those two fields. Subscriber rows pass taps through two listener interfaces: a
 * plain tap opens the subscriber's channel through visitChannel, and the more icon opens a popup
 * menu with a visit or report choice. Neither setter notifies the RecyclerView, so the caller must
 * refresh it after changing data.
 */
package subscribers.usub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import subscribers.usub.Util.CircleTransform;
import subscribers.usub.Util.SyncedClock;
import subscribers.usub.model.Campaign;
import subscribers.usub.model.CampaignItem;

public class CampaignDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The date pattern comes from a string resource, so header dates and older subscriber
     * timestamps share one format in the default locale and time zone.
     */
    private SimpleDateFormat dateFormat;
    private Campaign campaign;
    /**
     * May be null, in which case only the header row exists.
     */
    private ArrayList<CampaignItem> subscribers;
    private Activity activity;

    public CampaignDetailAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        dateFormat = new SimpleDateFormat(this.context.getResources().getString(R.string.simple_date_format));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only viewType 0, which getItemViewType returns for position 0, gets the header layout;
        // any other value gets a subscriber row.
        if (viewType == 0) {
            View headerView = inflater.inflate(R.layout.sub_campaign_detail_header, parent, false);
            return new HeaderHolder(headerView);
        } else {
            View subscriberView = inflater.inflate(R.layout.campaign_detail_user_item, parent, false);
            return new SubscriberHolder(subscriberView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // the first row is the campaign header, the rest are subscribers
        if (position == 0) return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            HeaderHolder childHolder = (HeaderHolder) holder;
            // With no campaign set yet, the header keeps whatever its layout or an earlier bind
            // left in it.
            if (campaign != null) {
                // Both times are epoch milliseconds for new Date. A finish time of -1 marks a
                // campaign that has not finished.
                Long createTime = (Long) campaign.getCreTime();
                Long finishTime = (Long) campaign.getFinTime();
                // The logo loads through the application context and passes through
                // CircleTransform before landing in the header's ImageView.
                Picasso
                        .with(PagePromotionApplication.getAppContext())
                        .load(campaign.getChannelImg())
                        .transform(new CircleTransform())
                        .into(childHolder.channelLogo);
                childHolder.channelName.setText(campaign.getChannelName());
                childHolder.channelId.setText(campaign.getChannelId());

                childHolder.createTime.setText(dateFormat.format(new Date(createTime)));
                // Both branches set the label and the finish text, so a recycled header never
                // keeps the other state's values.
                if (finishTime == -1) {
                    childHolder.finishedLabel.setText(context.getString(R.string.in_progress));
                    childHolder.finishTime.setText("");
                } else {
                    childHolder.finishedLabel.setText(context.getString(R.string.finished_label));
                    childHolder.finishTime.setText(dateFormat.format(new Date(finishTime)));
                }
                // progress_subs is filled with the current subscriber count and then the ordered
                // count.
                childHolder.statusText.setText(String
                        .format(context.getString(R.string.progress_subs), campaign.getCurSub(), campaign.getOrder()));
                if (subscribers != null) {
                    // A list of exactly 100 entries selects the limitation title. If the list is
                    // null, the title is left unchanged.
                    if (subscribers.size() == 100) {
                        childHolder.peopleTitle.setText(context.getString(R.string.people_subscriber_limitation));
                    } else {
                        childHolder.peopleTitle.setText(context.getString(R.string.people_subscriber));
                    }
                }
                // Integer percent, truncated. For example, curSub 37 and order 150 give 3700 / 150
                // = 24. Counts above the order give more than 100, which ProgressBar clamps to its
                // max.
                int progress = campaign.getCurSub() * 100 / campaign.getOrder();
                childHolder.progressBar.setProgress(progress);
                if (campaign.getCurSub() >= campaign.getOrder()) {
                    childHolder.statusIcon.setImageResource(R.drawable.ic_done);
                } else {
                    childHolder.statusIcon.setImageResource(R.drawable.ic_in_progress);
                }
            }
        } else {
            final SubscriberHolder childHolder = (SubscriberHolder) holder;
            // Subtract one because adapter position 0 is the header, so position 1 shows
            // subscribers[0].
            CampaignItem campaignItem = subscribers.get(position - 1);
            Long time = (Long) campaignItem.getTime();
            Long currentTime = SyncedClock.getInstance().now().getTime();
            // Whole seconds between the synced clock and the entry time. For example, an entry 330
            // s old takes the minutes branch and shows 330 / 60 = 5. An entry 90000 s old is past
            // 86400 and shows the full date. A time ahead of the clock gives a negative value,
            // which lands in the seconds branch.
            Long secondsAgo = (currentTime - time) / 1000;
            if (secondsAgo < 60) {
                childHolder.timeStamp.setText(String.format(context.getString(R.string.seconds_ago), secondsAgo));
            } else if (secondsAgo < 3600) {
                childHolder.timeStamp.setText(String.format(context.getString(R.string.minutes_ago), secondsAgo / 60));
            } else if (secondsAgo < 86400) {
                childHolder.timeStamp.setText(String.format(context.getString(R.string.hours_ago), secondsAgo / 3600));
            } else {
                childHolder.timeStamp.setText(dateFormat.format(new Date(time)));
            }
            childHolder.userName.setText(campaignItem.getSubName());
            Picasso.with(context).load(campaignItem.getSubPhoto()).transform(new CircleTransform()).into(childHolder.authorIcon);
            // Both listeners are replaced on every bind, so a recycled holder never keeps handlers
            // from a previous row. The pos they receive comes from getAdapterPosition at click
            // time, and the subscriber is looked up at pos - 1 then.
            childHolder.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    Log.d("Robin", "item click");
                    visitChannel(subscribers.get(pos - 1).getChannelId());
                }
            });
            childHolder.setMoreClickListener(new MoreClickListener() {
                @Override
                public void onMoreClick(View v, final int pos) {
                    Log.d("Robin", "more item click");
                    // The popup is anchored to the tapped more icon and uses the activity as its
                    // context.
                    PopupMenu popupMenu = new PopupMenu(activity, v);
                    popupMenu.getMenuInflater().inflate(R.menu.sub_lop_popup_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // These are two separate checks on the chosen item id. Visiting reuses
                            // visitChannel; reporting opens a themed confirmation dialog.
                            if (item.getItemId() == R.id.popup_menu_visit_channel) {
                                visitChannel(subscribers.get(pos - 1).getChannelId());
                            }
                            if (item.getItemId() == R.id.popup_menu_report_user) {
                                new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.myDialog))
                                        .setTitle(context.getResources().getString(R.string.report_user))
                                        .setMessage(context.getResources().getString(R.string.report_user_message))
                                        .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton(context.getResources().getString(R.string.report), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                // Confirming the report only shows a thank-you toast
                                                // and then dismisses the dialog.
                                                Toast.makeText(context, context.getString(R.string.thank_for_report), Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                            // Returning true for every item marks the menu click as consumed.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * A null or empty id does nothing. Otherwise the channel URL is first sent to the YouTube app
     * package. If no activity handles that, the ActivityNotFoundException triggers a second
     * attempt without a package, so any handler for the URL can open it. FLAG_ACTIVITY_NEW_TASK is
     * set because context may not be an Activity. An AndroidRuntimeException from startActivity is
     * only printed.
     */
    private void visitChannel(final String channelId) {
        Log.d("Robin", "visit channel: " + channelId);
        if (channelId == null || channelId.equals("")) {
            return;
        }
        final String url = "https://www.youtube.com/channel/" + channelId;
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (AndroidRuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the header's views once per holder so that binding does not search the layout
     * again.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        private ImageView channelLogo;
        private TextView channelName;
        private TextView channelId;
        private TextView createTime;
        private TextView finishedLabel;
        private TextView finishTime;
        private TextView peopleTitle;
        private TextView statusText;
        private ProgressBar progressBar;
        private ImageView statusIcon;


        public HeaderHolder(View view) {
            super(view);
            channelName = view.findViewById(R.id.txt_channel_name);
            channelId = view.findViewById(R.id.txt_channel_id);
            channelLogo = view.findViewById(R.id.channel_logo);
            createTime = view.findViewById(R.id.create_timestamp);
            finishedLabel = view.findViewById(R.id.finished_time_textView);
            finishTime = view.findViewById(R.id.finish_timestamp);
            peopleTitle = view.findViewById(R.id.txt_people_viewed_title);
            statusText = view.findViewById(R.id.txtStatusProgress);
            progressBar = view.findViewById(R.id.campaign_progress);
            statusIcon = view.findViewById(R.id.imageViewStatus);
        }
    }

    /**
     * The name, timestamp, avatar and more icon all share this holder's onClick. The more icon
     * goes to moreClickListener and the other three go to itemClickListener, and both listeners
     * are set during each bind before any click can arrive.
     */
    public class SubscriberHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView userName;
        private TextView timeStamp;
        private ImageView authorIcon;
        private ImageView moreIcon;
        private ItemClickListener itemClickListener;
        private MoreClickListener moreClickListener;

        public SubscriberHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.txtUserName);
            timeStamp = view.findViewById(R.id.txtUserTimeStamp);
            authorIcon = view.findViewById(R.id.author_icon);
            moreIcon = view.findViewById(R.id.sub_log_more_ic);
            moreIcon.setOnClickListener(this);
            userName.setOnClickListener(this);
            timeStamp.setOnClickListener(this);
            authorIcon.setOnClickListener(this);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setMoreClickListener(MoreClickListener moreClickListener) {
            this.moreClickListener = moreClickListener;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.sub_log_more_ic) {
                moreClickListener.onMoreClick(view, getAdapterPosition());
            } else {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }


    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    public interface MoreClickListener {
        void onMoreClick(View v, int pos);
    }

    /**
     * Always at least 1, so the header row exists even before subscribers are set.
     */
    @Override
    public int getItemCount() {
        if (subscribers == null) return 1;
        return subscribers.size() + 1;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setSubscribers(ArrayList<CampaignItem> subscribers) {
        this.subscribers = subscribers;
    }
}
