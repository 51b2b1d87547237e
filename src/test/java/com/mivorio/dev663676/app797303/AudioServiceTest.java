/*
 * Tests AudioService and SoundboardService with Robolectric's media player shadow. setUp registers
 * three fake tracks at local URLs, each with a duration of 3000 ms and no preparation delay, so no
 * network is used. bind creates the service, takes the instance from the ServiceBinder's reference
 * and gives it the playlist. send delivers action intents through the same controller and idles
 * the main looper. events turns the recorded broadcasts into short strings and clears them, so
 * each call sees only what happened since the last.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String STATE_CHANGED = "com.mivorio.dev663676.app797303.broadcast.STATE_CHANGED";
    private static final String TEXT_CHANGED = "com.mivorio.dev663676.app797303.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String[] TITLES = {"One", "Two", "Three"};

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private ServiceController<? extends AudioService> controller;

    @Before
    public void setUp() {
        List<AudioItem> items = new ArrayList<>();
        for (String title : TITLES) {
            String url = "http://127.0.0.1:8080/" + title + ".ogg";
            // The shadow serves this info for a data source made from the same URL string; the URL
            // is never fetched.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
            items.add(new AudioItem(AudioItem.Source.URL, url, title, ""));
        }
        playlist = new Playlist(items);
        playlist.id = "test/playlist";
    }

    /** Binds as the screens do and hands the service the playlist. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        Intent start = new Intent("com.mivorio.dev663676.app797303.audio.action.START", null, app, serviceClass);
        ServiceController<T> created = Robolectric.buildService(serviceClass, start).create();
        controller = created;
        @SuppressWarnings("unchecked")
        T service = (T) ((ServiceBinder) created.get().onBind(start)).reference.get();
        service.setPlaylist(playlist);
        return service;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, controller.get().getClass());
        // A negative index sends no TRACK_INDEX extra, so the service acts on its current track.
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev663676.app797303.extra.TRACK_INDEX", trackIndex);
        }
        // withIntent replaces the controller's intent before startCommand delivers it, and idle(0)
        // then runs the work it posted.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Advancing the looper clock runs delayed tasks; for example, 3000 ms reaches the end of a
        // fake track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts as "text:<now playing>" and state names, in order. */
    private static List<String> events(Broadcasts broadcasts) {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            events.add(TEXT_CHANGED.equals(intent.getAction())
                    ? "text:" + intent.getStringExtra("com.mivorio.dev663676.app797303.extra.NOW_PLAYING_TEXT")
                    : intent.getStringExtra("com.mivorio.dev663676.app797303.extra.STATE"));
        }
        broadcasts.received.clear();
        return events;
    }

    @Test
    public void playWithTrackIndexReportsAndNotifies() {
        Broadcasts broadcasts = new Broadcasts(app, STATE_CHANGED, TEXT_CHANGED);
        AudioService service = bind(AudioService.class);

        send(service.getPlayAction(), 1);

        // Playing a given index first announces its text, then Preparing, then Playing.
        assertEquals(Arrays.asList("text:Two", "Preparing", "Playing"), events(broadcasts));
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertTrue(service.player.mediaPlayer.isPlaying());
        // The foreground notification shows the playing title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void controlsPauseStopAndMove() {
        Broadcasts broadcasts = new Broadcasts(app, STATE_CHANGED, TEXT_CHANGED);
        AudioService service = bind(AudioService.class);
        send(service.getPlayAction(), 0);
        // After 1000 ms of play, pause and play keep the position at 1000; rewind sets it to 0.
        idle(1000);

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertFalse(service.player.mediaPlayer.isPlaying());
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getPosition());
        send(service.getRewindAction(), -1);
        assertEquals(0, service.getPosition());
        // Clears the events so far, so the next check sees only the moves.
        events(broadcasts);

        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("text:Two", "Preparing", "Playing"), events(broadcasts));
        send(service.getSkipAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        // Skip moved to "Three", like next, and previous returns to index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("text:Three", "Preparing", "Playing", "text:Two", "Preparing", "Playing"), events(broadcasts));

        send(service.getStopAction(), -1);
        // Stopping emits only Stopped, unprepares the player and leaves the foreground.
        assertEquals(Arrays.asList("Stopped"), events(broadcasts));
        assertFalse(service.isPrepared());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsRepeatModes() {
        AudioService service = bind(AudioService.class);
        // With ONE_TRACK, the end of track 2 after 3000 ms restarts it at position 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        idle(3000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, service.getPosition());

        // With ALL_TRACKS, the end of the last track wraps to "One".
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        idle(3000);
        assertEquals("One", service.getCurrentItem().title);

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, next from the last track returns false and leaves the index; playing it to its
        // end stops at index 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        send(service.getPlayAction(), 2);
        idle(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void soundboardRestartsTakesFocusAndPausesWhenNoisy() {
        SoundboardService service = bind(SoundboardService.class);
        ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        send(service.getPlayAction(), 0);
        // Playing takes audio focus with the service's own focus request.
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertSame(service.getFocusRequest(), audioManager.getLastAudioFocusRequest().audioFocusRequest);
        idle(1000);
        assertEquals(1000, service.getPosition());

        // Playing the same sound again restarts it from 0.
        send(service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.player.mediaPlayer.isPlaying());

        // The becoming-noisy broadcast pauses playback and abandons the same focus request.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.FocusState.Unfocused, service.focusState);
        assertSame(service.getFocusRequest(), audioManager.getLastAbandonedAudioFocusRequest());

        // at the sound's end the soundboard stops, gives the focus back and leaves the foreground
        send(service.getPlayAction(), 0);
        idle(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.FocusState.Unfocused, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
