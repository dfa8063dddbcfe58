// Stand-in for Firebase Remote Config (not served here): nothing is fetched, so every value comes
// from the defaults set with setDefaults(xml resource).
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<String, String>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** 0 when the key is absent or not a whole number. */
    public synchronized long getLong(String key) {
        String value = values.get(key);
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** false when the key is absent; true for "true", "1", "t", "yes", "y", "on" in any case. */
    public synchronized boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && value.trim().toLowerCase().matches("true|1|t|yes|y|on");
    }

    /** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    public void setDefaults(int resourceId) {
        Map<String, String> defaults = new HashMap<String, String>();
        XmlResourceParser parser = null;
        try {
            // No Context is passed in, so the current Application is looked up.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            parser = app.getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults resource " + resourceId, e);
        } finally {
            if (parser != null) parser.close();
        }
        synchronized (this) {
            // Defaults go into the same map the getters read, and there is no fetch or activate
            // step, so they are the final values; in Firebase, fetched and activated values take
            // precedence over them.
            values.putAll(defaults);
        }
    }
}
