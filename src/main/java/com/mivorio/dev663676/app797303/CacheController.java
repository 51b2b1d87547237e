package com.mivorio.dev663676.app797303;

/**
 * The download cache as its clients see it (AudioCacheService); item state changes reach them
 * through a CacheStatusListener.
 */
public interface CacheController {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
