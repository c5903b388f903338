/*
 * Wraps one named database file of the app in the shared Database base class, so it can be opened
 * and closed on its own.
 */
package com.velbevik.dao;

import android.content.Context;

/**
 * A Database over another database file of the app's databases folder, named at creation (the
 * legacy per-guide POI databases that cursors.PoiDbCleaner copies into the main one).
 */
public class DatabaseHandle extends Database {
    private final String name;

    public DatabaseHandle(Context context, String name) {
        super(context);
        this.name = name;
    }

    /**
     * Returns the file name given at construction in place of the base class's own name.
     */
    @Override
    protected String databaseName() {
        return name;
    }

    /**
     * Final, so subclasses cannot override it. It only delegates to closeDatabase.
     */
    public final void close() {
        closeDatabase();
    }
}
