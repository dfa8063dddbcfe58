// Stand-in for Firebase Realtime Database's MutableData (not served here): the value a
// transaction handler reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Data.plain(value, null);
    }

    public <T> T getValue(Class<T> valueType) {
        return Data.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Data.normalize(value, System.currentTimeMillis());
    }
}
