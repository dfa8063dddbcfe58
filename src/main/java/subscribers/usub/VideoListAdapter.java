/*
 * Adapts a list of RecentVideo entries to an AdapterView, with each row showing only that video's
 * YouTube thumbnail. Row views are reused through convertView, and each row carries a VideoHolder
 * tag so its ImageView is looked up once. setVideos swaps the list without calling
 * notifyDataSetChanged.
 */
package subscribers.usub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import subscribers.usub.model.RecentVideo;

public class VideoListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<RecentVideo> videos;

    public VideoListAdapter(Context context, ArrayList<RecentVideo> videos) {
        this.context = context;
        this.videos = videos;
    }

    public void setVideos(ArrayList<RecentVideo> videos) {
        this.videos = videos;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested.
        if (videos == null) return 0;
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    /**
     * Returns null for a null list or a position past the end, instead of throwing.
     */
    public RecentVideo getVideo(int pos) {
        if (videos == null) return null;
        if (pos < videos.size()) return videos.get(pos);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private class VideoHolder {
        private final ImageView thumbnail;

        public VideoHolder(ImageView imageView) {
            this.thumbnail = imageView;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Inflates and tags a new row only when there is no view to reuse; a reused row already
        // carries its VideoHolder.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.video_list_item, null);
            ImageView imageView = rowView.findViewById(R.id.video_item);
            rowView.setTag(new VideoHolder(imageView));
        }
        VideoHolder holder = (VideoHolder) rowView.getTag();
        // The thumbnail URL is built from the video id on img.youtube.com and loaded by Picasso
        // into the holder's ImageView.
        String thumbnailUrl = "https://img.youtube.com/vi/" + videos.get(position).getVideoId() + "/0.jpg";
        Picasso
                .with(context)
                .load(thumbnailUrl)
                .into(holder.thumbnail);
        return rowView;
    }
}
