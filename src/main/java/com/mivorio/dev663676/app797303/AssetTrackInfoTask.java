package com.mivorio.dev663676.app797303;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as the AssetFileDescriptor it is executed with (and closes
 * it), and hands them to the listener.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            // not a readable audio file: no tags
        }
        try {
            files[0].close();
        } catch (IOException e) {
            // nothing more is read from it
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
