package com.norlavan.chinesemusicinstrumental;

/**
 * The app's audio cache switches.
 */
public final class CacheSettings {

    /**
     * AudioCacheService downloads and deletes cache files only while this is true.
     */
    static boolean canDownload() {
        // Each switch is fixed at true, so no caller ever sees it off.
        return true;
    }

    /**
     * Cached files count as present only while this is true.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued items are downloaded without being asked again while this is true.
     */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
