/*
 * Runnable that, when run, passes its service to the static broadcastTransferFailed and keeps no
 * other state.
 */
package com.velbevik.dao.services;

/**
 * Posted after a transfer has failed: broadcasts status 88 on the service's status intent.
 */
final class ErrorTask implements Runnable {

    private final AutoSyncManadgerIntentService service;

    ErrorTask(AutoSyncManadgerIntentService service) {
        this.service = service;
    }

    @Override
    public void run() {
        AutoSyncManadgerIntentService.broadcastTransferFailed(service);
    }
}
