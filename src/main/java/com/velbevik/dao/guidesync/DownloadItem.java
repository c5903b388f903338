/*
 * Immutable pair of a URL and a subject id; both are final and set once in the constructor.
 */
package com.velbevik.dao.guidesync;

/**
 * One file to download for a guide: its URL and the subject whose data it holds (for example the
 * pictures zip of one subject, see model.Picture.getDownloadUrls).
 */
public final class DownloadItem {
    public final String url;
    public final int subjectId;

    public DownloadItem(String url, int subjectId) {
        this.url = url;
        this.subjectId = subjectId;
    }
}
