/*
 * Counts the subscriptions made on one day, with the day held as text in Config.datePattern.
 */
package subscribers.usub.model;

import java.text.SimpleDateFormat;

import subscribers.usub.Util.Config;
import subscribers.usub.Util.SyncedClock;

/** How many channels the user subscribed to on the day `today` (formatted with Config.datePattern). */
public class SubscriberStats {
    private String today;
    private long count;

    /** Today with no subscription yet; stored values, when read back, replace both through the setters. */
    public SubscriberStats() {
        // Uses SyncedClock, not the device clock, so the starting day follows the clock the app
        // syncs and tests set; the day boundary is that of the default time zone.
        today = new SimpleDateFormat(Config.datePattern).format(SyncedClock.getInstance().now());
        count = 0L;
    }

    public String getToday() {
        return today;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
