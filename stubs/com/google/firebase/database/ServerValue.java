// Stand-in for Firebase Realtime Database's ServerValue (not served here): TIMESTAMP becomes the
// local clock's time when the value holding it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
