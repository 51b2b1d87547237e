/*
 * Robolectric tests drive the Audio316397 screen with a ScreenDriver that supplies the application
 * and the AudioService, and that idles, relays, delivers and waits. Most tests open the screen and
 * wait until the playlist manager has produced a saved four-track list. They then act through
 * rows, buttons, the toolbar menu and row context menus, and check rows, player state, toasts,
 * preferences, dialogs and broadcasts. Each test leaves its activity in controller, and tearDown
 * pauses, stops and destroys it.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio316397Test {
    /**
     * Prefix shared by the playlist manager's actions and broadcasts.
     */
    private static final String MANAGER = "com.mivorio.dev663676.app797303.Audio316397.PlaylistManager.";

    /**
     * JUnit 4 makes a new instance for each test, so each test starts with a fresh driver and
     * service.
     */
    private final ScreenDriver driver = new ScreenDriver();
    private final Application app = driver.app;
    private final AudioService service = driver.audioService;
    private ActivityController<Audio316397> controller;
    private Audio316397 activity;

    /** Waits for the screen to start an intent with this action, relaying the others. */
    private Intent started(String action) throws Exception {
        // Polls for up to 10 s in 20 ms steps. Each round drains the started services and delivers
        // those with another action, so that chains such as LOAD followed by EXPAND can go on. The
        // test fails when the wanted action never appears.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ScreenDriver.idle(0);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
                driver.deliver(intent);
            }
        }
        fail("not started: " + action);
        // Never reached, because fail throws; it is needed only so the method compiles.
        return null;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles of the list's rows. */
    private List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        // A missing adapter yields no titles rather than an exception.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // The cast is needed because getItem returns Object.
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Opens the screen and waits for its list, which the manager loads, expands and saves. */
    private void open(Intent intent) throws Exception {
        // setup takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(Audio316397.class, intent).setup();
        activity = controller.get();
        // Waits for both the row count and the SAVED status, so the steps that follow see the
        // final list.
        driver.await(() -> rows().size() == 4 && Audio316397_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        driver.relay();
    }

    /** Long-presses a row and picks the entry of the menu group. */
    private void rowMenu(int row, int group) {
        // The assertion fails the test when the row or its menu entry could not be long-pressed.
        assertTrue(ScreenDriver.longPress(activity, list(), row, group));
    }

    /** Asks for a row's track info and returns the dialog's texts (title, artist, album, year), closing it. */
    private List<String> trackInfo(int row) throws Exception {
        // Opens the track-info entry from the row's menu, then waits for the flag the screen keeps
        // while that dialog shows.
        rowMenu(row, 6);
        driver.await(() -> activity.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Hidden fields count as "", so absent tags compare equal to empty strings.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle(0);
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        return texts;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndRefreshExpandsAgain() throws Exception {
        Broadcasts expanded = new Broadcasts(app, MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // Built without open, so the LOAD and EXPAND services can be stepped one at a time.
        controller = Robolectric.buildActivity(Audio316397.class).setup();
        activity = controller.get();
        assertEquals("Audio Playlist", activity.getSupportActionBar().getTitle().toString());

        driver.deliver(started(MANAGER + "action.LOAD"));
        Intent expand = started(MANAGER + "action.EXPAND");
        // After LOAD alone, no list has been saved yet.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio316397_PlaylistManager.readStatus(activity));
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        driver.deliver(expand);
        driver.await(() -> rows().size() == 4 && Audio316397_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertEquals(Arrays.asList("Spring", "Summer", "Autumn", "Winter"), rows());
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        // The adapter and the service share the same item objects.
        assertSame(((PlaylistAdapter) list().getAdapter()).getItem(3), service.getPlaylist().getItem(3));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        expand = started(MANAGER + "action.EXPAND");
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        driver.deliver(expand);
        // The second PLAYLIST_EXPANDED broadcast shows that the refresh expanded the list again.
        driver.await(() -> expanded.received.size() == 2 && !menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Spring", "Summer", "Autumn", "Winter"), rows());
    }

    @Test
    public void tapPlaysAndTheControlsFollow() throws Exception {
        open(null);
        list().getChildAt(1).performClick();
        driver.await(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Summer", text(R.id.track_title).getText().toString());
        // The total time of "Summer" is shown in m:ss form, here as three seconds.
        assertEquals("0:03", text(R.id.time_total).getText().toString());
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio316397.class.getName(), opens.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, list().getChildAt(0).findViewById(R.id.row_state).getVisibility());
        // After idling for 2000, the seek bar's progress in milliseconds divided by 1000 is 2.
        ScreenDriver.idle(2000);
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current).getText().toString());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Autumn", text(R.id.track_title).getText().toString());
        click(R.id.prev);
        assertEquals("Summer", text(R.id.track_title).getText().toString());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user move to 2500 ms shows "0:02", because the whole seconds of 2500 ms are 2. The
        // seek reaches the service only after idling.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", text(R.id.time_current).getText().toString());
        ScreenDriver.idle(0);
        assertEquals(2500, service.getPosition());

        shadowOf(activity).clickMenuItem(R.id.stop);
        driver.await(() -> service.getState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stopping resets the elapsed time to "0:00".
        assertEquals("0:00", text(R.id.time_current).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open(null);
        // The screen keeps its shuffle and repeat modes in this preferences file, by enum name.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev663676.app797303.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Reopening checks that the menu and the service restore the modes from the preferences.
        controller.pause().stop().destroy();
        open(null);
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Maps asset file descriptors to "asset@offset" keys, so the metadata added for
        // springSource matches the source the screen sets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor spring = app.getAssets().openFd("audio/spring.ogg");
        DataSource springSource = DataSource.toDataSource(spring.getFileDescriptor(), spring.getStartOffset(), spring.getLength());
        spring.close();
        ShadowMediaMetadataRetriever.addMetadata(springSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Espeak");
        ShadowMediaMetadataRetriever.addMetadata(springSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Seasons");
        ShadowMediaMetadataRetriever.addMetadata(springSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Port 0 picks a free port. The handler counts requests to /7.html and answers 404 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger statisticsAsked = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            statisticsAsked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only the artist is registered for the remote file, so its album and year come back as
        // "".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/fall.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        try {
            open(null);
            assertEquals(Arrays.asList("Spring", "Espeak", "Seasons", "2024"), trackInfo(0));

            // Back on the screen, it adopts the list with its playlist's id that the service now holds
            // (the reload onRestart asks for is not delivered).
            Playlist seeded = new Playlist(new ArrayList<>(Arrays.asList(
                    new AudioItem(AudioItem.Source.URL, base + "/fall.ogg", "Fall", "A remote file"),
                    new AudioItem(AudioItem.Source.LIVE, base + "/stream", "Live", "A stream"))));
            seeded.id = "Audio316397/playlist_3";
            service.setPlaylist(seeded);
            controller.pause().stop();
            controller.restart().resume();
            // Clears the started services so the reload that onRestart asks for is never relayed.
            shadowOf(app).clearStartedServices();
            driver.await(() -> rows().equals(Arrays.asList("Fall", "Live")));

            assertEquals(Arrays.asList("Fall", "Remote", "", ""), trackInfo(0));
            assertEquals(Arrays.asList("Live", "", "", ""), trackInfo(1));
            // The 404 statistics page leaves the stream's URL in lastBadHtml.
            assertEquals(base + "/stream", activity.lastBadHtml);
            assertEquals(Arrays.asList("Live", "", "", ""), trackInfo(1));
            // A count of one after two lookups of the live row shows that the second lookup asked
            // for no statistics.
            assertEquals(1, statisticsAsked.get());
        } finally {
            // Stopping the server in finally shuts it down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void sharesFromBothMenusAndGoesToTheCurrentTrack() throws Exception {
        open(null);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing, sharing uses the first track.
        assertEquals("Listening to Spring", share.getStringExtra(Intent.EXTRA_TEXT));
        // Long-press row 2 and pick the entry of menu group 4, which shares "Autumn".
        rowMenu(2, 4);
        assertEquals("Listening to Autumn", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        list().getChildAt(1).performClick();
        driver.await(() -> service.getState() == AudioService.PlaybackState.Playing);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Summer", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        String ringtone = "com.mivorio.dev663676.app797303.SetRingtoneService.";
        // External storage is mounted and both permissions are granted before the set-ringtone
        // request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        Broadcasts results = new Broadcasts(app, ringtone + "RINGTONE_SET", ringtone + "ERROR");
        open(null);
        rowMenu(1, 2);
        // The row menu starts SetRingtoneService directly, and the test delivers it by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Summer", ((AudioItem) intent.getParcelableExtra(ringtone + "AUDIO_ITEM")).title);
        // Folder "audio" makes the service open the asset at "audio/" followed by the item's uri.
        assertEquals("audio", intent.getStringExtra(ringtone + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(ringtone + "RINGTONE_TYPE", -1));
        driver.deliver(intent);
        driver.await(() -> !results.received.isEmpty());
        assertEquals(ringtone + "RINGTONE_SET", results.received.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListIsThere() throws Exception {
        // AutoPlayTrack 2 is a zero-based index, so the third track, "Autumn", plays.
        open(new Intent(app, Audio316397.class).putExtra("AutoPlayTrack", 2));
        driver.await(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Autumn", service.getCurrentItem().title);
        assertEquals("Autumn", text(R.id.track_title).getText().toString());
    }
}
