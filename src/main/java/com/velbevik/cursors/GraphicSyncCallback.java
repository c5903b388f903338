/*
 * OkHttp callback that records its outcome through Picture.markSynced under the "graphic" kind for
 * the id it was made with, using the given MtripDao.
 */
package com.velbevik.cursors;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Upload callback that marks the graphic as synced on any response regardless of status; on
 * failure nothing is recorded.
 */
final class GraphicSyncCallback implements Callback {
    final int id;
    final MtripDao dao;

    /**
     * Keeps the graphic's id and the DAO until the call ends.
     */
    GraphicSyncCallback(
        int id, MtripDao dao) {
        this.id = id;
        this.dao = dao;
    }

    @Override
    public final void onFailure(Call call, IOException e) { }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        try {
            Picture.markSynced("graphic", id, dao);
        } finally {
            // Closing in finally frees the response body even when markSynced throws.
            response.close();
        }
    }
}
