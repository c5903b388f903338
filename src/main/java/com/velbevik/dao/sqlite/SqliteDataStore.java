/*
 * Implements the data store over the shared MtripDao SQLite handle. Inserts run through compiled
 * statements cached per entity name, bound by each Persistable and executed inside a long-running
 * transaction. pendingWrites counts writes since the last commit. Once it passes 10000, the
 * transaction is committed and reopened. initDatabase ends the open transaction after marking it
 * successful, and the insert paths begin a new one whenever the counter is zero. The remaining
 * methods delegate queries to model helpers or run single SQL statements, mostly logging failures
 * instead of throwing.
 */
package com.velbevik.dao.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.Persistable;
import com.velbevik.dao.guidesync.DownloadItem;
import com.velbevik.dao.guidesync.DownloadRecord;
import com.velbevik.dao.services.download.ContentSync;
import com.velbevik.model.ActiveItemsUpdater;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.LanguageQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.StreetQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public final class SqliteDataStore implements DataStore {
    private final Context context;
    // compiled statements, keyed by the hash of the entity name
    private final SparseArray<Batch> statementCache = new SparseArray<Batch>();
    /**
     * Counts writes since the last commit; zero tells the insert methods to end the current
     * transaction and begin a new one before writing.
     */
    private int pendingWrites = 0;

    public SqliteDataStore(Context context) {
        this.context = context;
    }

    /**
     * Unlike writeEntity, this never calls setPoi, so the entity keeps its own POI or attraction
     * id.
     */
    @Override
    public final boolean insertEntity(Persistable entity, int cityId, DataSession dataFactory) throws Exception {
        // Order matters here: initDatabase ends the transaction already open, then a fresh one is
        // begun, so the first write after a flush or reset starts a new commit unit.
        if (pendingWrites == 0) {
            initDatabase();
            MtripDao.getInstance(context).beginTransaction();
        }
        Batch batch;
        String name = entity.getEntityName();
        batch = statementCache.get(name.hashCode());
        if (batch == null) {
            String query = entity.getInsertSql();
            if (CommonUtils.isBlank(query)) {
                return false;
            }
            // A blank SQL string returns false after the transaction has already been restarted
            // and before anything is bound.
            batch = new SqliteStatement(MtripDao.getInstance(context).compileStatement(query));
            statementCache.put(name.hashCode(), batch);
        }
        entity.bindValues(batch, cityId, dataFactory);
        batch.execute();
        // After more than 10000 writes, flush commits the current transaction, the counter
        // restarts and a new transaction is opened right away.
        if (pendingWrites > 10000) {
            flush();
            pendingWrites = 0;
            MtripDao.getInstance(context).beginTransaction();
        }
        // The counter is checked before it is incremented. The first write leaves it at 1, and the
        // check fires on the write that finds 10001, the 10002nd since the commit. That write is
        // committed by flush, and the counter resumes at 1.
        pendingWrites++;
        return true;
    }

    /**
     * Per-element step of insertEntities: it overwrites the entity's POI link with cityId through
     * setPoi, then binds, executes and applies the same commit threshold as insertEntity.
     */
    private void writeEntity(int cityId, DataSession dataFactory, Persistable entity, Batch batch) throws Exception {
        entity.setPoi(cityId);
        entity.bindValues(batch, cityId, dataFactory);
        batch.execute();
        if (pendingWrites > 10000) {
            flush();
            pendingWrites = 0;
            MtripDao.getInstance(context).beginTransaction();
        }
        pendingWrites++;
    }

    /**
     * Reads the matching ZDATADOWNLOAD rows into a map keyed by DownloadRecord.getKey. Any failure
     * is logged, and whatever was read so far is returned.
     */
    @Override
    public final HashMap<String, DownloadRecord> loadDownloadRecords(String guideSku) {

        HashMap<String, DownloadRecord> records = new HashMap<String, DownloadRecord>();
        Cursor cursor = null;
        try {
            // If the org.sqlite.JDBC class cannot be loaded, the ClassNotFoundException is caught
            // below and the map comes back empty.
            Class.forName("org.sqlite.JDBC");
            // AND binds tighter than OR, so rows with a null or empty SKU are returned for any
            // guideSku. Rows for this SKU also need a zguide row with a positive zidmtrip.
            cursor = MtripDao.getInstance(context).rawQuery("SELECT ZTIMESTAMP, ZIDMTRIP , ZLANGUAGE , ZISMAIN  , ZCITYID, ZSUBJECT , ZFILE, ZSKU FROM ZDATADOWNLOAD  where  ZDATADOWNLOAD.ZSKU=?  "
                    + " and (select zidmtrip from zguide where ZDATADOWNLOAD.ZSKU=zguide.zsku )>0 " + "  or ZDATADOWNLOAD.ZSKU is null or ZDATADOWNLOAD.ZSKU ='' ",
                    new String[] { String.valueOf(guideSku) });

            while (cursor != null && cursor.moveToNext()) {
                DownloadRecord record = new DownloadRecord();
                record.timestamp = cursor.getLong(cursor.getColumnIndex("ZTIMESTAMP"));
                record.id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                record.language = cursor.getString(cursor.getColumnIndex("ZLANGUAGE"));
                record.isMain = cursor.getInt(cursor.getColumnIndex("ZISMAIN")) == 1;
                record.cityId = cursor.getInt(cursor.getColumnIndex("ZCITYID"));
                record.subject = cursor.getInt(cursor.getColumnIndex("ZSUBJECT"));
                record.file = cursor.getString(cursor.getColumnIndex("ZFILE"));
                record.sku = cursor.getString(cursor.getColumnIndex("ZSKU"));
                String key = record.getKey();
                records.containsKey(key);
                // Rows with equal keys overwrite each other, so the last row read wins.
                records.put(key, record);
            }
        } catch (Exception e) {
            AppUtils.logException(e, true);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return records;
    }

    /**
     * Does nothing when no write is pending. Otherwise it commits through initDatabase without
     * beginning a new transaction, which the insert methods do once they see the counter at zero.
     */
    @Override
    public final boolean flush() throws Exception {
        if (pendingWrites == 0) {
            return true;
        }
        pendingWrites = 0;
        initDatabase();
        // Dropping the cache makes each entity type compile its statement again on its next
        // insert.
        statementCache.clear();
        return true;
    }


    private final class SqliteStatement implements Batch {
        private final SQLiteStatement statement;

        public SqliteStatement(SQLiteStatement stmt) {
            statement = stmt;
        }

        @Override
        public final void bindInt(int position, int value) throws Exception {
            // integers are bound as their text form
            statement.bindString(position, String.valueOf(value));
        }

        @Override
        public final void bindDouble(int position, double value) throws Exception {
            statement.bindDouble(position, value);
        }

        /**
         * Android's SQLiteStatement.bindString throws IllegalArgumentException for null, so the
         * value passes through nullToEmpty first.
         */
        @Override
        public final void bindString(int position, String value) throws Exception {
            statement.bindString(position, CommonUtils.nullToEmpty(value));
        }

        @Override
        public final void execute() throws Exception {
            statement.execute();
        }

        @Override
        public final void executeInsert() throws Exception {
            statement.executeInsert();
        }

        @Override
        public final void clearBindings() throws Exception {
            statement.clearBindings();
        }

        /**
         * Unlike bindInt, longs are bound natively as integers, so the date columns hold numbers
         * rather than text.
         */
        @Override
        public final void bindLong(int i, long v) {
            statement.bindLong(i, v);
        }
    }

    @Override
    public final void reloadServices(String guideSku, String userLanguage, boolean isUpdate) {
        try {
            MtripDao.getInstance(context);
            ContentSync.isSyncable();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Marks the open transaction successful and ends it, committing everything written since it
     * began.
     */
    @Override
    public final void initDatabase() throws Exception {
        MtripDao.getInstance(context).setTransactionSuccessful();
        MtripDao.getInstance(context).endTransaction();
    }

    @Override
    public final void closeDatabase() throws Exception {
        MtripDao.getInstance(context).beginTransaction();
    }

    @Override
    public final boolean refreshGuide(String guideSku, boolean isDownload, boolean useData) {

        try {
            // Failures are logged and reported as false; the last argument is true only for one
            // fixed SKU, compared ignoring case.
            return GuideDataAccess.checkAllFlagsSet(MtripDao.getInstance(context), guideSku, isDownload, useData, "libya_guide_libyan_spider".equalsIgnoreCase(guideSku));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }

    @Override
    public final ArrayList<Integer> getCityIds(String guideSku, boolean isUpdate) {
        try {
            return ActiveItemsUpdater.loadSubjectIds(MtripDao.getInstance(context), guideSku, isUpdate);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    @Override
    public final boolean deleteDownload(String guideSku) {
        try {
            Class.forName("org.sqlite.JDBC");
            // Deletes only the main-file record of the SKU, and only when no zguide row has that
            // SKU. The method returns true even when the delete fails and is logged.
            MtripDao.getInstance(context).execSQL(" delete from ZDATADOWNLOAD where zsku = ? " + "and zfile='main' and zsku not in ( select zsku from zguide  where zsku=?) ", new String[] { guideSku, guideSku });
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return true;
    }

    /**
     * Ends the open transaction without calling setTransactionSuccessful first, and zeroes the
     * counter so the next insert begins a new transaction.
     */
    @Override
    public final void resetDatabase() throws Exception {
        pendingWrites = 0;
        MtripDao.getInstance(context).endTransaction();
    }

    @Override
    public final ArrayList<DownloadItem> loadItems(String guideSku) throws Exception {
        return Picture.getDownloadUrls(MtripDao.getInstance(context), guideSku);
    }

    @Override
    public final String[] loadFileNames(String guideSku, boolean isUpdate) throws Exception {
        return StreetQueries.getTransportDataUrls(MtripDao.getInstance(context), guideSku);
    }

    @Override
    public final String[] filterNames(String[] originalValues, String prefix) throws Exception {
        return LanguageQueries.getLanguageCodes(MtripDao.getInstance(context), originalValues, prefix);
    }

    @Override
    public final boolean removeEntries(String filename) throws Exception {
        MtripDao.getInstance(context).removeFileEntries(filename);
        return true;
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public final boolean isReady() throws SQLException {
        return true;
    }

    /**
     * Writes an array of entities of one type with the statement compiled for the first element.
     * An empty or null array returns true without touching the transaction.
     */
    @Override
    public final boolean insertEntities(Persistable[] entities, int cityId, DataSession dataFactory) throws Exception {
        if (entities != null && entities.length > 0) {
            Batch batch;

            if (pendingWrites == 0) {
                initDatabase();
                MtripDao.getInstance(context).beginTransaction();
            }

            // A null first element returns false after the transaction has already been restarted.
            Persistable firstEntity = entities[0];

            if (firstEntity == null) {
                return false;
            }

            String name = firstEntity.getEntityName();
            batch = statementCache.get(name.hashCode());

            if (batch == null) {
                String query = firstEntity.getInsertSql();
                if (CommonUtils.isBlank(query)) {
                    return false;
                }

                batch = new SqliteStatement(MtripDao.getInstance(context).compileStatement(query));
                statementCache.put(name.hashCode(), batch);
            }

            writeEntity(cityId, dataFactory, firstEntity, batch);

            // The local batch stays in use even if a threshold flush inside writeEntity clears the
            // cache, so one array never compiles its statement again.
            for (int i = 1; i < entities.length; i++) {
                Persistable entity = entities[i];
                writeEntity(cityId, dataFactory, entity, batch);
            }
        }

        return true;
    }
}
