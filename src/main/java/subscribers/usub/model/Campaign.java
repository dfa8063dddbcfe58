/*
 * Data object for one campaign record, written and read back through Firebase's bean mapping,
 * which needs the empty constructor and a getter and setter per property. The campaigns tab and
 * the detail screen read curSub, order, ip and the times from it. Nothing in the class ties its
 * fields together: callers keep curSub, order and ip consistent.
 */
package subscribers.usub.model;

/**
 * A subscription campaign as stored under campaigns/&lt;key&gt;. The times hold a Long once stored,
 * or ServerValue.TIMESTAMP (a Map) while a write is on its way.
 */
public class Campaign {
    /**
     * uid of the user who created the campaign.
     */
    private String ownId;
    private String channelId;
    private String channelName;
    private String channelImg;
    private String videoId;
    /**
     * Not set by the constructor; callers set it to the database key of the record before storing,
     * so a record read back can name its own node.
     */
    private String key;
    /**
     * Target number of subscribers; the list shows curSub against it, so 3 of 10 is "3/10 Subs"
     * with a progress of 30.
     */
    private int order;
    private int curSub;
    private Object creTime;
    private Object lasTime;
    private Object finTime;
    /**
     * Not updated here when curSub changes; the tests store it as curSub < order, so 10 of 10 is
     * stored as not running.
     */
    private boolean ip;

    public Campaign() {
    }

    /** A new campaign is running, has no subscriber yet and finTime -1 (not finished). */
    public Campaign(String ownId, String channelId, String channelName, String channelImg,
                    String videoId, int order, Object creTime, Object lasTime, long finTime) {
        this.ownId = ownId;
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelImg = channelImg;
        this.videoId = videoId;
        this.order = order;
        // A new campaign always starts with zero subscribers, whatever the caller passes
        // elsewhere.
        this.curSub = 0;
        this.creTime = creTime;
        this.lasTime = lasTime;
        // The long parameter is boxed to a Long, so a new campaign's finTime is always a Long
        // while creTime and lasTime may still be a Map.
        this.finTime = finTime;
        this.ip = true;
    }

    public String getOwnId() {
        return ownId;
    }

    public void setOwnId(String ownId) {
        this.ownId = ownId;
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

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getCurSub() {
        return curSub;
    }

    public void setCurSub(int curSub) {
        this.curSub = curSub;
    }

    public Object getCreTime() {
        return creTime;
    }

    public void setCreTime(Object creTime) {
        this.creTime = creTime;
    }

    public Object getLasTime() {
        return lasTime;
    }

    public void setLasTime(Object lasTime) {
        this.lasTime = lasTime;
    }

    public Object getFinTime() {
        return finTime;
    }

    public void setFinTime(Object finTime) {
        this.finTime = finTime;
    }

    /** True while the campaign is running. */
    public boolean isIp() {
        return ip;
    }

    public void setIp(boolean ip) {
        this.ip = ip;
    }
}
