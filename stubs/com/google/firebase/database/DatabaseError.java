// Stand-in for Firebase Realtime Database's DatabaseError (not served here).
package com.google.firebase.database;

/**
 * Lacks the library class's getCode, getDetails and toException.
 */
public class DatabaseError {
    public static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
