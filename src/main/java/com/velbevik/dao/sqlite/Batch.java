/*
 * A store implements the four typed bind methods, which are the only abstract members, and
 * overrides whichever run and clear names its driver uses; the defaults route the other names to
 * them.
 */
package com.velbevik.dao.sqlite;

/**
 * One compiled insert of a DataStore, bound and run once per entity row. SqliteDataStore runs each
 * row at once (execute/executeInsert, clearBindings); JdbcDataStore queues it in a JDBC batch
 * (addBatch, executeBatch, clearParameters). Each pair hands on to the other, so an entity can call
 * either name on either store.
 */
public interface Batch {

    void bindInt(int index, int value) throws Exception;

    void bindLong(int index, long value) throws Exception;

    void bindDouble(int index, double value) throws Exception;

    void bindString(int index, String value) throws Exception;

    /**
     * The bind overloads choose by static type: bind(1, 5) reaches bindInt, bind(1, 5L) bindLong
     * and bind(1, 5.0) bindDouble.
     */
    default void bind(int index, int value) throws Exception {
        bindInt(index, value);
    }

    default void bind(int index, long value) throws Exception {
        bindLong(index, value);
    }

    default void bind(int index, double value) throws Exception {
        bindDouble(index, value);
    }

    default void bind(int index, String value) throws Exception {
        bindString(index, value);
    }

    /** Runs the bound row (queues it, in a JDBC batch). */
    default void execute() throws Exception {
        // By default execute and addBatch only call each other, so a store overrides at least one
        // of them; the same holds for clearBindings and clearParameters.
        addBatch();
    }

    default void executeInsert() throws Exception {
        execute();
    }

    default void clearBindings() throws Exception {
        clearParameters();
    }

    default void addBatch() throws Exception {
        execute();
    }

    /** Runs the queued rows; a store that runs each row at once has nothing left to run. */
    default void executeBatch() throws Exception {
    }

    default void clearParameters() throws Exception {
        clearBindings();
    }
}
