/*
 * Only a namespace that cannot be instantiated. Its nested VoyageInfo is a plain mutable holder,
 * filled on a worker thread and then read to fill the header. Any of its fields may be null.
 */
package com.velbevik.view.travel;

/**
 * The header of the travel home (GuideLoadVoyageActivity): what it shows, read off the main thread.
 */
public final class VoyageHeader {

    private VoyageHeader() {
    }

    /**
     * The welcome line's user name, the agency logo (file name in the graphics folder and its
     * download URL) and the countdown text to the next trip; blank parts stay hidden.
     */
    public static final class VoyageInfo {
        public String userName;
        public String logoFileName;
        public String logoUrl;
        public String timeLeftText;
    }
}
