/*
 * Tests the Audio316399 screen under Robolectric against a local HTTP server, covering the track
 * list, playback controls, shuffle and repeat modes, track info dialogs, sharing and setting
 * device sounds. Each test opens the screen through open(), which builds the activity up to its
 * resumed state and then calls driver.relay(). The click, menu and longPress helpers also call
 * driver.relay() after acting, before anything is asserted. The server counts hits on its
 * statistics page in statisticsRequests, so a test can check how often the screen fetched it.
 * Tests that need other tracks call seedServiceWith before open().
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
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
public class Audio316399Test {
    /**
     * seedServiceWith puts this id on every seeded playlist; the seeding tests rely on it matching
     * the id the screen uses for its own list.
     */
    private static final String PLAYLIST_ID = "Audio316399/playlist_5";
    private ScreenDriver driver;
    private ActivityController<Audio316399> controller;
    private Audio316399 activity;
    private HttpServer server;
    /**
     * An AtomicInteger because the server's handler thread increments it while the test thread
     * reads it in await conditions.
     */
    private final AtomicInteger statisticsRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix; this is the statistics page the screen fetches from a
        // live stream's server. The test below expects 12 as listeners, 9 as unique listeners, 128
        // as the bitrate, and the rest, commas included, as the song title.
        server.createContext("/7.html", exchange -> {
            statisticsRequests.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>".getBytes();
            // The declared length equals the page length, and closing the body stream in
            // try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // controller is null when a test fails before open(); otherwise the activity is taken down
        // before the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * setup() runs create, start and resume. Each call overwrites controller and activity, so a
     * test that opens twice must destroy the earlier controller itself, as
     * shuffleAndRepeatAreKeptAndShown does.
     */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio316399.class, intent).setup();
        activity = controller.get();
        driver.relay();
    }

    private void open() throws Exception {
        open(new Intent(driver.app, Audio316399.class));
    }

    /** The service already plays a list with the screen's id, so the screen adopts it on connect. */
    private void seedServiceWith(AudioItem... items) {
        // Arrays.asList is fixed-size, so the items are copied into an ArrayList that allows
        // adding and removing.
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        playlist.id = PLAYLIST_ID;
        driver.audioService.setPlaylist(playlist);
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        // getText() returns a CharSequence; converting it lets assertEquals compare against String
        // literals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        driver.relay();
    }

    private void menu(int id) throws Exception {
        // The shadow sends the item to the activity's options-item handling, as a tap in the menu
        // would.
        shadowOf(activity).clickMenuItem(id);
        driver.relay();
    }

    private void longPress(int position, int group) throws Exception {
        // ScreenDriver.longPress returns a boolean the test treats as whether the item was
        // offered; it is false for the ringtone item once the device has no phone.
        assertTrue(ScreenDriver.longPress(activity, recycler(), position, group));
        driver.relay();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call consumes exactly one
        // share.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The text of a view of the screen's track info dialog; "" while it is hidden or no such dialog shows. */
    private String dialogText(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are walked newest first so the latest track info dialog wins. Only dialogs still
        // showing and owned by this activity count, which skips those of a screen replaced by
        // recreate().
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            TextView view = dialog.isShowing() && dialog.getOwnerActivity() == activity ? (TextView) dialog.findViewById(id) : null;
            if (view != null) {
                // A field the dialog hides reads the same as an empty one, so the untagged album
                // below compares with "".
                return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
            }
        }
        return "";
    }

    /** Closes the track info dialog with its OK button. */
    private void dismissInfo() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs containing the title view, the track info dialogs, are closed; other
            // showing dialogs are left alone.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
    }

    @Test
    public void opensWithTitleAndTracks() throws Exception {
        open();

        // The default list has three tracks, with "Noon" in row 1; nothing plays yet, so the title
        // shows the no_track string.
        assertEquals("Audio Clips", activity.getSupportActionBar().getTitle());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Noon", ((TextView) ScreenDriver.row(recycler(), 1).findViewById(R.id.row_title)).getText());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof SlidingPanel);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() throws Exception {
        open();

        // Tapping a row starts that track in the service, and the controls follow.
        ScreenDriver.row(recycler(), 1).performClick();
        driver.relay();

        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getState());
        assertEquals("Noon", driver.audioService.getCurrentItem().title);
        assertEquals("Noon", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Only the playing row shows its state view; the others are INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, ScreenDriver.row(recycler(), 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, ScreenDriver.row(recycler(), 0).findViewById(R.id.row_state).getVisibility());

        // Advancing the clock by 1000 ms moves the seek bar, whose progress is in milliseconds: it
        // lands in [1000, 2000) and is shown as 0:01.
        ScreenDriver.idle(1000);
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 1000 && progress < 2000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws Exception {
        // This asset cannot be played, so the service ends Stopped and the title reports the
        // track's name.
        seedServiceWith(new AudioItem(AudioItem.Source.ASSET, "dusk.ogg", "Dusk", ""));
        open();

        ScreenDriver.row(recycler(), 0).performClick();
        driver.relay();

        assertEquals(AudioService.PlaybackState.Stopped, driver.audioService.getState());
        assertEquals("Unable to play Dusk", text(R.id.track_title));
    }

    @Test
    public void controlsPauseMoveSeekAndStop() throws Exception {
        open();
        ScreenDriver.row(recycler(), 0).performClick();
        driver.relay();

        // Pausing swaps the buttons, so play becomes visible; pressing play resumes.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, driver.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getState());

        // From "Morning", next goes to "Noon" and prev goes back.
        click(R.id.next);
        assertEquals("Noon", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", driver.audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; idle(0) runs the
        // work it posts, so the service seeks to 2000 and the time shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ScreenDriver.idle(0);
        assertEquals(2000, driver.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop resets the shown time to 0:00 and brings the play button back.
        menu(R.id.stop);
        assertTrue(driver.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShown() throws Exception {
        open();

        // Each indicator click toggles a mode and shows a toast; one repeat click from the
        // starting mode gives repeat-one, checked by the resource the drawable came from.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        android.widget.ImageButton repeat = (android.widget.ImageButton) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Menu choices are saved in a SharedPreferences file named after AudioActivity, with the
        // enum names as values.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        android.content.SharedPreferences prefs = driver.app.getSharedPreferences("com.mivorio.dev663676.app797303.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // a screen opened later starts from the kept modes
        prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // open() overwrites controller, so the old screen is destroyed here before the new one is
        // built.
        controller.pause().stop().destroy();
        open();
        android.view.Menu options = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checked items reflect the modes the new
        // screen restored.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void assetInfoShowsItsTagsAndComesBackAfterRotation() throws Exception {
        AssetFileDescriptor noon = driver.app.getAssets().openFd("audio/noon.ogg");
        // The metadata shadow keys its tags by DataSource; this transform turns a descriptor and
        // offset into a string, so the source built here from the asset equals the one the screen
        // builds for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource tagged = DataSource.toDataSource(noon.getFileDescriptor(), noon.getStartOffset(), noon.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Noon spoken");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "espeak-ng");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        // Item 6 is the long-press entry the assertions tie to the info dialog.
        longPress(1, 6);
        // The dialog is read only once the screen has flagged it as showing.
        driver.await(() -> activity.showingTrackInfo);
        assertEquals("Noon spoken", dialogText(R.id.title_text));
        assertEquals("espeak-ng", dialogText(R.id.artist_text));
        // No album tag was added, so the album field reads "".
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("The second spoken track", dialogText(R.id.description_text));

        // without tags the title and the description are shown (Robolectric shows a dialog again
        // without preparing it, so from here on the fields the dialog is prepared from are read)
        longPress(2, 6);
        // "Evening" has no tags, so its title and description come from the item and the year
        // stays empty.
        driver.await(() -> "Evening".equals(activity.trackInfoTitle));
        assertEquals("", activity.trackInfoYear);

        // recreate() destroys the activity and builds a new one from its saved state;
        // showingTrackInfo survives it.
        controller.recreate();
        activity = controller.get();
        driver.relay();
        // the framework shows the restored dialog again; Robolectric keeps its own dialog list, so
        // that step is taken here
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertEquals("Evening", dialogText(R.id.title_text));
        assertEquals("The third spoken track", dialogText(R.id.description_text));
    }

    @Test
    public void remoteFileAndStreamInfo() throws Exception {
        String remote = url("/remote.ogg");
        // A remote file's tags are keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far away");
        // a server without a statistics page
        HttpServer pageless = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pageless.start();
        String broken = "http://127.0.0.1:" + pageless.getAddress().getPort() + "/stream";
        // Row 0 is a remote file, row 1 a live stream on the counting server, row 2 a live stream
        // whose statistics page fails.
        seedServiceWith(new AudioItem(AudioItem.Source.URL, remote, "Remote", "A file far away"),
                new AudioItem(AudioItem.Source.LIVE, url("/stream"), "Radio", "Live"),
                new AudioItem(AudioItem.Source.LIVE, broken, "Silent radio", "Gone"));
        open();

        longPress(0, 6);
        driver.await(() -> activity.showingTrackInfo);
        assertEquals("Far away", dialogText(R.id.album_text));

        // Robolectric shows a dialog again without preparing it: the fields it is prepared from are read
        longPress(1, 6);
        // For a stream the title joins the item's name and the song from the statistics page.
        driver.await(() -> activity.trackInfoTitle.startsWith("Radio"));
        assertTrue(activity.trackInfoTitle.endsWith("Song, with a comma"));
        assertTrue(activity.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 128 kbps"));

        longPress(2, 6);
        // Real time passes for the request to the page-less server before the main looper is
        // idled.
        Thread.sleep(3000); ScreenDriver.idle(0);
        driver.await(() -> "Silent radio".equals(activity.trackInfoTitle));
        // The failing URL is kept in lastBadHtml, and no statistics text is shown.
        assertEquals(broken, activity.lastBadHtml);
        assertEquals("", activity.trackInfoShoutcast);

        // the failed page is not asked again, the working one is
        dismissInfo();
        longPress(2, 6);
        // For the failed stream the dialog shows at once and no info task is started.
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.trackInfoTask);
        longPress(1, 6);
        // The working stream's page is fetched again, taking the count from 1 to 2.
        driver.await(() -> statisticsRequests.get() == 2);
        pageless.stop(0);
    }

    @Test
    public void shareFromMenuAndTrack() throws Exception {
        open();

        menu(R.id.share);
        // With nothing playing, the menu shares the first track.
        assertEquals("Listening to Morning", sharedText());
        // Item 4 on a row shares that row's track, whatever is playing.
        longPress(2, 4);
        assertEquals("Listening to Evening", sharedText());

        ScreenDriver.row(recycler(), 1).performClick();
        driver.relay();
        menu(R.id.share);
        // Once "Noon" plays, the menu shares it instead.
        assertEquals("Listening to Noon", sharedText());
    }

    private byte[] asset(String path) throws Exception {
        return read(driver.app.getAssets().open(path));
    }

    /** The content of the default sound of the type. */
    private byte[] content(int type) throws Exception {
        // Resolves the default URI set for the type and reads its bytes through the content
        // resolver.
        return read(driver.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(driver.app, type)));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads 8 KiB at a time until read() returns -1.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws Exception {
        seedServiceWith(new AudioItem(AudioItem.Source.ASSET, "morning.ogg", "Morning", ""),
                new AudioItem(AudioItem.Source.LIVE, url("/stream"), "Radio", "Live"));
        // Storage is mounted and its permission granted, so only the write-settings right is
        // missing at first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings app-op makes the screen ask for that right before setting a
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        Broadcasts broadcasts = new Broadcasts(driver.app, "com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_SET", "com.mivorio.dev663676.app797303.SetRingtoneService.ERROR");

        // the write-settings screen is asked for first
        longPress(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The right is granted, then the settings result is delivered; the sound is then set and
        // RINGTONE_SET broadcast, and the ringtone's content equals the asset's bytes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        driver.relay();
        assertNotNull(broadcasts.first("com.mivorio.dev663676.app797303.SetRingtoneService.RINGTONE_SET"));
        assertArrayEquals(asset("audio/morning.ogg"), content(RingtoneManager.TYPE_RINGTONE));

        // without the storage permission it is asked for next
        shadowOf(driver.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the alarm is not set; the permission is requested under
        // code 3, the same as the menu item used.
        longPress(0, 3);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered directly, after which the alarm is set from the same
        // asset.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        driver.relay();
        assertArrayEquals(asset("audio/morning.ogg"), content(RingtoneManager.TYPE_ALARM));

        // a live stream is refused, and a device without a phone offers no ringtone
        longPress(1, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone item is no longer offered, so longPress returns false.
        assertFalse(ScreenDriver.longPress(activity, recycler(), 0, 1));
    }

    @Test
    public void setRingtoneServiceReportsAMissingFile() throws Exception {
        Broadcasts broadcasts = new Broadcasts(driver.app, "com.mivorio.dev663676.app797303.SetRingtoneService.ERROR");
        // The service is started directly with an asset that does not exist in the "audio" folder;
        // it broadcasts ERROR and sets no ringtone.
        Intent intent = new Intent(driver.app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.AUDIO_ITEM", new AudioItem(AudioItem.Source.ASSET, "missing.ogg", "Missing", ""));
        intent.putExtra("com.mivorio.dev663676.app797303.SetRingtoneService.AUDIO_FOLDER", "audio");
        driver.app.startService(intent);
        driver.relay();

        assertNotNull(broadcasts.first("com.mivorio.dev663676.app797303.SetRingtoneService.ERROR"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void gotoCurrentTrackShowsAToast() throws Exception {
        open();
        // Nothing is playing, so going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() throws Exception {
        // The extra names the track index to play; it starts once the service is bound, and all of
        // it is visible after open().
        open(new Intent(driver.app, Audio316399.class).putExtra("AutoPlayTrack", 2));

        assertEquals("Evening", driver.audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getState());
        assertEquals("Evening", text(R.id.track_title));
    }
}

