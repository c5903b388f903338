/*
 * Part of the Firestore stand-in: the in-memory database behind i (FirebaseFirestore). Documents
 * are kept by path (in id order, as Firestore lists them); writes are applied all at once or not
 * at all (an update of a missing document fails with NOT_FOUND); snapshot listeners get the
 * current state on the main thread when they register and again after each write that changes
 * what they watch. As the client syncs with its server, a listener's registration also fetches the
 * documents the server side holds (the replacement server's firestore.example/v1/documents: the
 * voyages' group walls and travellers) in the background and adds those the store lacks.
 */
package com.google.firebase.firestore;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.velbevik.net.BackendRedirect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

final class MemoryStore {

    /** One document write: a whole-document set, or an update of (dotted) fields. */
    static final class Write {
        final String path;
        final Map<String, Object> data;
        final boolean update;

        private Write(String path, Map<String, Object> data, boolean update) {
            this.path = path;
            this.data = data;
            this.update = update;
        }

        static Write set(String path, Map<String, Object> data) {
            return new Write(path, data, false);
        }

        static Write update(String path, Map<String, ?> fields) {
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : fields.entrySet()) {
                data.put(entry.getKey(), ObjectMapper.toStored(entry.getValue()));
            }
            return new Write(path, data, true);
        }
    }

    private final i firestore;
    /** Stored documents by path; a stored map is replaced, never changed in place. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private Handler mainHandler;

    MemoryStore(i firestore) {
        this.firestore = firestore;
    }

    static String normalize(String path) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty() || p.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        }
        return p;
    }

    private static String parentOf(String documentPath) {
        int slash = documentPath.lastIndexOf('/');
        return slash < 0 ? "" : documentPath.substring(0, slash);
    }

    Task<Void> commitTask(List<Write> writes) {
        try {
            commit(writes);
            // The task is already complete on return, while Firestore completes a write's task
            // only once the backend accepts the write and leaves it pending while offline.
            return Tasks.forResult(null);
        } catch (j e) {
            return Tasks.forException(e);
        }
    }

    void commit(List<Write> writes) throws j {
        List<Watch> affected = new ArrayList<>();
        synchronized (this) {
            Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
            for (Write write : writes) {
                Map<String, Object> current = staged.containsKey(write.path) ? staged.get(write.path) : documents.get(write.path);
                if (write.update) {
                    if (current == null) {
                        throw new j("NOT_FOUND: No document to update: " + write.path);
                    }
                    Map<String, Object> next = ObjectMapper.copyMap(current);
                    for (Map.Entry<String, Object> entry : write.data.entrySet()) {
                        ObjectMapper.setPath(next, entry.getKey(), ObjectMapper.copy(entry.getValue()));
                    }
                    staged.put(write.path, next);
                } else {
                    staged.put(write.path, ObjectMapper.copyMap(write.data));
                }
            }
            documents.putAll(staged);
            for (Watch watch : watches) {
                for (String path : staged.keySet()) {
                    if (watch.matches(path)) {
                        affected.add(watch);
                        break;
                    }
                }
            }
        }
        for (Watch watch : affected) {
            deliver(watch);
        }
    }

    synchronized d_2 readDocument(c_2 reference) {
        return new d_2(reference, documents.get(reference.path));
    }

    synchronized List<d_2> runQuery(final q query) {
        List<d_2> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            if (!parentOf(entry.getKey()).equals(query.collectionPath)) {
                continue;
            }
            Map<String, Object> data = entry.getValue();
            boolean keep = true;
            for (int k = 0; k < query.filterFields.size() && keep; k++) {
                Object value = ObjectMapper.getPath(data, query.filterFields.get(k));
                Object wanted = query.filterValues.get(k);
                keep = value != null && rank(value) == rank(wanted) && compare(value, wanted) == 0;
            }
            // As in Firestore, ordering by a field leaves out the documents without it.
            if (keep && query.orderField != null && ObjectMapper.getPath(data, query.orderField) == null) {
                keep = false;
            }
            if (keep) {
                result.add(new d_2(new c_2(firestore, entry.getKey()), data));
            }
        }
        if (query.orderField != null) {
            Collections.sort(result, new Comparator<d_2>() {
                @Override
                public int compare(d_2 left, d_2 right) {
                    int order = MemoryStore.compare(left.a(query.orderField), right.a(query.orderField));
                    // Ties keep the ascending path order from the map even when sorting
                    // descending, whereas Firestore breaks ties by document id in the direction of
                    // the last ordering.
                    return query.descending ? -order : order;
                }
            });
        }
        return result;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Date) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        if (value instanceof c_2) {
            return 5;
        }
        if (value instanceof List) {
            return 6;
        }
        return 7;
    }

    static int compare(Object left, Object right) {
        int leftRank = rank(left);
        int rightRank = rank(right);
        if (leftRank != rightRank) {
            return leftRank < rightRank ? -1 : 1;
        }
        switch (leftRank) {
            case 0:
                return 0;
            case 1:
                return ((Boolean) left).compareTo((Boolean) right);
            case 2:
                if (left instanceof Long && right instanceof Long) {
                    return ((Long) left).compareTo((Long) right);
                }
                // Double.compare puts NaN above every number (NaN sorts after 5.0), while
                // Firestore orders NaN before all other numbers. A Long against a Double also goes
                // through doubleValue, so 9007199254740993L and 9007199254740992.0 compare equal
                // here, while Firestore compares such mixed numbers exactly.
                return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
            case 3:
                return ((Date) left).compareTo((Date) right);
            case 4:
                return ((String) left).compareTo((String) right);
            default:
                // Lists and maps fall here and are ordered by their toString text, whereas
                // Firestore compares arrays element by element and maps key by key.
                return left.equals(right) ? 0 : left.toString().compareTo(right.toString());
        }
    }

    n watchDocument(c_2 reference, e_2<d_2> listener) {
        return addWatch(new Watch(reference, null, listener));
    }

    n watchQuery(q query, e_2<r> listener) {
        return addWatch(new Watch(null, query, listener));
    }

    private n addWatch(Watch watch) {
        synchronized (this) {
            watches.add(watch);
        }
        deliver(watch);
        pull();
        return watch;
    }

    /** Adds the server's documents the store lacks (what was written here is kept); offline, nothing. */
    private void pull() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            BackendRedirect.rewrite("https://firestore.example/v1/documents")).openConnection();
                    JSONObject held;
                    try {
                        held = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                                .getJSONObject("documents");
                    } finally {
                        connection.disconnect();
                    }
                    List<Write> writes = new ArrayList<>();
                    synchronized (MemoryStore.this) {
                        for (Iterator<String> paths = held.keys(); paths.hasNext(); ) {
                            String path = paths.next();
                            // A server copy of a path already held is dropped, so later server
                            // changes to it never arrive, whereas Firestore listeners also receive
                            // remote updates to documents they hold.
                            if (!documents.containsKey(path)) {
                                writes.add(Write.set(path, ObjectMapper.toMap(fromJson(held.get(path)))));
                            }
                        }
                    }
                    if (!writes.isEmpty()) {
                        commit(writes);
                    }
                } catch (Exception e) {
                    // no server: the store keeps what it has
                }
            }
        });
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private void deliver(final Watch watch) {
        Handler handler;
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            handler = mainHandler;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object snapshot = watch.nextSnapshot();
                if (snapshot != null) {
                    @SuppressWarnings("unchecked")
                    e_2<Object> listener = (e_2<Object>) watch.listener;
                    listener.a(snapshot, null);
                }
            }
        });
    }

    /** A snapshot listener on one document or one query; n.a() removes it. */
    private final class Watch implements n {
        final c_2 document;
        final q query;
        final e_2<?> listener;
        boolean active = true;
        boolean delivered;
        Object lastState;
        Set<String> knownIds = new HashSet<>();

        Watch(c_2 document, q query, e_2<?> listener) {
            if (listener == null) {
                throw new NullPointerException("Provided EventListener must not be null.");
            }
            this.document = document;
            this.query = query;
            this.listener = listener;
        }

        boolean matches(String documentPath) {
            return document != null ? document.path.equals(documentPath) : parentOf(documentPath).equals(query.collectionPath);
        }

        /** The snapshot to hand on, or null when removed or nothing changed since the last one. */
        Object nextSnapshot() {
            synchronized (MemoryStore.this) {
                if (!active) {
                    return null;
                }
                if (document != null) {
                    Map<String, Object> data = documents.get(document.path);
                    if (delivered && (data == null ? lastState == null : data.equals(lastState))) {
                        return null;
                    }
                    delivered = true;
                    lastState = data;
                    return new d_2(document, data);
                }
                List<d_2> docs = runQuery(query);
                List<Object> state = new ArrayList<>();
                List<d_2> added = new ArrayList<>();
                Set<String> ids = new HashSet<>();
                for (d_2 doc : docs) {
                    state.add(doc.e().path);
                    state.add(documents.get(doc.e().path));
                    ids.add(doc.e().path);
                    if (!knownIds.contains(doc.e().path)) {
                        added.add(doc);
                    }
                }
                if (delivered && state.equals(lastState)) {
                    return null;
                }
                delivered = true;
                lastState = state;
                knownIds = ids;
                return new r(docs, added);
            }
        }

        @Override
        public void a() {
            synchronized (MemoryStore.this) {
                active = false;
                watches.remove(this);
            }
        }
    }
}
