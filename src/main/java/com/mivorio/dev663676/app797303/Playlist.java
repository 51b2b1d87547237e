package com.mivorio.dev663676.app797303;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of audio items with a current index and the modes AudioService plays it with. A new
 * playlist's current index is 0 (-1 when it is empty), so Play without a selection plays the first
 * track.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of a track. */
    enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The assets folder the tracks and asset playlists are under. */
    private static final String AUDIO_FOLDER = "audio";

    String id = "";
    String title = "";
    String audioFolder = AUDIO_FOLDER;
    String ownerClassName = "";
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    boolean fitWidth;
    String scaleType = "";
    boolean fitHeight;
    int quality;

    private final List<AudioItem> items;
    /** The shuffled play order, made when first needed. */
    private List<Integer> order;
    private volatile int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when a track list has a `playlist` entry, which a playlist manager must expand. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains("playlist");
    }

    /** Nothing needs preparing before a merge; kept for the screens' merge step. */
    static void beginMerge() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index is ignored. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist by id, whatever its items. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    boolean isSameInstance(Playlist other) {
        return this == other;
    }

    boolean contentEquals(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and returns false when there is none. At the end of the list OFF
     * stops and the other modes wrap; the end of a track (AUTOMATIC) with ONE_TRACK stays put.
     */
    boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return move(1);
    }

    boolean previous() {
        return move(-1);
    }

    /** Makes a new random play order; the items keep their indexes. */
    void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    private boolean move(int step) {
        int size = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && order == null) {
            shuffle();
        }
        int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + step;
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.OFF || size == 0) {
                return false;
            }
            position = (position + size) % size;
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /** Reads the stream as UTF-8 text and closes it. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's private files: load reads the file, parse makes
     * the playlist, save writes the playlist given to the constructor.
     */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** The file's modification time, in epoch milliseconds. */
        long lastModified;
        private final Playlist playlist;
        private String json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                json = readText(context.openFileInput(filename));
                lastModified = context.getFileStreamPath(filename).lastModified();
            } finally {
                setState(json != null ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        Playlist parse(Context context) throws IOException {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(entry.getString("source")), entry.getString("uri"),
                            entry.getString("title"), entry.getString("description"));
                    item.artist = entry.getString("artist");
                    item.album = entry.getString("album");
                    item.year = entry.getString("year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = object.getString("id");
                playlist.title = object.getString("title");
                playlist.audioFolder = object.getString("audioFolder");
                playlist.ownerClassName = object.getString("ownerClassName");
                playlist.source = PlaylistSource.valueOf(object.getString("source"));
                playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                playlist.fitWidth = object.getBoolean("fitWidth");
                playlist.scaleType = object.getString("scaleType");
                playlist.fitHeight = object.getBoolean("fitHeight");
                playlist.quality = object.getInt("quality");
                playlist.setCurrentIndex(object.getInt("currentIndex"));
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            boolean saved = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("audioFolder", playlist.audioFolder).put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("fitWidth", playlist.fitWidth)
                        .put("scaleType", playlist.scaleType).put("fitHeight", playlist.fitHeight)
                        .put("quality", playlist.quality).put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                out.write(object.toString().getBytes("UTF-8"));
                saved = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setState(saved ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        /** A cancel set from another thread is never overwritten. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the screens' settings and their track arrays. The screens' expanders
     * keep the application context, with which the managers' expanders open asset playlists.
     */
    static class PlaylistExpander {
        private static Context appContext;

        String id = "";
        String title = "";
        String ownerClassName = "";
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        boolean fitWidth;
        String scaleType = "";
        boolean fitHeight;
        int quality;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one item per entry of the four parallel arrays; a `playlist` entry (an M3U under the
         * asset folder, or at an http URL) is replaced by the tracks it lists. A cancel stops it
         * between entries; an M3U that cannot be read fails it, and build() then returns null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("playlist".equals(types[i])) {
                        addM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US)),
                                files[i], titles[i], descriptions[i]));
                    }
                }
                setState(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Each M3U entry takes its title from #EXTINF. A URL entry is live when its length is -1,
         * else a remote file; any other entry is an asset.
         */
        private void addM3u(String file, String description) throws IOException {
            String text = readText(file.contains("://") ? new URL(file).openStream()
                    : appContext.getAssets().open(AUDIO_FOLDER + "/" + file));
            String length = "";
            String title = null;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    AudioItem.Source source = !line.contains("://") ? AudioItem.Source.ASSET
                            : "-1".equals(length) ? AudioItem.Source.LIVE : AudioItem.Source.URL;
                    items.add(new AudioItem(source, line, title != null ? title : line, description));
                    length = "";
                    title = null;
                }
            }
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Null when expanding failed. */
        Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.fitWidth = fitWidth;
            playlist.scaleType = scaleType;
            playlist.fitHeight = fitHeight;
            playlist.quality = quality;
            return playlist;
        }
    }
}
