package com.mivorio.dev663676.app797303;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's details. The screens keep the one that runs in a single field so
 * they can cancel it; its result reaches them on the main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a track's tags; an absent tag is "". */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private static final int[] TAG_KEYS = {
        MediaMetadataRetriever.METADATA_KEY_TITLE,
        MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_YEAR,
    };

    /**
     * Reads title, album, artist and year from the retriever's source ("" where absent, also when no
     * source could be set), then releases the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[TAG_KEYS.length];
        for (int i = 0; i < tags.length; i++) {
            String tag = retriever.extractMetadata(TAG_KEYS[i]);
            tags[i] = tag != null ? tag : "";
        }
        try {
            retriever.release();
        } catch (IOException e) {
            // the tags are read already
        }
        return tags;
    }
}
