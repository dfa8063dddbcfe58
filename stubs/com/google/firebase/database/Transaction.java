// Stand-in for Firebase Realtime Database's Transaction (not served here).
package com.google.firebase.database;

public class Transaction {
    private Transaction() {
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final Object value;

        private Result(Object value) {
            this.value = value;
        }
    }

    /**
     * Firebase also has Transaction.abort(); this stub offers only success.
     */
    public static Result success(MutableData resultData) {
        return new Result(resultData.value);
    }
}
