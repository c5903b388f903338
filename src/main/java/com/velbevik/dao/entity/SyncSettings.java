/*
 * Holds only the session key under which the import keeps the main data's timestamp, so every
 * reader and writer uses one string.
 */
package com.velbevik.dao.entity;

/**
 * Keys of the values the guide import keeps in its session (DataSession.setInt/getInt).
 */
public final class SyncSettings {

    private SyncSettings() {
    }

    /** The timestamp of the guide's main data last imported; -1 while an import of it runs. */
    public static String timestampKey() {
        return "guide_main_timestamp";
    }
}
