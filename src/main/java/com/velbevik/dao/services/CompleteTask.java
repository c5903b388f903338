/*
 * Runnable that, when run, calls the static broadcastTransferCompleted for the service it was
 * built with and keeps no other state.
 */
package com.velbevik.dao.services;

/**
 * Posted after a transfer has completed: broadcasts status 8 on the service's status intent.
 */
final class CompleteTask implements Runnable {

    private final AutoSyncManadgerIntentService service;

    CompleteTask(AutoSyncManadgerIntentService service) {
        this.service = service;
    }

    @Override
    public void run() {
        AutoSyncManadgerIntentService.broadcastTransferCompleted(service);
    }
}
