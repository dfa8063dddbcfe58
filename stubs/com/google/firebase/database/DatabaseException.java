// Stand-in for Firebase Realtime Database's DatabaseException (not served here): thrown for bad
// keys and values that cannot be converted.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
