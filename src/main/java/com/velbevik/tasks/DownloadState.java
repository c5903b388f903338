package com.velbevik.tasks;

import com.velbevik.CancelCheck;

/**
 * The state of one running download task, as DownloadTasks reads it (isCancelled() for the
 * download log).
 */
public interface DownloadState extends CancelCheck {
}
