/*
 * Data object for one subscription log entry, mapped to and from the database by its bean
 * properties, so the empty constructor and setters are needed when entries are read back. The
 * detail screen lists these entries newest first by time and shows each one's age.
 */
package subscribers.usub.model;

/** One subscription logged under logSub/&lt;campaignKey&gt;: who subscribed, from which channel, when. */
public class CampaignItem {
    private String subId;
    private String subName;
    private String subPhoto;
    /**
     * Repeats the key of the campaign the entry is logged under.
     */
    private String campaignKey;
    /**
     * The subscriber's own channel; the detail screen opens that channel's page when the name is
     * tapped.
     */
    private String channelId;
    /**
     * Client-written times are epoch milliseconds; the detail screen turns the age into text such
     * as "30 seconds ago" or "2 hours ago", or a date once it is a day or more.
     */
    private Object time;

    public CampaignItem() {
    }

    public CampaignItem(String subId, String subName, String subPhoto, String campaignKey,
                        String channelId, Object time) {
        this.subId = subId;
        this.subName = subName;
        this.subPhoto = subPhoto;
        this.campaignKey = campaignKey;
        this.channelId = channelId;
        this.time = time;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getSubPhoto() {
        return subPhoto;
    }

    public void setSubPhoto(String subPhoto) {
        this.subPhoto = subPhoto;
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public void setCampaignKey(String campaignKey) {
        this.campaignKey = campaignKey;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** A Long once stored (ServerValue.TIMESTAMP while being written). */
    public Object getTime() {
        return time;
    }

    public void setTime(Object time) {
        this.time = time;
    }
}
