/*
 * Wraps one SQLiteDatabase that every call reaches through the synchronized openDatabase, so the
 * file opens lazily and reopens after a close. Query helpers assemble SELECT text from table,
 * join, selection and order pieces. Write helpers pass to Android's insert, update, delete and
 * execSQL, with many aliases sharing one implementation. Transactions are the database's own
 * nested ones, and closeDatabase refuses to close inside one. The inner Db class repeats a few of
 * these under table-level names.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velbevik.cursors.StoragePaths;

import java.util.ArrayList;

/**
 * The handle of the main database file poi_db_main_&lt;schema version&gt; in the app's databases
 * folder. The file is opened on first use and opened again after closeDatabase. MtripDao is its
 * singleton; the model classes take it as their data access.
 */
public class Database {
    /** Application context the handle was made with; also used for string resources. */
    public final Context context;
    /** Shared scratch values for the writes of subclasses, cleared with clearValues. */
    protected final ContentValues values = new ContentValues();
    /** Table-level helpers over this handle. */
    public final Db db = new Db();
    /** The open SQLite database, or null before first use and after closeDatabase. */
    public SQLiteDatabase sqliteDb;

    protected Database(Context context) {
        // The application context is kept when one exists, so the long-lived handle holds no
        // activity; a null context stays null.
        this.context = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Opens the main database file when it is not open yet, creating an empty file when none has
     * been installed.
     */
    public final synchronized SQLiteDatabase openDatabase() {
        // A handle closed elsewhere is also replaced, so callers never get a closed database from
        // here.
        if (sqliteDb == null || !sqliteDb.isOpen()) {
            String path = context.getDatabasePath(databaseName()).getPath();
            java.io.File parent = new java.io.File(path).getParentFile();
            // SQLite cannot create a file in a missing folder, so the parent is made first.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Read-write with CREATE_IF_NECESSARY, so a missing file becomes an empty database
            // rather than an error.
            sqliteDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        return sqliteDb;
    }

    /** The file name of the database in the app's databases folder: the main database. */
    protected String databaseName() {
        return StoragePaths.getPoiDbName(context);
    }

    /** Closes the file; the next call opens it again. An open transaction keeps it open. */
    public final synchronized void closeDatabase() {
        // Inside a transaction the call does nothing and the handle stays set.
        if (sqliteDb != null && sqliteDb.isOpen() && !sqliteDb.inTransaction()) {
            sqliteDb.close();
            sqliteDb = null;
        }
    }

    protected void clearValues() {
        // The shared values persist between calls, so subclasses clear them before filling them
        // for a new write.
        values.clear();
    }

    // ---- queries ----

    public final Cursor rawQuery(String sql, String[] selectionArgs) {
        // Opens the database if needed; the caller owns the returned cursor and must close it.
        return openDatabase().rawQuery(sql, selectionArgs);
    }

    /** Same as rawQuery: the first argument is a whole SELECT statement. */
    public final Cursor query(String sql, String[] selectionArgs) {
        return rawQuery(sql, selectionArgs);
    }

    /** One table, no order; the cursor comes back moved to its first row. */
    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        Cursor cursor = openDatabase().query(table, columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            // Callers read the current row straight away; calling moveToNext first would skip the
            // first row.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /** One table in the given order; the cursor is before its first row. */
    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // Unlike the four-argument query, this one leaves the cursor where it is, so callers loop
        // with moveToNext.
        return openDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /** A table with a join clause (" LEFT JOIN ... ON ..."), as queryJoined without DISTINCT. */
    public final Cursor query(String table, String joins, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // Goes through queryJoined, so a trailing LIMIT in the selection is moved after orderBy
        // here too.
        return queryJoined(table, joins, columns, selection, selectionArgs, orderBy, false);
    }

    public final Cursor queryJoined(String table, String joins, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return queryJoined(table, joins, columns, selection, selectionArgs, orderBy, false);
    }

    /**
     * SELECT [DISTINCT] columns FROM table joins [WHERE selection] [ORDER BY orderBy]. The join
     * text and the selection are pasted in as given; a selection may end with GROUP BY or LIMIT.
     */
    public final Cursor queryJoined(String table, String joins, String[] columns, String selection, String[] selectionArgs, String orderBy, boolean distinct) {
        String limit = "";
        // The split matters only with an ORDER BY; without one, a trailing LIMIT after WHERE is
        // already valid SQL.
        if (selection != null && orderBy != null && orderBy.trim().length() > 0) {
            // A trailing LIMIT of the selection has to follow the ORDER BY.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s+LIMIT\\s+[^()']*$").matcher(selection);
            // The pattern takes a LIMIT that runs to the end with no parentheses or quotes after
            // it, so a LIMIT inside a sub-select stays in place. For example, selection "ZTYPE = ?
            // LIMIT 5" with orderBy "ZNAME" gives WHERE ZTYPE = ? ORDER BY ZNAME LIMIT 5.
            if (m.find()) {
                limit = selection.substring(m.start());
                selection = selection.substring(0, m.start());
            }
        }
        // The removed LIMIT, with its leading space, is appended after the ORDER BY.
        return rawQuery(buildSelect(table, joins, columns, selection, null, orderBy, distinct) + limit, selectionArgs);
    }

    /**
     * Pieces are joined in SQL's clause order, and null or blank joins, selection, groupBy and
     * orderBy are left out. For example, table "ZPOI", joins "LEFT JOIN ZSUBJECT ON ...", columns
     * {"ZPOI.Z_PK", ""} and selection "ZPOI.ZCITYID = ?" give SELECT ZPOI.Z_PK FROM ZPOI LEFT JOIN
     * ZSUBJECT ON ... WHERE ZPOI.ZCITYID = ?.
     */
    static String buildSelect(String table, String joins, String[] columns, String selection, String groupBy, String orderBy, boolean distinct) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        if (columns == null || columns.length == 0) {
            // No columns selects every column.
            sql.append("*");
        } else {
            // A blank entry (a caller's optional column left empty) adds nothing.
            boolean first = true;
            for (String column : columns) {
                if (column == null || column.trim().length() == 0) {
                    continue;
                }
                // The comma goes before every kept column except the first, so skipped entries
                // leave no extra commas.
                if (!first) {
                    sql.append(", ");
                }
                sql.append(column);
                first = false;
            }
        }
        sql.append(" FROM ").append(table);
        if (joins != null && joins.trim().length() > 0) {
            sql.append(' ').append(joins);
        }
        if (selection != null && selection.trim().length() > 0) {
            sql.append(" WHERE ").append(selection);
        }
        if (groupBy != null && groupBy.trim().length() > 0) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null && orderBy.trim().length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }

    // ---- statements ----

    public final void execSQL(String sql) {
        // Errors reach the caller as SQLException; execSql is the variant that logs them instead.
        openDatabase().execSQL(sql);
    }

    public final void execSQL(String sql, Object[] bindArgs) {
        // Android's two-argument execSQL rejects null bindArgs, so a null goes to the one-argument
        // form.
        if (bindArgs == null) {
            openDatabase().execSQL(sql);
        } else {
            openDatabase().execSQL(sql, bindArgs);
        }
    }

    /** execSQL that logs instead of throwing; true when the statement ran. */
    public final boolean execSql(String sql) {
        return execSql(sql, null);
    }

    public final boolean execSql(String sql, String[] bindArgs) {
        try {
            execSQL(sql, bindArgs);
            return true;
        } catch (RuntimeException e) {
            // SQLException is a RuntimeException, so a failed statement lands here and is logged
            // with its SQL text.
            android.util.Log.e("Database", "execSql failed: " + sql, e);
            return false;
        }
    }

    /** Runs one statement; true when it ran. */
    public final boolean execute(String sql) {
        return execSql(sql, null);
    }

    /** Runs one statement with bound arguments; true when it ran. */
    public final boolean execute(String sql, String[] bindArgs) {
        return execSql(sql, bindArgs);
    }

    public final SQLiteStatement compileStatement(String sql) {
        return openDatabase().compileStatement(sql);
    }

    /** The row id of the new row, or -1 when the insert failed. */
    public final long insert(String table, ContentValues values) {
        // Android's insert catches SQL errors itself and reports them as -1 rather than throwing.
        return openDatabase().insert(table, null, values);
    }

    /** Same as insert: the row id, or -1. */
    public final long insertRow(String table, ContentValues values) {
        return insert(table, values);
    }

    /** Inserts, replacing any row that clashes on a unique key; the row id or -1. */
    public final long insertOrReplace(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes the clashing row and inserts the new one, so the returned id is
        // the new row's.
        return openDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The number of rows changed. */
    public final int update(String table, String whereClause, ContentValues values) {
        // Without whereArgs, the clause must carry its values inline.
        return update(table, whereClause, values, null);
    }

    public final int update(String table, String whereClause, ContentValues values, String[] whereArgs) {
        // A null whereClause updates every row.
        return openDatabase().update(table, values, whereClause, whereArgs);
    }

    /** Same as update: the number of rows changed. */
    public final int updateRow(String table, String whereClause, ContentValues values) {
        return update(table, whereClause, values);
    }

    /** The number of rows changed. */
    public final int updateRows(String table, String whereClause, ContentValues values) {
        return update(table, whereClause, values);
    }

    /** True when at least one row was deleted. */
    public final boolean delete(String table, String whereClause) {
        return delete(table, whereClause, null);
    }

    public final boolean delete(String table, String whereClause, String[] whereArgs) {
        // A null where clause deletes every row; "1" makes SQLite report how many.
        return openDatabase().delete(table, whereClause != null ? whereClause : "1", whereArgs) > 0;
    }

    /** Same as delete: true when at least one row was deleted. */
    public final boolean deleteRows(String table, String whereClause) {
        return delete(table, whereClause, null);
    }

    public final boolean deleteRows(String table, String whereClause, String[] whereArgs) {
        return delete(table, whereClause, whereArgs);
    }

    // ---- transactions ----

    public final void beginTransaction() {
        // Calls nest, and the outermost end keeps the writes only when every level was marked
        // successful.
        openDatabase().beginTransaction();
    }

    /** Marks the innermost transaction to be kept; outside a transaction it does nothing. */
    public final void setTransactionSuccessful() {
        SQLiteDatabase database = openDatabase();
        // Without the guard, Android throws when no transaction is open.
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
        }
    }

    /** Ends the innermost transaction; without setTransactionSuccessful its writes are undone. */
    public final void endTransaction() {
        // Reads sqliteDb directly rather than through openDatabase, so ending a transaction never
        // reopens a closed file.
        if (sqliteDb != null && sqliteDb.isOpen() && sqliteDb.inTransaction()) {
            sqliteDb.endTransaction();
        }
    }

    // ---- guide data ----

    /**
     * Runs the given SQL statements (separated by ';') that remove the rows of a downloaded file.
     */
    public final void removeFileEntries(String sql) {
        if (sql == null) {
            return;
        }
        // The split is plain text, so each statement must hold no ';' of its own.
        for (String part : sql.split(";")) {
            // Blank pieces, such as the one after a trailing ';', are skipped; a failing statement
            // throws and stops the rest.
            if (part.trim().length() > 0) {
                execSQL(part.trim());
            }
        }
    }

    /** Every subject as { ZIDMTRIP, ZCOLOR, ZSYMBOL }. */
    public final ArrayList<String[]> getSubjects() {
        ArrayList<String[]> subjects = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT ZIDMTRIP, ZCOLOR, ZSYMBOL FROM ZSUBJECT", null);
            // The cursor starts before the first row, so moveToNext visits every row; each column
            // is read as a string.
            while (cursor != null && cursor.moveToNext()) {
                subjects.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            // Closed in finally, so a query error does not leak the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return subjects;
    }

    // ---- SQL text shared by the queries ----

    /**
     * The picture file name of a POI: its own picture, else the local picture, else the shared one.
     * Needs the joins PICTUREMTRIP (ZPOI.zpicture), PICTURELOCAL (ZPOI.ZIDLOCAL) and PICTURESHARE
     * (ZPOI.ZIDSHARE) on ZPICTURE.
     */
    public static String pictureColumn() {
        return "coalesce(PICTUREMTRIP.zimagefilename, PICTURELOCAL.zimagefilename, PICTURESHARE.zimagefilename)";
    }

    /** Same expression as pictureColumn, for the sub-select that reads one picture name. */
    public static String pictureSubquery() {
        return pictureColumn();
    }

    /** The int in the column, or -1 when it holds NULL. */
    public static int readInt(Cursor cursor, int columnIndex) {
        // A stored -1 and a NULL read the same, so callers cannot tell them apart.
        return cursor.isNull(columnIndex) ? -1 : cursor.getInt(columnIndex);
    }

    /**
     * Table-level helpers: single-table reads and writes under one name each.
     */
    public final class Db {
        /** Moved to its first row, as Database.query. */
        public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
            return Database.this.query(table, columns, selection, selectionArgs);
        }

        /** Before its first row, in the given order. */
        public Cursor queryOrdered(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
            return Database.this.query(table, columns, selection, selectionArgs, orderBy);
        }

        public Cursor queryJoin(String table, String joins, String[] columns, String selection, String[] selectionArgs, String orderBy) {
            return queryJoined(table, joins, columns, selection, selectionArgs, orderBy, false);
        }

        public Cursor queryJoinGrouped(String table, String joins, String[] columns, String selection, String[] selectionArgs, String groupBy, boolean distinct) {
            // Grouped with no ORDER BY; the selection is pasted in as given, and its LIMIT is
            // never moved.
            return rawQuery(buildSelect(table, joins, columns, selection, groupBy, null, distinct), selectionArgs);
        }

        /** True when some row of the table matches. */
        public boolean exists(String table, String selection, String[] selectionArgs) {
            Cursor cursor = null;
            try {
                // Selects the constant 1 with LIMIT 1, so SQLite stops at the first match. For
                // example, table ZSUBJECT with selection "ZIDMTRIP = ?" becomes SELECT 1 FROM
                // ZSUBJECT WHERE ZIDMTRIP = ? LIMIT 1.
                cursor = rawQuery(buildSelect(table, null, new String[]{"1"}, selection, null, null, false) + " LIMIT 1", selectionArgs);
                // moveToFirst is false on an empty result.
                return cursor != null && cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public long insert(String table, ContentValues values) {
            // Delegates to the outer insert, so the row id or -1 comes back the same way.
            return Database.this.insert(table, values);
        }

        public int update(String table, String whereClause, ContentValues values) {
            return Database.this.update(table, whereClause, values);
        }
    }
}
