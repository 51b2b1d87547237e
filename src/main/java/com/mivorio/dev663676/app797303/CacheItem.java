package com.mivorio.dev663676.app797303;

/**
 * One track's entry in an AudioCacheMap: whether its file is on disk, its state, the file's name in
 * the cache directory and the stored progress in percent.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    CacheState state = CacheState.NONE;
    String fileName = "";
    int progress;

    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
