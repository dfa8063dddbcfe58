// Stand-in for Firebase Realtime Database (not served here): one in-memory JSON tree per process,
// with value listeners called on the main thread after each change they can see.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    final Object lock = new Object();
    // Nodes are never changed once stored (writes copy the maps along the path), so snapshots can
    // share them.
    private Object root;
    private final List<Registration> registrations = new ArrayList<Registration>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    Object get(String path) {
        synchronized (lock) {
            return Data.get(root, path);
        }
    }

    /** Applies normalized values at their paths in one step, then posts listeners and done. */
    void write(Map<String, Object> writes, Runnable done) {
        synchronized (lock) {
            for (Map.Entry<String, Object> e : writes.entrySet()) {
                String path = e.getKey();
                root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, e.getValue());
            }
            for (Registration r : registrations) {
                if (r.once) continue;
                DataSnapshot snapshot = r.query.snapshot();
                if (r.last == null ? snapshot.value != null : !r.last.equals(snapshot.value)) {
                    r.last = snapshot.value;
                    deliver(r, snapshot);
                }
            }
            if (done != null) Data.post(done);
        }
    }

    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> copy = Data.newNode();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> old = (Map<String, Object>) node;
            copy.putAll(old);
        }
        Object child = put(copy.get(segs[i]), segs, i + 1, value);
        if (child == null) {
            copy.remove(segs[i]);
        } else {
            copy.put(segs[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    void addListener(Query query, ValueEventListener listener, boolean once) {
        synchronized (lock) {
            Registration r = new Registration(query, listener, once);
            DataSnapshot snapshot = query.snapshot();
            r.last = snapshot.value;
            registrations.add(r);
            deliver(r, snapshot);
        }
    }

    void removeListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                // Only the listener and path are matched, so orderByChild and limit settings are
                // ignored and the listener is removed from every query at that path. Firebase
                // matches the query itself.
                if (r.listener == listener && r.query.path.equals(query.path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private void deliver(final Registration r, final DataSnapshot snapshot) {
        Data.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Removed listeners get nothing more, even what was already on its way.
                    if (!r.active) return;
                    if (r.once) {
                        r.active = false;
                        registrations.remove(r);
                    }
                }
                r.listener.onDataChange(snapshot);
            }
        });
    }

    /** 8 characters of time, then 12 random ones, bumped by one within the same millisecond. */
    String nextPushId() {
        synchronized (lock) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            char[] id = new char[20];
            for (int i = 7; i >= 0; i--) {
                id[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            } else {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            }
            for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            return new String(id);
        }
    }
}
