package com.mivorio.dev663676.app797303;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: a CacheItem for each track uri, kept in the order the uris came in.
 * Past its size the oldest entry is dropped and its downloaded file deleted. Every method locks the
 * map, since the service, the screens' sync tasks and the saver's worker thread all use it.
 * A cache file holds the entry count, then for each entry its uri, state name, downloaded flag,
 * file name and progress, written with DataOutputStream.
 */
public class AudioCacheMap {
    /** Holds nothing: every entry put in is dropped at once. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Where the downloads go; AudioCacheService sets it in onCreate. */
    static volatile String directory = "";

    volatile CacheController.CacheStatusListener statusListener;
    volatile FileDeletionListener deleteListener;
    private final Map<String, CacheItem> items;

    public interface FileDeletionListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    AudioCacheMap(final int maxSize, FileDeletionListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    File file = new File(directory, eldest.getValue().fileName);
                    boolean deleted = file.delete() || !file.exists();
                    FileDeletionListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The entry for the uri, made on first use. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.emptyItem();
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** Ready means recorded as downloaded. */
    synchronized boolean isReady(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    synchronized String getName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    synchronized String getPath(String fromUri) {
        String name = getName(fromUri);
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    /** A copy of the entry, or the empty item for an unknown uri. */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? copy(item) : CacheItem.emptyItem();
    }

    synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Tells the status listener, if any. */
    synchronized void setState(String fromUri, CacheItem.CacheState state) {
        item(fromUri).state = state;
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    synchronized void setFlag(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    synchronized void setProgress(String fromUri, int percentProgress) {
        item(fromUri).progress = percentProgress;
    }

    synchronized void setProgressState(String fromUri, int percentProgress, CacheItem.CacheState state) {
        item(fromUri).progress = percentProgress;
        setState(fromUri, state);
    }

    /** Keeps the path's file name; the file lives in the cache directory. */
    synchronized void setPath(String fromUri, String path) {
        item(fromUri).fileName = new File(path).getName();
    }

    /** A file in the cache directory named after the uri, with its hash in front to keep uris apart. */
    String makePath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode()) + "-" + URLUtil.guessFileName(fromUri, null, null);
        return new File(directory, name).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /** Takes in the other map's entries; they win over this map's. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }

    /** Throws FileNotFoundException for a missing file; a map read back has no listeners. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
