/*
 * Soundboard playback built on AudioService. onStartCommand maps each action string to a playback
 * call (play, pause, skip, stop, rewind, URL load, or the conditional pause and play). Audio focus
 * goes through focusListener, using an AudioFocusRequest on API 26 and above or stream focus
 * below, and focusState keeps a request or release from being repeated. A receiver registered in
 * onCreate and released in onDestroy turns "audio becoming noisy" broadcasts into a pause command
 * sent through onStartCommand.
 */
package com.mivorio.dev663676.app797303;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built on first use in getFocusRequest and then reused, so focus is requested and abandoned
     * with the same object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    void play(Intent intent) {
        // Restart from the beginning when a sound is played again while already playing
        if ((state == PlaybackState.Playing) && (player != null) && player.supports(PlaybackController.Capability.SEEK_TO))
            player.seekTo(0);

        super.play(intent);
    }

    @Override
    int getNotificationId()
    {
        return 1;
    }

    @Override
    int getPausedNotificationId() {
        return 2;
    }

    @Override
    protected void onTitleChanged(String title) {
    }

    @Override
    protected void onProgressChanged(String time, long length) {
    }

    @Override
    public String getPlayAction() {
        return "com.mivorio.dev663676.app797303.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.mivorio.dev663676.app797303.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.mivorio.dev663676.app797303.soundboard.action.STOP";
    }

    @Override
    public String getSkipAction() {
        return "com.mivorio.dev663676.app797303.soundboard.action.SKIP";
    }

    @Override
    public String getRewindAction() {
        return "com.mivorio.dev663676.app797303.soundboard.action.REWIND";
    }

    @Override
    protected void onCompleted() {
    }

    // Audio focus handling ////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    void requestFocus() {
        // AudioFocusRequest only exists from API 26 (O), so older versions ask for focus on the
        // music stream instead. focusState changes to Focused only when the listener reports
        // success, so a failed request is tried again on the next call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((focusState != AudioService.FocusState.Focused) && (focusListener != null) && focusListener.requestAudioFocus(getFocusRequest()))
                focusState = AudioService.FocusState.Focused;
        }
        else {
            if ((focusState != AudioService.FocusState.Focused) && (focusListener != null) && focusListener.requestAudioFocusForStream(AudioManager.STREAM_MUSIC))
                focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Short-circuit checks in this class test focusListener for null before calling here,
            // so the listener captured in the request is non-null on those paths. Because the
            // request sets WillPauseWhenDucked, the system does not duck automatically and the
            // listener is notified instead.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Calling onStartCommand directly runs the pause synchronously in this service,
                // through the same dispatch as external commands. The action matches
                // getPauseAction, which leads to pause(true).
                final    Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
                        i.putExtra("com.mivorio.dev663676.app797303.extra.IGNORE_PAUSE_IF_STOPPED", true);
                        onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The release is tried only while Focused. If abandoning fails, the state stays
            // Focused, so a later call tries again.
            if ((focusState == AudioService.FocusState.Focused) && (focusListener != null) && focusListener.abandonAudioFocusRequest(getFocusRequest()))
                focusState = AudioService.FocusState.Unfocused;
        }
        else {
            if ((focusState == AudioService.FocusState.Focused) && (focusListener != null) && focusListener.abandonAudioFocus())
                focusState = AudioService.FocusState.Unfocused;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context. A failed registration is swallowed so that
            // service creation still completes.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ignored) { }
    }

    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering can throw if registration failed earlier. That exception is ignored so
            // shutdown continues.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored) { }
    }

    @Override
    protected void onPlayStarted() {

    }

    @Override
    protected void onPauseStarted() {

    }

    @Override
    protected void onStopped() {
    }

    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is built. With the title "Bell", the
        // text becomes "Bell (" + the playing string + ")".
        setPlaybackState(PlaybackState.Playing);

        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no command and is skipped.
        if (intent != null) {
            final String action = intent.getAction();
            // Each constant is compared with constant.equals(action), so an intent with a null
            // action matches no branch and throws nothing.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev663676.app797303.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev663676.app797303.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev663676.app797303.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return Service.START_NOT_STICKY;
    }
}
