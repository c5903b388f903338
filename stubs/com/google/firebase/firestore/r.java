/*
 * Stand-in for Firestore's QuerySnapshot under the app's obfuscated name (r): c() = getDocuments.
 * b() gives the documents that are new since the previous snapshot delivered to the same listener
 * (getDocumentChanges of type ADDED; for a one-off get() every document is new).
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class r {

    private final List<d_2> documents;
    private final List<d_2> added;

    r(List<d_2> documents, List<d_2> added) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
        this.added = Collections.unmodifiableList(new ArrayList<>(added));
    }

    /** getDocuments */
    public List<d_2> c() {
        return documents;
    }

    /** the documents added since the listener's previous snapshot */
    public List<d_2> b() {
        return added;
    }
}
