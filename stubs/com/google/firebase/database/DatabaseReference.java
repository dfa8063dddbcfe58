// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path in the
// in-memory tree; writes apply at once and their callbacks are posted to the main thread.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, 0, 0);
    }

    /** Appends a '/'-separated child path to base, checking every key. */
    static String join(String base, String childPath) {
        if (childPath == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        StringBuilder sb = new StringBuilder(base);
        for (String seg : childPath.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(Data.checkKey(seg));
        }
        return sb.toString();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, join(path, pathString));
    }

    /** A child with a new 20-character key that sorts after every earlier push key. */
    public DatabaseReference push() {
        return child(db.nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<String, Object> writes = new LinkedHashMap<String, Object>();
        writes.put(path, Data.normalize(value, System.currentTimeMillis()));
        db.write(writes, completion(listener));
    }

    /** Writes only the given children (keys may be paths); everything else stays. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        long now = System.currentTimeMillis();
        Map<String, Object> writes = new LinkedHashMap<String, Object>();
        // Overlapping paths such as a and a/b are applied here in map order, the later one
        // winning, whereas Firebase rejects such an update with DatabaseException.
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(join(path, e.getKey()), Data.normalize(e.getValue(), now));
        }
        db.write(writes, completion(listener));
    }

    public void removeValue() {
        setValue(null);
    }

    /**
     * Runs the handler at once against the current value, under the database lock, so no other
     * write can come between read and write. A handler that throws aborts with an error.
     */
    public void runTransaction(final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot result = null;
        synchronized (db.lock) {
            try {
                // Firebase runs doTransaction on a background thread and may call it more than
                // once, first with a cached or null value. This stub calls it exactly once, on the
                // calling thread.
                Transaction.Result r = handler.doTransaction(new MutableData(db.get(path)));
                if (r != null) {
                    Map<String, Object> writes = new LinkedHashMap<String, Object>();
                    writes.put(path, r.value);
                    db.write(writes, null);
                    committed = true;
                }
                result = new DataSnapshot(this, db.get(path), null);
            } catch (RuntimeException e) {
                error = new DatabaseError(DatabaseError.USER_CODE_EXCEPTION,
                        "User code called from the Firebase Database runloop threw an exception:\n" + e);
            }
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot finalResult = result;
        Data.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalCommitted, finalResult);
            }
        });
    }

    private Runnable completion(final CompletionListener listener) {
        if (listener == null) return null;
        return new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        };
    }
}
