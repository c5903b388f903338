/*
 * Imports an image from a content Uri as a Picture on a background thread and reports the outcome
 * to an ImportCallback held through a WeakReference. onPreExecute announces the start. doImport
 * waits 1500 ms, resolves the Uri to a file, opens an ExifInterface on it and builds an a_2 from
 * that. The mode then picks one of four helpers, each of which fills in the Picture and saves it
 * with ImageFileCache.saveFromUri, and onPostExecute passes back the mode, the result and
 * idPrefix. Each of these steps first checks isStale, and the result is -1 on success and -110
 * otherwise.
 */
package com.velbevik.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.lang.ref.WeakReference;

public final class MapImportTask extends AsyncTask<Object, Void, Integer> {

    public static interface ImportCallback {

        boolean isAborted();

        Context getContext2();

        void onImportResult(Integer mode, Integer result, String idPrefix);

        void onImportStarted(int _mode);

        MtripDao getDatabase();
    }

    /**
     * Generated once per task, so every picture saved by one run starts with this name, and the
     * callback receives the same value in onImportResult.
     */
    private final String idPrefix = CommonUtils.newLocalPngName();

    private final int mode;

    /**
     * Held weakly so a running task does not keep the callback alive; isStale treats a cleared
     * reference as stale.
     */
    private final WeakReference<ImportCallback> listenerRef;

    public MapImportTask(int _mode, ImportCallback _resultListener) {
        mode = _mode;
        listenerRef = new WeakReference<ImportCallback>(_resultListener);
    }

    @Override
    protected final Integer doInBackground(final Object... args) {
        return doImport(args);
    }

    private Integer doImport(final Object... args) {
        try {
            // The staleness check comes after the 1500 ms pause, so an abort during the wait still
            // stops the import.
            Thread.sleep(1500);
            if (isStale()) {
                return -110;
            }
            if (args != null && args.length > 0) {
                // args[0] must be the image Uri, and every mode except 298 also reads args[1] as
                // an Integer; a wrong type ends in the catch and yields -110.
                final Uri data = (Uri) args[0];
                final ImportCallback listener = listenerRef.get();
                final Context ctx = listener.getContext2();
                final String filePath = AppUtils.getPathFromUri(data, ctx);
                if (filePath == null) {
                    return -110;
                }
                final File tmp = new File(filePath);
                final android.support.media.ExifInterface mapFile = new android.support.media.ExifInterface(tmp.getAbsolutePath());
                final a_2 mapCenter = new a_2(mapFile);
                boolean success = false;
                final Picture picture = new Picture();
                final MtripDao dao = listener.getDatabase();
                switch (mode) {
                    case 83:
                        // mode 83 first takes the next free position, then imports like mode 81
                        picture.position = Picture.nextPosition(dao, idPrefix);
                    case 81:
                        success = importIntentDefined(args, data, ctx, tmp, mapCenter, picture, dao);
                        break;
                    case 248:
                        success = importMapDefined(args, dao, picture, tmp, mapCenter, data, ctx, false);
                        break;
                    case 298:
                        success = importBackupDefined(args, dao, picture, tmp, mapCenter, data, ctx);
                        break;
                    case 444:
                        success = importLocalDefined(args, data, ctx, tmp, mapCenter, picture, dao);
                        break;
                }
                // A mode outside 81, 83, 248, 298 and 444 leaves success false and so yields -110.
                return success ? -1 : -110;
            }
        } catch (final Exception e) {
            // Any exception, such as a wrong argument type or a failed EXIF read, is logged and
            // turned into -110.
            AppUtils.logException(e, false);
        }
        return -110;
    }

    @Override
    protected final void onPostExecute(final Integer result) {
        if (!isStale()) {
            // Skipped when the callback is gone or aborted, so the result of an abandoned import
            // is dropped.
            listenerRef.get().onImportResult(mode, result, idPrefix);
        }
    }

    @Override
    protected final void onPreExecute() {
        if (isStale()) {
            return;
        }
        listenerRef.get().onImportStarted(mode);
        super.onPreExecute();
    }

    private boolean importLocalDefined(final Object[] _args, final Uri _data, final Context _ctx, final File _tmp, final a_2 _mapCenter,
            final Picture _picture, final MtripDao _dao) {
        boolean success;
        // -5 is stored as the POI key, the same value that importBackupDefined uses.
        int poiPk = -5;
        final int imagesCount = (Integer) _args[1];
        _picture.poiPk = poiPk;
        _picture.position = 0;
        _picture.setTimeFromLocal(_tmp.lastModified());
        // The location comes from the device here, not from the EXIF-based _mapCenter that the
        // other helpers use.
        _picture.updateLocationFromDevice();
        success = true;
        // The same Uri is saved imagesCount times under distinct names; with a count of 2 the
        // names are idPrefix + millis + 0 and idPrefix + millis + 1. Because &= does not
        // short-circuit, each save is attempted and one failure makes the result false, while a
        // count of 0 saves nothing and returns true.
        for (int i = 0; i < imagesCount; i++) {
            _picture.imageFileName = idPrefix + System.currentTimeMillis() + i;
            success &= ImageFileCache.saveFromUri(_data, _picture, _ctx, false, _dao, false);
        }
        return success;
    }

    private boolean importBackupDefined(final Object[] _args, final MtripDao _dao, final Picture _picture, final File _tmp, final a_2 _mapCenter,
            final Uri _data, final Context _ctx) {
        int poiPk;
        boolean success;
        poiPk = -5;
        _picture.poiPk = poiPk;
        _picture.imageFileName = idPrefix;
        _picture.position = 0;
        _picture.setTimeFromLocal(_tmp.lastModified());
        _picture.setLocation(_mapCenter);
        success = ImageFileCache.saveFromUri(_data, _picture, _ctx, false, _dao, false);
        return success;
    }

    private boolean importMapDefined(final Object[] _args, final MtripDao _dao, final Picture _picture, final File _tmp, final a_2 _mapCenter,
            final Uri _data, final Context _ctx, final boolean _save) {
        boolean success;
        // args[1] supplies the POI key, and the save flag comes from the caller, which passes
        // false.
        _picture.poiPk = (Integer) _args[1];
        _picture.imageFileName = idPrefix;
        _picture.position = 0;
        _picture.setTimeFromLocal(_tmp.lastModified());
        _picture.setLocation(_mapCenter);
        success = ImageFileCache.saveFromUri(_data, _picture, _ctx, _save, _dao, false);
        return success;
    }

    private boolean importIntentDefined(final Object[] _args, final Uri _imageUri, final Context _ctx, final File _imageFile, final a_2 _mapCenter,
            final Picture _picture, final MtripDao _dao) {
        boolean success;
        _picture.poiPk = (Integer) _args[1];
        _picture.imageFileName = idPrefix;
        // Marked as suggested and saved with the flag true; position is not set here, so it keeps
        // what mode 83 assigned or its prior value.
        _picture.suggested = true;
        _picture.setTimeFromLocal(_imageFile.lastModified());
        _picture.setLocation(_mapCenter);
        success = ImageFileCache.saveFromUri(_imageUri, _picture, _ctx, true, _dao, false);
        return success;
    }

    private boolean isStale() {
        // A callback that has been collected, or that reports itself aborted, counts as stale.
        return listenerRef.get() == null || listenerRef.get().isAborted();
    }
}
