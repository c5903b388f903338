package com.velbevik.net;

import com.velbevik.tasks.DownloadState;

/**
 * A queued download task (model.BaseEntity, DownloadManadgerCTIntentService.DownloadTask) handed to
 * DownloadTasks as its download state.
 */
public interface Listable extends DownloadState {
}
