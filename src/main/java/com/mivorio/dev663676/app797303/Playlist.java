package com.mivorio.dev663676.app797303;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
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

    String id = "";
    String title = "";
    String audioFolder = "audio";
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

    /** Builds a playlist from the screens' settings and their track arrays. */
    static class PlaylistExpander {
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

        PlaylistExpander(Context context) {
        }

        /** Adds one item per entry of the four parallel string arrays. */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US)), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        Playlist build() {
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
