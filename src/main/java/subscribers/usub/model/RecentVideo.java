/*
 * Data object for one previously chosen video. It is mapped to and from the database by its bean
 * properties and is passed between screens as a Serializable intent extra, as the creation screen
 * receives it.
 */
package subscribers.usub.model;

import java.io.Serializable;

/**
 * A video the user picked before, stored under recentVideo/&lt;videoId&gt;. Passed as an intent
 * extra only after being read back, when time holds a Long.
 */
public class RecentVideo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable regardless of a class hash
     * computed at run time.
     */
    private static final long serialVersionUID = 1L;

    private String videoId;
    private String channelId;
    private String channelName;
    private String channelImg;
    /**
     * The picker orders videos by this value, newest first: with times 0 to 9 spread over v0 to
     * v9, v3 holds 9 and comes first.
     */
    private Object time;

    public RecentVideo() {
    }

    public RecentVideo(String videoId, String channelId, String channelName, String channelImg,
                       Object time) {
        // Stores the values as given; no field is checked or defaulted.
        this.videoId = videoId;
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelImg = channelImg;
        this.time = time;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelImg() {
        return channelImg;
    }

    public void setChannelImg(String channelImg) {
        this.channelImg = channelImg;
    }

    public Object getTime() {
        return time;
    }

    public void setTime(Object time) {
        this.time = time;
    }
}
