package com.mivorio.dev663676.app797303;

import android.media.MediaPlayer;

/**
 * The MediaPlayer AudioService plays one item with, and what that item allows. It marks the player
 * prepared before AudioService hears of it.
 */
class PlaybackController implements MediaPlayer.OnPreparedListener {

    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    volatile boolean prepared;
    private final AudioService service;
    private final boolean live;

    PlaybackController(AudioService service, boolean live) {
        this.service = service;
        this.live = live;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onPrepared(mp);
    }

    /** A live stream cannot seek. */
    boolean supports(Capability capability) {
        return !live;
    }

    void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }
}
