/*
 * Stand-in for Firestore's Query (its obfuscated name is not used by the project's own files; q
 * here). Runs over the in-memory store: a(field, value) = whereEqualTo, b(field) = orderBy
 * ascending, c(field) = orderBy descending, d() = get, a(e_2) = addSnapshotListener. Without an
 * order, documents come in id order as in Firestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class q {

    final i firestore;
    final String collectionPath;
    final List<String> filterFields;
    final List<Object> filterValues;
    final String orderField;
    final boolean descending;

    q(i firestore, String collectionPath, List<String> filterFields, List<Object> filterValues,
      String orderField, boolean descending) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filterFields = Collections.unmodifiableList(new ArrayList<>(filterFields));
        this.filterValues = Collections.unmodifiableList(new ArrayList<>(filterValues));
        this.orderField = orderField;
        this.descending = descending;
    }

    /** whereEqualTo */
    public q a(String field, Object value) {
        List<String> fields = new ArrayList<>(filterFields);
        List<Object> values = new ArrayList<>(filterValues);
        fields.add(field);
        values.add(ObjectMapper.toStored(value));
        return new q(firestore, collectionPath, fields, values, orderField, descending);
    }

    /** orderBy(field), ascending */
    public q b(String field) {
        // A later orderBy replaces the earlier one here, unlike Firestore, where each call adds a
        // further sort key after the previous ones.
        return new q(firestore, collectionPath, filterFields, filterValues, field, false);
    }

    /** orderBy(field, DESCENDING) */
    public q c(String field) {
        return new q(firestore, collectionPath, filterFields, filterValues, field, true);
    }

    /** get */
    public Task<r> d() {
        // The task is already complete when returned here, while Firestore's get() completes
        // later.
        List<d_2> documents = firestore.store.runQuery(this);
        return Tasks.forResult(new r(documents, documents));
    }

    /** addSnapshotListener */
    public n a(e_2<r> listener) {
        return firestore.store.watchQuery(this, listener);
    }
}
