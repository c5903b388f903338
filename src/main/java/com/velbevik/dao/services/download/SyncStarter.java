/*
 * Uploads journal and POI pictures through the service's JournalPublisher right away, then queues
 * one task that writes the journal into a JSON object and publishes it. It runs the queue and
 * broadcasts a status with the caller's request code: a run result of -1 sends 122, 0 sends 125
 * and anything else 121.
 */
package com.velbevik.dao.services.download;

import com.velbevik.api.JournalPublisher;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.tools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncStarter {

    public static void startSync(final AutoSyncManadgerIntentService service, int RQ_CODE) {
        final JournalPublisher publisher = service.getDownloader();
        publisher.uploadJournalPictures(service);
        publisher.uploadPoiPictures(service);
        service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {

            /**
             * run sync task
             */
            @Override
            public void run(){
                JSONObject jo = new JSONObject();
                try{
                    publisher.putJournal(jo);
                    // succeeded follows publishJournal; a JSONException while building the journal
                    // is logged and leaves succeeded unchanged.
                    succeeded = publisher.publishJournal(jo, service.getApplicationContext())
                    ;
                }catch(JSONException ex){
                    AppUtils.logError(ex, false);
                }
            }
        });

        int res = service.runQueuedTasks();
        // No status is sent once the service has been stopped.
        if(service.hasPendingTasks()){
            switch(res){

                case -1:
                    service.sendStatus(122, RQ_CODE);
                    break;
                case 0:
                    service.sendStatus(125, RQ_CODE);
                    break;

                default:
                    service.sendStatus(121, RQ_CODE);
                    break;

            }
        }


    }
}
