/*
 * Base class for the Robolectric tests. Before each test it resets the static state of the
 * Firebase, ads and application classes by reflection; after each test it stops any YouTube server
 * a test started. Helpers sign in with a built ID token, read database values synchronously, count
 * lasting listeners, set Remote Config values and drive the main looper. Database and sign-in
 * callbacks run only when the main looper is idled, which is why the helpers idle before they
 * return.
 */
package subscribers.usub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.UnityBanners;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.YouTubeServer;
import subscribers.usub.Util.Config;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Fresh stand-ins for every test, and the helpers the job tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set by startYouTube and stopped after each test.
     */
    protected YouTubeServer youtube;

    @Before
    public void resetStandIns() throws Exception {
        // Resets every listed class's static fields so no instance, listener or flag carries over
        // between tests; PagePromotionApplication is in the list so flags such as adsReady start
        // false again.
        for (Class<?> c : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class, FirebaseDynamicLinks.class,
                MobileAds.class, UnityAds.class, UnityBanners.class, PagePromotionApplication.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Instance fields are skipped, and so are the static fields named appContext,
                // credential and scopes, which keep their values across tests.
                if (!Modifier.isStatic(f.getModifiers()) || f.getName().equals("appContext")
                        || f.getName().equals("credential") || f.getName().equals("scopes")) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                // A final field cannot be reassigned, so a collection or map held in one is
                // emptied in place and any other final value is left alone.
                if (Modifier.isFinal(f.getModifiers())) {
                    if (v instanceof Collection) ((Collection<?>) v).clear();
                    if (v instanceof Map) ((Map<?, ?>) v).clear();
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                } else if (f.getType() == boolean.class) {
                    f.set(null, false);
                }
            }
        }
        // Points the YouTube clients back at the library's default root, undoing a startYouTube
        // from an earlier test.
        Config.youtubeRootUrl = com.google.api.services.youtube.YouTube.DEFAULT_ROOT_URL;
    }

    @After
    public void stopYouTube() {
        if (youtube != null) youtube.stop();
    }

    /** Starts the YouTube stand-in and points the app's clients at it. */
    protected YouTubeServer startYouTube() throws Exception {
        // Port 0 asks for any free port, and rootUrl() gives the address actually used.
        youtube = YouTubeServer.start(0);
        Config.youtubeRootUrl = youtube.rootUrl();
        return youtube;
    }

    /** Signs in through Firebase Auth with a Google ID token for this user, whose account is on the device. */
    protected void signIn(String uid, String name, String email) {
        // Gives each uid its own photo address.
        signIn(uid, name, email, "https://img.example/" + uid + ".png");
    }

    /** As signIn, with this profile photo, or none when null. */
    protected void signIn(String uid, String name, String email, String photo) {
        // The account is added to the device's AccountManager before sign-in, so code that looks
        // for a Google account on the device finds this user.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
        // The token carries the uid, name, email and photo as claims; idle() lets the sign-in task
        // complete before the test goes on.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, name, email, photo), null));
        idle();
    }

    protected static String idToken(String uid, String name, String email) {
        return idToken(uid, name, email, "https://img.example/" + uid + ".png");
    }

    private static String idToken(String uid, String name, String email, String photo) {
        // Built by string concatenation, so the values must not contain quotes or backslashes; a
        // null photo leaves the picture claim out.
        String claims = "{\"sub\":\"" + uid + "\",\"name\":\"" + name + "\",\"email\":\"" + email + "\""
                + (photo == null ? "" : ",\"picture\":\"" + photo + "\"") + "}";
        // Each segment is encoded URL-safe, unwrapped and unpadded, as JWT segments are, giving
        // the header.claims.signature form with a fixed last segment.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.getBytes(), flags) + ".sig";
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The value stored at the path, as DataSnapshot.getValue() gives it. */
    protected static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value back to this method.
        final Object[] out = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener runs on the main looper, so out[0] is filled only by this idle(); a path
        // with no value, or a cancelled read, returns null.
        idle();
        return out[0];
    }

    /** How many lasting value listeners the database holds at the path. */
    protected static int listeners(String path) throws Exception {
        // Reads FirebaseDatabase's private registrations by reflection, so it depends on the field
        // names registrations, query, once and path.
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        int count = 0;
        for (Object r : (Collection<?>) registrations.get(FirebaseDatabase.getInstance())) {
            Field query = r.getClass().getDeclaredField("query");
            Field once = r.getClass().getDeclaredField("once");
            query.setAccessible(true);
            once.setAccessible(true);
            Field at = query.getType().getDeclaredField("path");
            at.setAccessible(true);
            // Registrations marked once are skipped, and the path must equal the registered path
            // text exactly.
            if (!once.getBoolean(r) && path.equals(at.get(query.get(r)))) count++;
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    protected static void setConfig(String key, Object value) throws Exception {
        // Writes straight into the private values map as text, so 1500 is stored as "1500".
        Field f = FirebaseRemoteConfig.class.getDeclaredField("values");
        f.setAccessible(true);
        ((Map<String, String>) f.get(FirebaseRemoteConfig.getInstance())).put(key, String.valueOf(value));
    }

    protected static void idle() {
        // Runs every task that is due on the main looper; delayed tasks wait for later() in the
        // tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks and the local servers answer meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of idle and a 20 ms sleep, about 10 s of real time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            // The real sleep gives background threads and the local servers time to answer; idle()
            // alone runs only main-looper work.
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
