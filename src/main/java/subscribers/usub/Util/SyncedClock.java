package subscribers.usub.Util;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncedClock {

    private static final SyncedClock instance = new SyncedClock();
    private long baseElapsed;
    private Date baseDate;

    public static SyncedClock getInstance() {
        return instance;
    }

    // Advances the stored date by the elapsed time since the last call, or returns the device time if none was set
    public Date now() {
        Date date = baseDate;
        if (date == null) {
            date = Calendar.getInstance(Locale.ENGLISH).getTime();
        } else {
            // A new Date each call, so earlier readings keep their time. If it was set to
            // 12:00:00, a call 3000 ms of elapsed time later gives 12:00:03.
            date = new Date(date.getTime() + (SystemClock.elapsedRealtime() - baseElapsed));
            baseDate = date;
            baseElapsed = SystemClock.elapsedRealtime();
        }
        return date;
    }

    public void setDate(Date date) {
        // Elapsed realtime ignores device clock changes, so only the given date sets wall time.
        baseElapsed = SystemClock.elapsedRealtime();
        baseDate = date;
    }
}
