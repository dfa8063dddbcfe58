// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): an immutable view of
// one node, with a query's child order when it came from a query.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    final Object value;
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object value, List<String> order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return Data.plain(value, order);
    }

    public <T> T getValue(Class<T> valueType) {
        return Data.convert(value, valueType);
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (Object key : order != null ? order : map.keySet()) {
                children.add(new DataSnapshot(ref.child((String) key), map.get(key), null));
            }
        }
        return children;
    }
}
