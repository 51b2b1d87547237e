/*
 * Actions arrive in onStartCommand and go to play, pause, stop, skip and the other handlers.
 * playItem releases the old PlaybackController, builds a new one and prepares it asynchronously.
 * setPlaybackState starts the MediaPlayer when asked for Playing, copies the state into the
 * playlist, broadcasts STATE_CHANGED and then updates the notification through onPlayStarted,
 * onPauseStarted or onStopped. A PLAY for a playlist not yet held parks the intent in pendingPlay
 * and marks this service in the static waiting field, and playback resumes on the main thread when
 * onPlaylistLoaded delivers that playlist. focusState tracks the audio focus, so the AudioManager
 * is only called when the focus state changes, and completion advances the playlist or else stops
 * the service.
 */
package com.mivorio.dev663676.app797303;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer, handles the actions the screens send and reports
 * through local broadcasts, with a notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. The value is also copied to the
     * playlist's playerState and sent by name in STATE_CHANGED.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Whether this service holds the audio focus; requestFocus and abandonFocus check it, so
     * repeated calls do not reach the AudioManager.
     */
    enum FocusState { Focused, Unfocused }

    /**
     * Each full action, extra or broadcast name is one of these prefixes plus a suffix such as
     * PLAY or STATE_CHANGED.
     */
    private static final String ACTION = "com.mivorio.dev663676.app797303.audio.action.";
    private static final String EXTRA = "com.mivorio.dev663676.app797303.extra.";
    private static final String BROADCAST = "com.mivorio.dev663676.app797303.broadcast.";
    /**
     * The id of the low-importance channel that onCreate creates on Android O and later.
     */
    private static final String CHANNEL = "audio_playback";

    /** The service whose PLAY waits for a playlist from a playlist manager. */
    private static volatile AudioService waiting;

    /**
     * It is volatile because the getters may read it on other threads; only setPlaybackState
     * writes it.
     */
    volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * It is null when nothing is loaded. playItem replaces it for every track, and releasePlayer
     * releases its MediaPlayer and clears it.
     */
    volatile PlaybackController player;
    FocusState focusState = FocusState.Unfocused;
    FocusListener focusListener;
    int retryCount;

    private volatile Playlist playlist;
    /**
     * The item last given to playItem; it can be a one-off URL item that is not in the playlist.
     */
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    private String notificationText = "";
    /**
     * The PLAY intent waiting for its playlist; it is cleared when playLoaded takes it or when the
     * load intent was cancelled.
     */
    private Intent pendingPlay;
    /**
     * Built once by getFocusRequest, so abandoning passes the same object that was requested.
     */
    private AudioFocusRequest audioFocusRequest;
    private NotificationManager notificationManager;
    /**
     * Lets playlist loads delivered on a worker thread be played on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Holds the audio focus through the AudioManager and pauses while another app has it. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestAudioFocusForStream(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus resumes only a paused service, through a PLAY intent with no extras,
            // so play keeps the playlist's current index and the loaded item goes on.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                playIfPaused(new Intent(getPlayAction()));
            } else if (focusChange < 0) {
                focusState = FocusState.Unfocused;
                pauseIfPlaying();
            }
        }
    }

    /** Called by the playlist managers on their worker thread after a load. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // waiting is read once, so an onDestroy that clears it cannot null it between the check
        // and the post.
        final AudioService service = waiting;
        if (service != null) {
            service.handler.post(() -> service.playLoaded(loaded));
        }
    }

    /** The screens hand an expanded playlist over through setPlaylist, so nothing is done here. */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because FocusListener calls getSystemService when it is built, which needs
        // the service's context to be ready.
        focusListener = new FocusListener();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player and focus are released. waiting is cleared only if it still points at this
        // service, so a load finishing later is dropped.
        releasePlayer();
        abandonFocus();
        if (waiting == this) {
            waiting = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START only starts the service; null intents and unknown actions are ignored. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((ACTION + "URL").equals(action)) {
                loadUrl(intent);
            } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * onStartCommand compares against these getters, so a subclass that overrides one changes
     * which action it accepts.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * The paused notification uses a different id, so each one can be posted and cancelled
     * separately.
     */
    int getNotificationId() {
        return 3;
    }

    int getPausedNotificationId() {
        return 4;
    }

    /**
     * Plays TRACK_INDEX (else the current index) of the service's playlist; the item already
     * loaded goes on or resumes. A PLAYLIST_ID naming another playlist sends PLAYLIST_LOAD_INTENT
     * and plays once onPlaylistLoaded delivers that playlist.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Playback is deferred when the id differs from the held playlist or no playlist is held;
        // without a load intent the request is simply dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    // Both fields are set before send, so the delivered playlist finds the request
                    // waiting.
                    pendingPlay = intent;
                    waiting = this;
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // waiting stays set, but playLoaded then finds no intent and does nothing.
                    pendingPlay = null;
                }
            }
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used. With no playlist the default
        // is -1, but item is then null and the call ends.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same track is loaded and not stopped, so it is resumed without reloading. A prepared
        // player is set to Playing, which starts it, and one still preparing stays Preparing until
        // onPrepared.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            requestFocus();
            setPlaybackState(isPrepared() ? PlaybackState.Playing : PlaybackState.Preparing);
        } else {
            playItem(item);
        }
    }

    private void playLoaded(Playlist loaded) {
        Intent intent = pendingPlay;
        // A playlist with another id, such as an older load, is ignored and the intent keeps
        // waiting. After setPlaylist, play finds the ids equal and goes on to the track.
        if (intent != null && loaded != null && loaded.id.equals(intent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            pendingPlay = null;
            setPlaylist(loaded);
            play(intent);
        }
    }

    /** The now-playing text is set before Preparing goes out; Playing follows onPrepared. */
    private void playItem(AudioItem item) {
        // The old player is released and the item switched before TRACK_CHANGED and the new text
        // go out; focus is taken before the new controller is built.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title);
        requestFocus();
        player = new PlaybackController(this, item.source.isLive());
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's audioFolder, so folder audio and uri
                // a.mp3 give audio/a.mp3. MediaPlayer allows closing the descriptor once
                // setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.mediaPlayer.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so onPrepared finds it unless a pause or stop
            // came in between.
            setPlaybackState(PlaybackState.Preparing);
            player.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening or setting the source takes the normal error path, a
            // stop followed by an ERROR broadcast.
            onError(player.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // With player null, isPrepared is false, so position and duration give -1 and seeking
            // does nothing.
            player.mediaPlayer.release();
            player = null;
        }
    }

    /** A pause while preparing keeps the prepared player paused. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (state == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished controller is kept to tell whether onCompleted started another track. If
        // player is still the same one, nothing followed, so the service stops.
        PlaybackController finished = player;
        onCompleted();
        if (player == finished && state != PlaybackState.Stopped) {
            stop();
        }
    }

    /** ERROR goes out after stop, so the screens show it instead of the Stopped state's blank title. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message carries the current item's title, or an empty title before the first item.
        String message = getString(R.string.audio_error_playing, getTitle());
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    /**
     * Playback starts here, so a subclass whose onPrepared only sets Playing starts the player too,
     * and a completed player starts again.
     */
    void setPlaybackState(PlaybackState newState) {
        if (newState == PlaybackState.Playing && isPrepared() && !player.mediaPlayer.isPlaying()) {
            player.mediaPlayer.start();
        }
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
        // The hooks run after the broadcast. Preparing runs none, so no foreground notification
        // shows until Playing.
        if (newState == PlaybackState.Playing) {
            onPlayStarted();
        } else if (newState == PlaybackState.Paused) {
            onPauseStarted();
        } else if (newState == PlaybackState.Stopped) {
            onStopped();
        }
    }

    /** A user's pause (true) also gives the audio focus back. */
    void pause(boolean abandon) {
        // Only Playing or Preparing can pause. A pause while preparing skips MediaPlayer.pause,
        // and onPrepared then leaves the player unstarted.
        if (state != PlaybackState.Playing && state != PlaybackState.Preparing) {
            return;
        }
        if (isPrepared()) {
            player.mediaPlayer.pause();
        }
        if (abandon) {
            abandonFocus();
        }
        setPlaybackState(PlaybackState.Paused);
    }

    void stop() {
        // Player and focus are released and the foreground notification removed before Stopped is
        // broadcast; onStopped then cancels the paused notification, and stopSelf comes last.
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Plays the next track of the playlist. */
    void skip() {
        // When next returns false nothing changes and the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    private void previous() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    void rewind() {
        // Seeks to the start only if the prepared player supports seeking.
        seekTo(0);
    }

    /** Plays the intent's data URL as a one-off item. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL is both uri and title. The playlist is not changed, so its current item may
            // differ from getCurrentItem afterwards.
            playItem(new AudioItem(AudioItem.Source.URL, url, url, ""));
        }
    }

    /** Pauses for a while, keeping the audio focus request. */
    void pauseIfPlaying() {
        // Unlike pause, this leaves a track that is still Preparing alone.
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a Paused service resumes; a stopped one ignores the intent.
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    void seekTo(int msec) {
        if (isPrepared() && player.supports(PlaybackController.Capability.SEEK_TO)) {
            player.seekTo(msec);
            // POSITION_CHANGED carries the requested msec, not a position read back from the
            // player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", msec));
        }
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The item being played, which need not be the playlist's current one; null before the first. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPrepared() {
        return player != null && player.prepared;
    }

    /** Preparing counts as playing, as the screens' controls show it. */
    boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item comes from the network rather than the app's assets. */
    boolean isStreaming() {
        // True only while a player exists and the item is not an asset.
        return player != null && currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds, or -1 when nothing is prepared. */
    int getPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when nothing is prepared. */
    int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL shuffle and repeat OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The screens always pass false; the service has no automatic resume, so nothing is kept. */
    void setAutoAdvance(boolean autoAdvance) {
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void requestFocus() {
        // Focus is asked for only when not held: with the cached request on O and later, and for
        // STREAM_MUSIC before that. focusState becomes Focused only when the request is granted,
        // so a refused request is tried again on the next call.
        if ((focusState != FocusState.Focused) && (focusListener != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(getFocusRequest())
                : focusListener.requestAudioFocusForStream(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    AudioFocusRequest getFocusRequest() {
        // Built once and reused, since abandonAudioFocusRequest needs the same request that was
        // granted.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void abandonFocus() {
        // The state leaves Focused only when the AudioManager confirms; otherwise it stays
        // Focused.
        if ((focusState == FocusState.Focused) && (focusListener != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocusRequest(getFocusRequest())
                : focusListener.abandonAudioFocus())) {
            focusState = FocusState.Unfocused;
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** The playing notification; the service runs in the foreground while it shows. */
    void showNotification() {
        // The paused notification is cancelled first, so only the playing one shows.
        notificationManager.cancel(getPausedNotificationId());
        startForeground(getNotificationId(), buildNotification(notificationText, android.R.drawable.ic_media_play));
    }

    /** Tapping the notification opens the playlist's screen. */
    private Notification buildNotification(String text, int icon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setShowWhen(false);
        Playlist current = playlist;
        // Without an owner class name the notification has no tap action.
        if (current != null && !current.ownerClassName.isEmpty()) {
            Intent intent = new Intent().setClassName(this, current.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means a newer notification replaces the
            // extras of an earlier pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        // The text is stored, broadcast and passed to onTitleChanged, which by default only sets
        // notificationText for the next notification built; a notification already showing is not
        // rebuilt.
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
        onTitleChanged(text);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onTitleChanged(String title) {
        setNotificationText(title);
    }

    /** A hook for subclasses; the screens poll getPosition themselves. */
    protected void onProgressChanged(String time, long length) {
    }

    /** At the end of a track the playlist moves on by its repeat mode; onCompletion stops when nothing follows. */
    protected void onCompleted() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        }
    }

    protected void onPlayStarted() {
        // Each change to Playing posts the foreground notification again with the current text.
        showNotification();
    }

    /** The service leaves the foreground and shows a paused notification. */
    protected void onPauseStarted() {
        // stopForeground(true) removes the playing notification. The paused one is posted under
        // its own id with the pause icon, so a title Song gives "Song (" plus the
        // audio_notification_paused string plus ")".
        stopForeground(true);
        notificationManager.notify(getPausedNotificationId(), buildNotification(
                notificationText + " (" + getString(R.string.audio_notification_paused) + ")", android.R.drawable.ic_media_pause));
    }

    protected void onStopped() {
        // Removes the paused notification; stop has already removed the playing one with
        // stopForeground.
        notificationManager.cancel(getPausedNotificationId());
    }
}
