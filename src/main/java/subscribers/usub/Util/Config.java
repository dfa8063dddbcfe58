/*
 * Static settings read across the app: a date pattern, a debug switch and the root URL for the
 * YouTube client.
 */
package subscribers.usub.Util;

import com.google.api.services.youtube.YouTube;

public class Config {
    /** Pattern of SubscriberStats.today. */
    public static String datePattern = "yyyy-MM-dd";
    /** Shows campaign details in the subscribe screen. */
    public static boolean debugMode = false;
    /** Root URL every YouTube client is built with; a run may point it at a local stand-in server. */
    public static String youtubeRootUrl = YouTube.DEFAULT_ROOT_URL;
}
