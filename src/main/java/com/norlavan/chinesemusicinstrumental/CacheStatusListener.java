package com.norlavan.chinesemusicinstrumental;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface CacheStatusListener {
    /**
     * Called once per change with the item's new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
