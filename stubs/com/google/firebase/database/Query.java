// Stand-in for Firebase Realtime Database's Query (not served here): orderByChild / limitToFirst /
// limitToLast over the in-memory tree, and value listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only orderByChild, limitToFirst and limitToLast filter results here; the library's orderByKey,
 * orderByValue, startAt, endAt, equalTo and child listeners are absent.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderBy;
    private final int limitFirst;
    private final int limitLast;

    Query(FirebaseDatabase db, String path, String orderBy, int limitFirst, int limitLast) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.limitFirst = limitFirst;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String path) {
        if (path == null || orderBy != null) throw new IllegalArgumentException("Invalid orderByChild: " + path);
        return new Query(db, this.path, DatabaseReference.join("", path), limitFirst, limitLast);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0 || limitFirst > 0 || limitLast > 0) throw new IllegalArgumentException("Invalid limitToFirst: " + limit);
        return new Query(db, path, orderBy, limit, 0);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0 || limitFirst > 0 || limitLast > 0) throw new IllegalArgumentException("Invalid limitToLast: " + limit);
        return new Query(db, path, orderBy, 0, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    /** The query's current result; the caller holds db.lock. */
    DataSnapshot snapshot() {
        Object value = db.get(path);
        if ((orderBy == null && limitFirst == 0 && limitLast == 0) || !(value instanceof Map)) {
            return new DataSnapshot(getRef(), value, null);
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> all = (Map<String, Object>) value;
        // Keys start in key order and the sort is stable, so equal values stay ordered by key.
        List<String> keys = new ArrayList<String>(all.keySet());
        if (orderBy != null) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Data.compareValues(Data.get(all.get(a), orderBy), Data.get(all.get(b), orderBy));
                }
            });
        }
        if (limitFirst > 0 && keys.size() > limitFirst) keys = keys.subList(0, limitFirst);
        if (limitLast > 0 && keys.size() > limitLast) keys = keys.subList(keys.size() - limitLast, keys.size());
        TreeMap<String, Object> picked = Data.newNode();
        for (String key : keys) picked.put(key, all.get(key));
        return new DataSnapshot(getRef(), picked.isEmpty() ? null : picked, new ArrayList<String>(keys));
    }
}
