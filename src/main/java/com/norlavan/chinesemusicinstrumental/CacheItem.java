package com.norlavan.chinesemusicinstrumental;

/**
 * The cache entry of one audio URI: its state, its pinned flag (the file is downloaded and kept),
 * the name of its file in the cache directory and its priority.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every caller, so writing its public fields changes it for all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int priority;

    /**
     * The shared empty item, handed out when there is no entry.
     */
    public static CacheItem getItem() {
        return EMPTY;
    }
}
