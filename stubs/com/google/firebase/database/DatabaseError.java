// Stand-in for Firebase Realtime Database's DatabaseError (not served here).
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    public static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromCode(int code) {
        if (code == PERMISSION_DENIED) return new DatabaseError(code, "Permission denied");
        if (code == USER_CODE_EXCEPTION) {
            return new DatabaseError(code, "User code called from the Firebase Database runloop threw an exception:");
        }
        return new DatabaseError(code, "Unknown error");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
