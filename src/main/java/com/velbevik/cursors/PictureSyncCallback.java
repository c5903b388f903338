/*
 * OkHttp callback that reports back through Picture.markSynced under the "picture" kind, for the
 * id and MtripDao handed to its constructor.
 */
package com.velbevik.cursors;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Upload callback that marks the picture as synced once any response arrives, whatever its status;
 * failures leave it unsynced.
 */
final class PictureSyncCallback implements Callback {
    final int id;
    final MtripDao dao;

    /**
     * Id and DAO are held until the call ends.
     */
    PictureSyncCallback(
        int id, MtripDao dao) {
        this.id = id;
        this.dao = dao;
    }

    @Override
    public final void onFailure(Call call, IOException e) { }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        try {
            Picture.markSynced("picture", id, dao);
        } finally {
            // The finally block frees the response body even when markSynced throws.
            response.close();
        }
    }
}
