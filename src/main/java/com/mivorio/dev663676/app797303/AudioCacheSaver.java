package com.mivorio.dev663676.app797303;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, then
 * broadcasts SAVED or ERROR. It runs in the foreground, since AudioCacheService starts it with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
        try {
            AudioCacheService.getRegisteredCache(filename).save(getFileStreamPath(filename));
            AudioCacheLoader.reply(this, "SAVED", intent);
        } catch (IOException e) {
            AudioCacheLoader.reply(this, "ERROR", intent);
        }
    }
}
