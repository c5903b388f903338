/*
 * A plain holder with public mutable fields and no checks; callers fill and read it directly, and
 * any string field may be null.
 */
package com.velbevik.view.detail;

/**
 * One voyage document shown in the documents screen or dialog: its title, kind (1 photo, 3 pdf,
 * 4 text, 5 any other document), local file name and folder, and the URL it is downloaded from.
 */
public final class DocumentItem {

    public String title;
    public int type;
    public String fileName;
    public String path;
    public String url;
}
