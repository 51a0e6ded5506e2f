/*
 * Stand-in for Firebase Realtime Database: an in-memory working replacement. One JSON-like tree per
 * process (maps of String keys to maps, String, Long, Double or Boolean; maps are never changed once
 * made, a write copies the maps along its path). Listeners are told when added and after every
 * write under or above their location that changes what they see; all callbacks are posted to the
 * Android main thread. reset() empties the tree and drops all listeners (for tests).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;

    /** Firebase key order: keys that are 32-bit integers first, by value; then the others as text. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(join("", path));
    }

    public static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
        }
    }

    // ---- tree ----

    static Integer index(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? (int) v : null;
    }

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static String join(String base, String more) {
        return String.join("/", segments(base + "/" + more));
    }

    static Object get(Object node, String[] segs) {
        for (String s : segs) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object child = put(m.get(segs[i]), segs, i + 1, value);
        if (child == null) m.remove(segs[i]);
        else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }

    static void write(String path, Object tree, Runnable done) {
        synchronized (LOCK) {
            root = put(root, segments(path), 0, tree);
            for (Registration r : new ArrayList<>(registrations))
                if (related(r.query.path, path)) r.update(false);
            if (done != null) post(done);
        }
    }

    static void transaction(DatabaseReference ref, Transaction.Handler handler) {
        synchronized (LOCK) {
            Transaction.Result result = handler.doTransaction(new MutableData(get(root, segments(ref.path))));
            boolean committed = result != null && result.success;
            if (committed) write(ref.path, result.data.node, null);
            DataSnapshot now = new DataSnapshot(ref.getKey(), get(root, segments(ref.path)));
            post(() -> handler.onComplete(null, committed, now));
        }
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    // ---- queries and listeners ----

    /** What a query sees: the node itself, or for ordered/limited queries an ordered map of children. */
    @SuppressWarnings("unchecked")
    private static Object view(Query q) {
        Object node = get(root, segments(q.path));
        if (q.orderBy == null && q.end == null && q.limit == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> items = new ArrayList<>(((Map<String, Object>) node).entrySet());
        String[] by = q.orderBy == null ? null : segments(q.orderBy);
        items.sort((x, y) -> {
            int c = by == null ? 0 : compareValues(get(x.getValue(), by), get(y.getValue(), by));
            return c != 0 ? c : KEYS.compare(x.getKey(), y.getKey());
        });
        if (q.end != null && by != null) items.removeIf(e -> compareValues(get(e.getValue(), by), q.end) > 0);
        if (q.limit > 0 && items.size() > q.limit) items = items.subList(items.size() - q.limit, items.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : items) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    static void register(Query q, ValueEventListener value, ChildEventListener child) {
        synchronized (LOCK) {
            Registration r = new Registration(q, value, child);
            registrations.add(r);
            r.update(true);
        }
    }

    static void unregister(Query q, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if ((r.value == listener || r.child == listener) && r.query.sameSpec(q)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        /** Works out what changed since the last call and posts the callbacks. */
        @SuppressWarnings("unchecked")
        void update(boolean first) {
            Object now = view(query), before = first ? null : last;
            last = now;
            if (value != null) {
                if (first || !Objects.equals(before, now)) {
                    DataSnapshot s = new DataSnapshot(query.key(), now);
                    deliver(() -> value.onDataChange(s));
                }
                return;
            }
            Map<String, Object> b = before instanceof Map ? (Map<String, Object>) before : new LinkedHashMap<>();
            Map<String, Object> n = now instanceof Map ? (Map<String, Object>) now : new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : b.entrySet())
                if (!n.containsKey(e.getKey())) {
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    deliver(() -> child.onChildRemoved(s));
                }
            for (int pass = 0; pass < 2; pass++) {
                String prev = null;
                for (Map.Entry<String, Object> e : n.entrySet()) {
                    boolean had = b.containsKey(e.getKey());
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    String p = prev;
                    if (pass == 0 && !had) deliver(() -> child.onChildAdded(s, p));
                    if (pass == 1 && had && !Objects.equals(b.get(e.getKey()), e.getValue()))
                        deliver(() -> child.onChildChanged(s, p));
                    prev = e.getKey();
                }
            }
        }

        private void deliver(Runnable r) {
            post(() -> { if (active) r.run(); });
        }
    }
}
