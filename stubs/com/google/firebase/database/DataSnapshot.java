/* Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the data at a location or query. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node; // null, String, Long, Double, Boolean or a Map (never changed once made)

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Mapper.toPlain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        String[] segs = FirebaseDatabase.segments(path);
        return new DataSnapshot(segs[segs.length - 1], FirebaseDatabase.get(node, segs));
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                list.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return list;
    }
}
