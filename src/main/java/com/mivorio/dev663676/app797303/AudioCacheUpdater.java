package com.mivorio.dev663676.app797303;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * AudioCacheService's current one: in the map registered under that name, else in the file's own
 * map, and saves the file; then broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.KEY");
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev663676.app797303.extra.PATH"));
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
            AudioCacheLoader.reply(this, "SAVED", intent);
        } catch (IOException | IllegalArgumentException e) {
            AudioCacheLoader.reply(this, "ERROR", intent);
        }
    }
}
