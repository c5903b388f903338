/*
 * Stand-in for Firestore's DocumentSnapshot under the app's obfuscated name (d_2): a copy of one
 * document of the in-memory store at the time it was read. a(field) = get (dotted paths reach into
 * maps), a(Class) = toObject, c() = exists; b() = getId and d() = getData for the missing chat
 * classes.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class d_2 {

    private final c_2 reference;
    private final Map<String, Object> data;

    d_2(c_2 reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    /** exists */
    public boolean c() {
        return data != null;
    }

    /** getId */
    public String b() {
        return reference.c();
    }

    /** getData: a copy of the fields, null when the document does not exist */
    public Map<String, Object> d() {
        return data == null ? null : ObjectMapper.copyMap(data);
    }

    /** get(field) */
    public Object a(String field) {
        if (data == null) {
            return null;
        }
        return ObjectMapper.copy(ObjectMapper.getPath(data, field));
    }

    /** toObject: public fields and setters of valueType filled from the document; null if absent */
    public <T> T a(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        return ObjectMapper.toObject(data, valueType);
    }

    /** getReference */
    public c_2 e() {
        return reference;
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{" + reference + ", data=" + data + "}";
    }
}
