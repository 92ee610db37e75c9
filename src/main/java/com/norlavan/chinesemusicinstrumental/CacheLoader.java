package com.norlavan.chinesemusicinstrumental;

/**
 * Marker interface of the service that keeps the audio cache (AudioCacheService). It declares no
 * members.
 */
public interface CacheLoader {
}
