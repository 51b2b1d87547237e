/*
 * Keeps an in-memory map of downloaded audio items for one named cache file at a time. It drives
 * separate services for downloading, saving, loading and updating by starting them with intents,
 * and it reacts to their local broadcasts through four inner receivers. Each item state change is
 * re-broadcast locally and passed to an optional listener. State shared across these paths
 * includes the static registry of maps keyed by file name, the current map and its file name, the
 * saving and loading file-name guards, and the pending-download set. A foreground counter keeps
 * the service in the foreground until every started download ends, and it then saves changes.
 * onCreate must run first because it sets up the broadcast manager that every broadcast uses.
 */
package com.mivorio.dev663676.app797303;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it in two ways: by binding, which hands out a ServiceBinder wrapping this
 * instance, or by sending action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Static, so it outlives any single service instance. It stays null until the first
     * registerCache call with a non-empty name, and it is a ConcurrentHashMap so helper services
     * on other threads can read it safely while this one writes.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Goes up once per showForegroundNotification call in downloadItem. It goes down once per
     * DOWNLOADED, CANCELLED or ERROR event for a pending download. When it reaches zero or below,
     * it is clamped to 0, changes are saved and the foreground notification is removed.
     */
    private int foregroundCount;
    /**
     * hasUnsavedChanges compares this field with lastSaveTime. It is set on every status change
     * and after each load or merge. lastSaveTime is set only when the saver reports SAVED for the
     * file in savingFileName.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the file currently handed to the saver or loader, so startSaver and loadFile skip a
     * second request for the same file. Each is reset to "" when its receiver sees that file
     * finish, cancel or fail. Both start as null and are set to "" in onCreate.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Names the cache that cacheMap belongs to; "" means no cache is selected yet. It is sent with
     * every download as AUDIO_CACHE_FILENAME, which lets FileDownloaderReceiver tell whether a
     * result belongs to the current cache.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded once the running save finishes. loadFile and the loader receiver
     * clear it when that file is picked up, so it is never loaded twice.
     */
    private String queuedFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs of downloads that this service started or saw reported as DOWNLOADING. It is created
     * lazily and set back to null whenever the last entry is removed, which is why isPending and
     * every removal site check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Passed to each AudioCacheMap this service creates or adopts. It turns a deletion result into
     * either a DELETED broadcast or an ERROR broadcast whose message is the formatted
     * unable_to_delete_file string with the path.
     */
    private AudioCacheMap.FileDeletionListener deleteListener = new AudioCacheMap.FileDeletionListener() {
        public final void onFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Optional extra observer that receives each status change after the local broadcast has been
     * sent.
     */
    private CacheController.CacheStatusListener listener;
    /**
     * Field initializers run in textual order, so deleteListener above is already set when it is
     * passed here. Moving this line above it would hand the map a null listener. onCreate replaces
     * this map only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
    /**
     * Installed as the status listener of whichever map is current. Stamping lastChangeTime first
     * means any item state change makes hasUnsavedChanges true. It then sends STATUS_CHANGE
     * carrying the state's enum name and the URI.
     */
    private CacheController.CacheStatusListener statusBroadcaster = new CacheController.CacheStatusListener() {
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev663676.app797303.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev663676.app797303.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * The size argument given to every AudioCacheMap constructed by this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call uses the same notification id, so repeated calls replace one notification instead
     * of stacking new ones. The progress branch of FileDownloaderReceiver posts to that same id to
     * update its text and bar.
     */
    private void showForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing for a null or empty name. A null map removes the name's entry, and the registry
     * is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Persists the boolean "notfound_" + filename in the private "AudioCacheService" preferences,
     * so a file named "old.cache" becomes key "notfound_old.cache". apply() writes in the
     * background. mergeAndDeleteCache checks this flag so a merged or missing file is not
     * requested again.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (filename != null && filename.length() > 0 && (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null && (editor = prefs.edit()) != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Reads the flag written by markNotFound. It returns false for a null or empty name, when
     * preferences are unavailable, or when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        SharedPreferences prefs;
        if (filename == null || filename.length() <= 0 || (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Registers the map under the file name before starting the saver, so the map can be found in
     * the static registry by the name sent in the FILENAME extra. It is skipped when that same
     * file is already being saved, until the saver receiver clears savingFileName.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.FILENAME", filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered for the name, it installs a fresh empty map, registers it and asks
     * the loader to read the file. The later LOADED broadcast calls this again with load true and
     * finds the registered map. With a registered map, it attaches this service's listeners. When
     * load is true, items from the map currently in memory are merged into the registered one
     * before it becomes current. currentFileName is set last, after cacheMap is switched.
     */
    private void setCurrentFile(String filename, boolean load) {
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = this.statusBroadcaster;
            registerCache(filename, this.cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusBroadcaster;
            // The identity check keeps a map from being merged into itself.
            if (load && this.cacheMap != null && cache != this.cacheMap) {
                cache.merge(this.cacheMap);
            }
            this.cacheMap = cache;
        }
        this.currentFileName = filename;
    }

    /**
     * For example, a change at 1000 ms and a confirmed save at 1500 ms give false; another change
     * at 1600 ms gives true again.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. It uses the "audio_cache" channel that onCreate creates on Android O
     * and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Always saves the current in-memory map, even when the given name differs from
     * currentFileName, as with SAVE_CACHE given an explicit file name.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI twice still needs only one removal.
     */
    private void addPendingDownload(String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(filename);
    }

    final boolean isPending(String filename) {
        if (this.pendingDownloads == null || filename == null || !this.pendingDownloads.contains(filename)) {
            return false;
        }
        return true;
    }

    /**
     * This accessor and the ones below forward to the current map. After onDestroy sets cacheMap
     * to null they return false, "", or CacheItem.emptyItem().
     */
    public final boolean containsItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isItemReady(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isReady(fromUri);
        }
        return false;
    }

    public final String getItemName(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getName(fromUri);
        }
        return "";
    }

    public final String getItemPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        return CacheItem.emptyItem();
    }

    /**
     * Returns false unless caching is allowed and the item is ready. It returns true otherwise,
     * even when the item has no path and nothing is done. The item stays in the map: on success
     * its flag is cleared and its state is set back to READY. If the file is already gone, the
     * same update happens at once and no DELETED broadcast is sent.
     */
    public final boolean deleteItem(final String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CachePrefs.isCachingAllowed() || !this.cacheMap.isReady(fromUri)) {
            return false;
        }
        final String path = this.cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The deletion result arrives in this callback, which updates the map and
                // broadcasts DELETED, or broadcasts an ERROR naming the path.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    public final void onDeleted(boolean success) {
                        if (success) {
                            AudioCacheService.this.cacheMap.setFlag(fromUri, false);
                            AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(new String[]{path});
            } else {
                this.cacheMap.setFlag(fromUri, false);
                this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The resulting state change arrives later
     * as the downloader's CANCELLED broadcast. The current cache name goes with the request so
     * that broadcast can be matched to this cache.
     */
    public final void cancelDownload(String fromUri) {
        CacheItem.CacheState state;
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && ((state = this.cacheMap.getState(fromUri)) == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent("com.mivorio.dev663676.app797303.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev663676.app797303.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true without a new request when the URI is already pending. When overwrite is false
     * and the item is ready with its file still on disk, it re-sets READY and broadcasts
     * ALREADY_IN_CACHE instead of downloading. A ready item whose file is missing falls through to
     * a fresh download. It returns false when the URI is empty, no map exists, or caching is not
     * allowed.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cacheMap.isReady(fromUri)) {
                String path = this.cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (CachePrefs.isCachingAllowed()) {
                // Setting QUEUED first sends a status broadcast before the downloader has started.
                this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the target path is built; the
                // mkdirs result is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The path is generated and stored on the item, then read back for the TO_PATH
                // extra, so the item and the downloader agree on the file.
                final String path = this.cacheMap.makePath(fromUri);
                this.cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev663676.app797303.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev663676.app797303.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", autoplay);
                // Tagging the request with the cache name lets FileDownloaderReceiver apply the
                // result to this map, or forward it to the updater if another cache is current by
                // then.
                intent.putExtra("com.mivorio.dev663676.app797303.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.mivorio.dev663676.app797303.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev663676.app797303.extra.OVERWRITE", false);
                // Passed to the downloader as MIME types it must not accept; here the only one is
                // text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev663676.app797303.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Enters the foreground before the downloader starts. Each call adds one to
                // foregroundCount, which a later DOWNLOADED, CANCELLED or ERROR for this URI
                // removes.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added last, so the isPending check at the top dedupes any later request for this
                // URI until it ends.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped when the same file is already loading. Clearing a matching queuedFileName keeps the
     * saver receiver from starting this load a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(intent);
            if (filename.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public final void setItemProgress(String fromUri, int percentProgress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, percentProgress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(fromUri, flag);
        }
    }

    public final void setItemProgressState(String fromUri, int percentProgress, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressState(fromUri, percentProgress, state);
        }
    }

    /**
     * The name must be non-null, since length() is called on it. With no map, it just selects the
     * file. When no file was selected yet, it keeps the in-memory items by merging them into the
     * chosen cache. Otherwise the current cache is saved before switching. For example, going from
     * "a" to an unregistered "b" saves "a" and then installs an empty map while "b" loads.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap == null) {
                setCurrentFile(filename, false);
            } else if (!filename.equals(this.currentFileName)) {
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    // No cache was selected yet: keep what is already in memory
                    setCurrentFile(filename, true);
                    return;
                }
                saveCurrent();
                setCurrentFile(filename, false);
            }
        }
    }

    /**
     * Asks the loader to read another cache file for merging into the current one. It is skipped
     * for the current file and for files already marked not found. The outcome is handled by the
     * MERGE_AND_DELETE branches of AudioCacheLoaderReceiver; loadingFileName is not touched.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev663676.app797303.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Saves under currentFileName only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Re-registers the current map so the registry holds this exact object under its name before
     * the saver is started.
     */
    private void saveCurrent() {
        registerCache(this.currentFileName, this.cacheMap);
        saveCache(this.currentFileName);
    }

    /**
     * Every broadcast helper below uses the DEFAULT category so the same filters can match it, and
     * sends through the local broadcast manager only.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev663676.app797303.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev663676.app797303.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev663676.app797303.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no message text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev663676.app797303.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind hands out a new binder wrapping this instance.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcasting, storage, the notification channel and the four receivers. The null
     * checks mean each receiver is created and registered only once per instance.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        File downloads = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // storage is used then. The directory is static, so it applies to every AudioCacheMap.
        AudioCacheMap.directory = (downloads != null ? downloads : getFilesDir()).getPath();
        // Channels exist only from Android O on; earlier versions use the builder's settings
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound. VISIBILITY_SECRET hides the notification on a
            // secure lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map only when it is missing or is the EMPTY sentinel, then attaches the
        // status broadcaster in both cases.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusBroadcaster;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app797303.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev663676.app797303.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev663676.app797303.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev663676.app797303.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev663676.app797303.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev663676.app797303.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.mivorio.dev663676.app797303.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.mivorio.dev663676.app797303.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter2);
                // The saving and loading guards start empty once their receivers are listening, so
                // the first save or load for any file is allowed.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.LOADED");
            filter3.addAction("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter3.addAction("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.CANCELLED");
            filter3.addAction("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter3);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.mivorio.dev663676.app797303.AudioCacheUpdater.broadcast.SAVED");
            filter4.addAction("com.mivorio.dev663676.app797303.AudioCacheUpdater.broadcast.CANCELLED");
            filter4.addAction("com.mivorio.dev663676.app797303.AudioCacheUpdater.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter4);
            }
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so results from helper services, including the save
     * started here, are no longer seen by this instance. Clearing savingFileName beforehand means
     * startSaver runs even if a save of the same file was in progress. Detaching the listeners
     * stops maps still held in the static registry from calling into this destroyed service.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * A null intent or action would throw here. START_NOT_STICKY means the
     * system does not recreate the service with a null intent after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched exactly, and an unknown action falls through to START_NOT_STICKY
        // without doing anything.
        String filename2;
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev663676.app797303.AudioCache.action.START")) {
            // Nothing to do beyond starting the service
        } else if (action.equals("com.mivorio.dev663676.app797303.AudioCache.action.SAVE_CACHE")) {
            String filename3 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
            // With no FILENAME extra, the current file is used; for example, a missing extra with
            // current file "a" saves "a". If both are empty, startSaver ignores the request.
            if ((filename3 == null || filename3.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename3 = this.currentFileName;
            }
            // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save;
            // without it the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename3);
            }
        } else if (action.equals("com.mivorio.dev663676.app797303.AudioCache.action.LOAD_CACHE")) {
            String filename4 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
            // Same fallback as SAVE_CACHE. An empty result is ignored by loadFile.
            if ((filename4 == null || filename4.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename2 = this.currentFileName;
            } else {
                filename2 = filename4;
            }
            loadFile(filename2);
        } else if (action.equals("com.mivorio.dev663676.app797303.AudioCache.action.SET_ITEM")) {
            // Ignored
        } else if (action.equals("com.mivorio.dev663676.app797303.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", false);
            // The optional PendingIntent travels with the download request and is fired when the
            // file arrives with AUTOPLAY set.
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev663676.app797303.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Acts only on results for the file in savingFileName, so late results for an earlier file are
     * ignored. All three outcomes clear the guard and then start any queued load. Only SAVED
     * stamps lastSaveTime and re-broadcasts SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app797303.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev663676.app797303.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    // A queued file is handed to the loader once the save ends, whatever its
                    // outcome.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName2 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                if (fileName2 != null && fileName2.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName2);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename3 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                if (filename3 != null && filename3.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads, which install the loaded map for the current file, and merge
     * requests from mergeAndDeleteCache. For a plain LOADED, CANCELLED or ERROR, the file must
     * match the relevant guard. Merge failures and cancellations send no error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // The map registered for the merged file absorbs the current map's items and
                // becomes current under currentFileName. The merged file is then deleted from
                // private storage, marked not found, and dropped from the registry under its old
                // name.
                if (intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
                        if (cache != null) {
                            cache.deleteListener = AudioCacheService.this.deleteListener;
                            cache.statusListener = AudioCacheService.this.statusBroadcaster;
                            if (!(cache == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                cache.merge(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cache;
                            AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is looked for.
                            File f = AudioCacheService.this.getFileStreamPath(fileName);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // The merged cache file is deleted; the result is not used
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    public final void onDeleted(boolean success) {
                                    }
                                }).execute(new String[]{path});
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (AudioCacheService.cacheRegistry != null) {
                                AudioCacheService.cacheRegistry.remove(fileName);
                            }
                            merged = true;
                        }
                    }
                    // Stamping lastChangeTime makes the merged result count as unsaved, so the
                    // next saveIfChanged writes it under the current file.
                    if (merged) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    AudioCacheService.this.setCurrentFile(fileName, true);
                    if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                        AudioCacheService.this.queuedFileName = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName2 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                if (fileName2 != null && fileName2.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName2);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName3 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                // A merge source that is missing is marked so mergeAndDeleteCache does not ask for
                // it again. A missing file for a plain load sends a generic error instead.
                if (intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName3);
                } else if (fileName3 != null && fileName3.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName4 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.MERGE_AND_DELETE", false) && fileName4 != null && fileName4.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. For SAVED, the autoplay PendingIntent is fired if present,
     * and a CanceledException from it is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app797303.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key also ends its share of foregroundCount. For example, with two
                    // downloads running the count goes from 2 to 1 and the notification stays; the
                    // next end takes it to 0, saves changes and removes the notification.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // Not pending here, so only the DOWNLOADED broadcast is sent and the
                    // foreground count is left alone.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev663676.app797303.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.KEY");
                if (fromUri2 != null && fromUri2.length() > 0 && AudioCacheService.this.isPending(fromUri2)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri2);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * An event applies to the current map when it names the current cache, or when the current map
     * already holds the URI. Each terminal event (DOWNLOADED, CANCELLED, ERROR) releases the URI
     * from pendingDownloads. A URI counted as pending, or any event for the current cache, also
     * takes one from foregroundCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String path;
            boolean currentFile;
            String action = intent.getAction();
            String audioFileName = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.AUDIO_CACHE_FILENAME");
            if (audioFileName == null || !audioFileName.equals(AudioCacheService.this.currentFileName)) {
                currentFile = false;
            } else {
                currentFile = true;
            }
            if ("com.mivorio.dev663676.app797303.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI");
                // A DOWNLOADING report also adds the URI to pendingDownloads, covering downloads
                // this instance did not start itself; foregroundCount is not raised here.
                if (fromUri2 != null && fromUri2.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri2))) {
                    String path2 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(fromUri2, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri2);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev663676.app797303.extra.FROM_URI", fromUri2);
                    downloadingIntent.putExtra("com.mivorio.dev663676.app797303.extra.TO_PATH", path2);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.mivorio.dev663676.app797303.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri3 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI");
                if (fromUri3 == null || fromUri3.length() <= 0) {
                    return;
                }
                // The flag is set before the DOWNLOADED state, so the status broadcast already
                // finds the item marked.
                if (currentFile || AudioCacheService.this.cacheMap.contains(fromUri3)) {
                    String path3 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setFlag(fromUri3, true);
                    AudioCacheService.this.cacheMap.setState(fromUri3, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev663676.app797303.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URI is removed from pendingDownloads below; afterwards
                    // isPending would always be false.
                    boolean pending = currentFile || AudioCacheService.this.isPending(fromUri3);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri3);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri3, path3);
                    if (pending) {
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // Downloads for another cache file are recorded in that file by the updater
                if (!currentFile && (path = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.TO_PATH")) != null && audioFileName != null && audioFileName.length() > 0 && fromUri3 != null && fromUri3.length() > 0 && path.length() > 0) {
                    // Starts the updater as a foreground service. The request carries the
                    // downloader broadcast's extras, including any AUTOPLAY and AUTOPLAY_INTENT,
                    // plus the cache name, key and path.
                    Intent serviceIntent = new Intent("com.mivorio.dev663676.app797303.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    serviceIntent.putExtra("com.mivorio.dev663676.app797303.extra.AUDIO_CACHE_FILENAME", audioFileName);
                    serviceIntent.putExtra("com.mivorio.dev663676.app797303.extra.KEY", fromUri3);
                    serviceIntent.putExtra("com.mivorio.dev663676.app797303.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            } else if (!"com.mivorio.dev663676.app797303.FileDownloader.broadcast.PROGRESS".equals(action)) {
                if (!"com.mivorio.dev663676.app797303.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    if ("com.mivorio.dev663676.app797303.FileDownloader.broadcast.ERROR".equals(action)) {
                        String fromUri4 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI");
                        if (fromUri4 != null && fromUri4.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri4))) {
                            AudioCacheService.this.cacheMap.setState(fromUri4, CacheItem.CacheState.ERROR);
                            String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE");
                            // An empty or missing message falls back to the generic error;
                            // otherwise the downloader's message is sent with the URI.
                            if (errorMessage == null || errorMessage.length() <= 0) {
                                AudioCacheService.this.broadcastError();
                            } else {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("com.mivorio.dev663676.app797303.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory("android.intent.category.DEFAULT");
                                errorIntent.putExtra("com.mivorio.dev663676.app797303.extra.ERROR_MESSAGE", errorMessage);
                                errorIntent.putExtra("com.mivorio.dev663676.app797303.extra.FILE", fromUri4);
                                AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                            }
                            if (currentFile || AudioCacheService.this.isPending(fromUri4)) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(fromUri4);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }
                                AudioCacheService.this.foregroundCount--;
                                if (AudioCacheService.this.foregroundCount <= 0) {
                                    AudioCacheService.this.foregroundCount = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                } else {
                    String fromUri5 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI");
                    if (fromUri5 != null && fromUri5.length() > 0) {
                        if (currentFile || AudioCacheService.this.cacheMap.contains(fromUri5)) {
                            // Cancellation sends no broadcast of its own besides whatever the
                            // state change triggers; it only releases the pending URI and its
                            // foreground share.
                            AudioCacheService.this.cacheMap.setState(fromUri5, CacheItem.CacheState.CANCELLED);
                            if (currentFile || AudioCacheService.this.isPending(fromUri5)) {
                                if (AudioCacheService.this.pendingDownloads != null) {
                                    AudioCacheService.this.pendingDownloads.remove(fromUri5);
                                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                        AudioCacheService.this.pendingDownloads = null;
                                    }
                                }
                                AudioCacheService.this.foregroundCount--;
                                if (AudioCacheService.this.foregroundCount <= 0) {
                                    AudioCacheService.this.foregroundCount = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                    }
                }
            } else {
                String fromUri6 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.FROM_URI");
                if (fromUri6 != null && fromUri6.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri6))) {
                    // Both sizes default to 0 when absent. They are cast to int for the
                    // notification's progress bar, which holds sizes up to 2147483647 bytes.
                    long bytes = intent.getLongExtra("com.mivorio.dev663676.app797303.extra.PROGRESS_BYTES", 0);
                    long len = intent.getLongExtra("com.mivorio.dev663676.app797303.extra.TOTAL_BYTES", 0);
                    String path4 = intent.getStringExtra("com.mivorio.dev663676.app797303.extra.TO_PATH");
                    String fileName = "";
                    if (path4 != null) {
                        fileName = path4;
                        // Keeps the text after the last '/' or, when there is none, after the last
                        // '\'. For example, "music/a/track.mp3" shows
                        // as "track.mp3". A path with neither character is shown whole.
                        int slash = fileName.lastIndexOf('/');
                        if (slash < 0) {
                            slash = fileName.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileName = fileName.substring(slash + 1);
                        }
                    }
                    // Posting with the foreground notification's id updates that same
                    // notification's text and bar instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) len, (int) bytes, false).build());
                }
            }
        }
    }
}
