/*
 * Gathers the intent extra keys that senders and receivers must share, a few formats and
 * constants, and small helpers for messages and connectivity. init installs the Remote Config
 * defaults at start-up.
 */
package subscribers.usub.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import subscribers.usub.R;

/** Intent extra names, app-wide constants and small UI helpers. */
public class Extras {
    /**
     * Sender and receiver must use this same constant; CampaignListAdapter puts the campaign id
     * under it.
     */
    public static final String campaignIdExtra = "campaign_id";
    public static final String VIDEO_ID = "video_id";
    public static final String IS_NEW_VIDEO = "is_new_video";
    /** Channel ids of the user's running campaigns (a new campaign may not repeat one). */
    public static final String EXTRA_CHANNEL_IDS = "channel_ids";
    /** 0 shows the coin packages, 1 the VIP subscriptions. */
    public static final String EXTRA_PURCHASE_MODE = "purchase_mode";
    /** Pattern of the sale end date shown in BuyCreditActivity. */
    public static final String DATE_FORMAT = "dd/MM/yyyy";
    /**
     * The Play Store licence key (base64 X.509 RSA key) that purchase signatures are checked
     * against. The store's key is not part of this tree, so with this empty key the check refuses
     * every purchase.
     */
    public static final String BILLING_PUBLIC_KEY = "";

    /** Start-up hook, called from the application's onCreate. */
    public static void init() {
        // Until a fetch is activated, Remote Config reads return the values from this resource.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    /** A dialog with an OK button; needs an activity context. */
    public static void showDialog(Context context, String title, String message) {
        // A null button listener makes OK simply close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A toast, so it works with the application context. */
    public static void showMessage(Context context, String title, String message) {
        // Title and message are joined into one line, e.g. "Error: no network".
        Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which counts as no network, and getActiveNetworkInfo
        // is null when no network is active.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
