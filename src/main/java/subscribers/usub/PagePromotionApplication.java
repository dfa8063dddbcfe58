/*
 * Process-wide setup that runs before any screen. It captures the application context for static
 * access, restores the saved account name and initializes Extras. It also builds a Google OAuth2
 * credential for the YouTube scope with exponential backoff. The public static fields hold shared
 * state and carry these values only after onCreate has run.
 */
package subscribers.usub;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.Prefs;

public class PagePromotionApplication extends android.support.multidex.MultiDexApplication {
    public static Uri uri;
    static Context appContext;
    public static GoogleAccountCredential credential;
    private static final String[] scopes = {"https://www.googleapis.com/auth/youtube"};
    public static String accountName = "";
    public static boolean adsReady = false;
    public static boolean tutorialShown = false;

    public static Context getAppContext() {
        return appContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Rowan","PagePromotionApplication onCreate");
        appContext = getApplicationContext();
        // Falls back to an empty string when no account name has been saved.
        accountName = Prefs.getString(Prefs.accountNameKey, "");
        Extras.init();
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(scopes))
                .setBackOff(new ExponentialBackOff());

    }
}
