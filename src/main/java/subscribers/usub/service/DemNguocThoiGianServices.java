/*
 * Reads the required seconds from Remote Config in onCreate, adds a non-focusable text view to the
 * WindowManager at the top end of the screen, and starts a CountDownTimer that rewrites the text
 * every second. On finish it shows the done text and posts stopSelf DONE_SHOWN_MS later. onDestroy
 * cancels the timer and the pending stop and removes the view only if it was added. All setup is
 * in onCreate, so starting the service again while it runs does not restart the count.
 */
package subscribers.usub.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import subscribers.usub.R;

/**
 * Counts down the required watching time in a small view drawn over other apps (the YouTube app
 * while the user watches a campaign video). Shows "Done" at the end and then stops itself.
 */
public class DemNguocThoiGianServices extends Service {
    private static final String TAG = "DemNguocThoiGian";
    /**
     * How long the done text stays on screen before the service stops itself.
     */
    private static final long DONE_SHOWN_MS = 2000;
    private WindowManager windowManager;
    private TextView overlayText;
    /**
     * Set only after addView succeeds, so onDestroy removes only a view the window manager holds.
     */
    private boolean overlayAdded = false;
    private CountDownTimer timer;
    /**
     * Bound to the main looper, so the delayed stop runs on the service's thread and onDestroy can
     * take it back.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The value is in seconds; a missing key gives 0, so the count finishes at once and the
        // service stops after DONE_SHOWN_MS.
        long seconds = FirebaseRemoteConfig.getInstance().getLong("usubnew_watch_video_require_time");
        overlayText = new TextView(this);
        overlayText.setTextColor(Color.WHITE);
        overlayText.setBackgroundColor(0xCC000000);
        overlayText.setPadding(24, 12, 24, 12);
        overlayText.setText(getString(R.string.overlay_time_left, seconds));
        // Android O and later require TYPE_APPLICATION_OVERLAY for this kind of window; earlier
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // WRAP_CONTENT keeps the window to the text's size, and FLAG_NOT_FOCUSABLE leaves key
        // input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            windowManager.addView(overlayText, params);
            overlayAdded = true;
        } catch (Exception e) {
            // Without the overlay permission the count-down still runs, unseen.
            Log.d(TAG, "overlay not added", e);
        }
        // Total length is seconds × 1000 ms, with a tick every 1000 ms.
        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up, so 4,200 ms shows 5 and any positive remainder
                // shows at least 1.
                overlayText.setText(getString(R.string.overlay_time_left, (millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                overlayText.setText(R.string.overlay_done);
                // Stopping is posted instead of done here so the done text stays visible; the
                // runnable is a field so onDestroy can remove it when the service is stopped
                // first.
                handler.postDelayed(stopRunnable, DONE_SHOWN_MS);
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancelling first means no later tick writes to a view that has been removed.
        timer.cancel();
        handler.removeCallbacks(stopRunnable);
        if (overlayAdded) {
            try {
                windowManager.removeView(overlayText);
            } catch (Exception e) {
                Log.d(TAG, "overlay not removed", e);
            }
            // Cleared even when removal threw, so the view is never removed twice.
            overlayAdded = false;
        }
        super.onDestroy();
    }
}
