/*
 * Abstracts the local store used while a guide is downloaded: entity inserts, transaction
 * flushing, and queries for download records, city ids and file names.
 */
package com.velbevik.dao.sqlite;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.Persistable;
import com.velbevik.dao.guidesync.DownloadItem;
import com.velbevik.dao.guidesync.DownloadRecord;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataStore {

    ArrayList<Integer> getCityIds(String guideSku, boolean isUpdate);

    HashMap<String, DownloadRecord> loadDownloadRecords(String guideSku) throws Exception;

    void reloadServices(String guideSku, String userLanguage, boolean isUpdate);

    boolean isReady() throws Exception;

    /**
     * The SQLite implementation returns false only when the entity's insert SQL is blank.
     */
    boolean insertEntity(Persistable entity, int cityId, DataSession dataFactory) throws Exception;

    boolean refreshGuide(String guideSku, boolean isBuy, boolean isUpdate);

    /**
     * The SQLite implementation writes every element with the statement of the first element.
     */
    boolean insertEntities(Persistable[] entity, int cityId, DataSession dataFactory) throws Exception;

    String[] filterNames(String[] files, String language) throws Exception;

    /**
     * Commits pending inserts; the SQLite implementation also drops its cached statements.
     */
    boolean flush() throws Exception;

    boolean deleteDownload(String guideSku);

    String[] loadFileNames(String guideSku, boolean isUpdate) throws Exception;

    ArrayList<DownloadItem> loadItems(String guideSku) throws Exception;

    void initDatabase() throws Exception;

    void closeDatabase() throws Exception;

    boolean removeEntries(String file) throws Exception;

    void resetDatabase() throws Exception;
}
