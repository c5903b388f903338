/*
 * Queues one SyncTask on the service that imports suggested itineraries for the given action,
 * forwarding cancellation checks and progress reports to the service. The queue is then drained in
 * the calling thread and a result code is broadcast.
 */
package com.velbevik.dao.services.download;

import android.content.Intent;

import com.velbevik.api.ItinerarySync;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.SyncCallback;

/**
 * Import of suggested itineraries for auto-sync via AutoSyncManadgerIntentService.
 */
public final class ExtraDownloadSync {

    /**
     * Shared by every call; the same instance goes to drainQueue and to each broadcast.
     */
    private static final Intent intent = new Intent("com.velbevik.dl5");

    /** Queue the import of suggested itineraries and run the queue. */
    public static void syncExtraDownload(final String action, final AutoSyncManadgerIntentService service) {
        service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                // succeeded is set before the import runs, so the task counts as succeeded
                // whatever the import does.
                succeeded = true;
                ItinerarySync.importSuggestedItineraries(
                        action,
                        service.getApplicationContext(),
                        new SyncCallback() {
                            @Override
                            public boolean isCancelled() {
                                return service.isCancelled();
                            }

                            @Override
                            public void onProgress(double[] doubles, String string, final DownloadRequest downloadRequest) {
                                // The DownloadRequest given with each report is dropped, and the
                                // service always receives null.
                                service.reportProgress(doubles, string,
                                        null);
                            }
                        });
            }
        });
        final int synced = service.drainQueue(intent);
        // A result is broadcast only when service.isCancelled() answers true: drainQueue's -1 maps
        // to 122, 0 to 125 and any other value to 121, each with 15 as the second code.
        if (service.isCancelled()) {
            switch (synced) {
                case -1:
                    service.broadcastIntentCodes(intent, 122, 15);
                    break;
                case 0:
                    service.broadcastIntentCodes(intent, 125, 15);
                    break;
                default:
                    service.broadcastIntentCodes(intent, 121, 15);
                    break;
            }
        }
    }
}
