// Stand-in for Firebase Realtime Database (not served here): value normalizing, bean mapping,
// Firebase key/value ordering and main-thread posting shared by the other database stand-ins.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Data {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    private static final Pattern BAD_KEY = Pattern.compile("[.#$\\[\\]/\\x00-\\x1F\\x7F]");

    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private Data() {
    }

    private static Integer asInt(String s) {
        if (!INT_KEY.matcher(s).matches() || s.equals("-0")) return null;
        long l = Long.parseLong(s);
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? Integer.valueOf((int) l) : null;
    }

    static String checkKey(String key) {
        // Keys longer than 768 bytes pass this check, though Firebase rejects them.
        if (key.isEmpty() || BAD_KEY.matcher(key).find()) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not be empty or contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<String, Object>(KEYS);
    }

    /**
     * Turns a written value into the stored form: nested TreeMaps for objects, Long for whole
     * numbers, Double, String, Boolean; null for null or empty. ServerValue.TIMESTAMP becomes now.
     */
    static Object normalize(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            if (v instanceof Double || v instanceof Float || v instanceof java.math.BigDecimal) {
                double d = ((Number) v).doubleValue();
                boolean whole = d == Math.rint(d) && Math.abs(d) < 9.2e18;
                return whole ? (Object) Long.valueOf((long) d) : (Object) Double.valueOf(d);
            }
            return ((Number) v).longValue();
        }
        if (!(v instanceof Map)) {
            try {
                // A List fails this conversion with DatabaseException, whereas Firebase stores it
                // as a node keyed 0, 1, 2 and so on.
                v = MAPPER.convertValue(v, Map.class);
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Failed to convert " + v.getClass().getName() + " to a database value", e);
            }
        }
        Map<?, ?> map = (Map<?, ?>) v;
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
        TreeMap<String, Object> node = newNode();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object child = normalize(e.getValue(), now);
            if (child != null) node.put(checkKey(String.valueOf(e.getKey())), child);
        }
        return node.isEmpty() ? null : node;
    }

    /** Fresh copy for callers: maps become LinkedHashMaps in the given order, or key order. */
    static Object plain(Object v, List<String> order) {
        // Nodes with integer keys always come back as maps here, whereas Firebase returns such a
        // node as a List when its keys are mostly dense.
        if (!(v instanceof Map)) return v;
        Map<?, ?> map = (Map<?, ?>) v;
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Object key : order != null ? order : map.keySet()) {
            out.put((String) key, plain(map.get(key), null));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> cls) {
        if (v == null) return null;
        Object p = plain(v, null);
        if (cls == Object.class) return (T) p;
        try {
            return MAPPER.convertValue(p, cls);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value of type " + p.getClass().getName() + " to " + cls.getName(), e);
        }
    }

    /** The node at a '/'-separated path below node, or null. */
    static Object get(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String seg : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    /** orderByChild order: missing, booleans, numbers, strings, objects (objects tie). */
    static int compareValues(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0) return r;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
