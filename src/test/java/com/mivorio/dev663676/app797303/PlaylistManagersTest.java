/*
 * Runs one load, expand, save and cancel scenario against six playlist manager services, whose
 * static accessors carry different names. Each Manager entry binds method references to those
 * accessors so the test can treat every class alike. Action and broadcast names are built from a
 * prefix derived from the class name, while extra keys share one fixed prefix. A second test
 * expands a playlist from an m3u list served over loopback HTTP.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one prefix for every manager, unlike actions and broadcasts, which use
     * Manager.prefix().
     */
    private static final String EXTRA = "com.mivorio.dev663676.app797303.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** One manager with its own names for the static playlist and the status. */
    private static final class Manager {
        final Class<? extends Service> type;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Reads the status a manager keeps for the given context.
         */
        final Function<ContextWrapper, PlaylistStatus> readStatus;
        /**
         * Some entries bind this and isSaving to an ...OrExpanding method, whichever the class
         * offers.
         */
        final Predicate<ContextWrapper> isLoading;
        final Predicate<ContextWrapper> isExpanding;
        final Predicate<ContextWrapper> isSaving;

        Manager(Class<? extends Service> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> readStatus, Predicate<ContextWrapper> isLoading,
                Predicate<ContextWrapper> isExpanding, Predicate<ContextWrapper> isSaving) {
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.readStatus = readStatus;
            this.isLoading = isLoading;
            this.isExpanding = isExpanding;
            this.isSaving = isSaving;
        }

        /**
         * Example: Audio316394_PlaylistManager becomes
         * "com.mivorio.dev663676.app797303.Audio316394.PlaylistManager.", the underscore turned
         * into a dot.
         */
        String prefix() {
            return "com.mivorio.dev663676.app797303." + type.getSimpleName().replace("_", ".") + ".";
        }
    }

    /**
     * Six entries; two of them read status through getStatus and one uses setLoadedPlaylist and
     * getLoadedPlaylist.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio316394_PlaylistManager.class, Audio316394_PlaylistManager::setCurrentPlaylist,
                    Audio316394_PlaylistManager::getCurrentPlaylist, Audio316394_PlaylistManager::readStatus,
                    Audio316394_PlaylistManager::isLoadingOrExpanding, Audio316394_PlaylistManager::isExpanding,
                    Audio316394_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio316395_PlaylistManager.class, Audio316395_PlaylistManager::setCurrentPlaylist,
                    Audio316395_PlaylistManager::getCurrentPlaylist, Audio316395_PlaylistManager::getStatus,
                    Audio316395_PlaylistManager::isLoading, Audio316395_PlaylistManager::isExpanding,
                    Audio316395_PlaylistManager::isSaving),
            new Manager(Audio316396_PlaylistManager.class, Audio316396_PlaylistManager::setCurrentPlaylist,
                    Audio316396_PlaylistManager::getCurrentPlaylist, Audio316396_PlaylistManager::readStatus,
                    Audio316396_PlaylistManager::isLoading, Audio316396_PlaylistManager::isExpanding,
                    Audio316396_PlaylistManager::isSaving),
            new Manager(Audio316397_PlaylistManager.class, Audio316397_PlaylistManager::setCurrentPlaylist,
                    Audio316397_PlaylistManager::getCurrentPlaylist, Audio316397_PlaylistManager::readStatus,
                    Audio316397_PlaylistManager::isLoading, Audio316397_PlaylistManager::isExpanding,
                    Audio316397_PlaylistManager::isSaving),
            new Manager(Audio316398_PlaylistManager.class, Audio316398_PlaylistManager::setCurrentPlaylist,
                    Audio316398_PlaylistManager::getCurrentPlaylist, Audio316398_PlaylistManager::getStatus,
                    Audio316398_PlaylistManager::isLoadingOrExpanding, Audio316398_PlaylistManager::isExpanding,
                    Audio316398_PlaylistManager::isSavingOrExpanding),
            new Manager(Audio316399_PlaylistManager.class, Audio316399_PlaylistManager::setLoadedPlaylist,
                    Audio316399_PlaylistManager::getLoadedPlaylist, Audio316399_PlaylistManager::readStatus,
                    Audio316399_PlaylistManager::isLoading, Audio316399_PlaylistManager::isExpanding,
                    Audio316399_PlaylistManager::isSaving));

    private Intent intent(Manager manager, String action, String filename) {
        // An explicit intent whose action is the prefix plus "action." plus the verb; FILENAME is
        // null for CANCEL.
        return new Intent(manager.prefix() + "action." + action, null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Sends the intent and returns the manager's broadcast of the given name. */
    private Intent request(ServiceController<? extends Service> controller, Broadcasts broadcasts, Manager manager,
            Intent intent, String broadcast) throws InterruptedException {
        // Clearing first keeps a broadcast from an earlier step from satisfying the await below.
        broadcasts.received.clear();
        // withIntent reuses the one service instance of the controller, always with start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        return broadcasts.await(manager.prefix() + "broadcast." + broadcast);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadExpandSaveAndCancelInEveryManager() throws Exception {
        for (Manager manager : MANAGERS) {
            // A separate file per manager keeps one class's saved playlist from being loaded by
            // the next.
            String filename = manager.type.getSimpleName() + ".json";
            // A new receiver per manager; those of earlier managers stay registered but match only
            // their own prefixes.
            Broadcasts broadcasts = new Broadcasts(app, manager.prefix() + "broadcast.PLAYLIST_LOADED",
                    manager.prefix() + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix() + "broadcast.PLAYLIST_EXPANDED",
                    manager.prefix() + "broadcast.PLAYLIST_SAVED", manager.prefix() + "broadcast.ERROR");
            ServiceController<? extends Service> controller = Robolectric.buildService(manager.type).create();

            // Nothing is saved under this name yet, so the first LOAD ends in PLAYLIST_NOT_LOADED.
            Intent notLoaded = request(controller, broadcasts, manager, intent(manager, "LOAD", filename), "PLAYLIST_NOT_LOADED");
            assertEquals(manager.type.getName(), "NOT_FOUND", status(notLoaded));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.readStatus.apply(app));

            // As the screens do: an empty playlist with the shared id first, then EXPAND.
            Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
            base.id = "Audio316397/playlist_3";
            manager.setPlaylist.accept(base.build());
            // SAVE_AFTER_EXPANDING makes one EXPAND end with PLAYLIST_SAVED, so that is what
            // request waits for.
            Intent expand = intent(manager, "EXPAND", filename)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316397_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316397_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316397_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316397_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            request(controller, broadcasts, manager, expand, "PLAYLIST_SAVED");
            // PLAYLIST_EXPANDED must arrive before PLAYLIST_SAVED.
            assertEquals(manager.prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(0).getAction());
            Playlist expanded = manager.getPlaylist.get();
            // The four resource arrays yield four items, the last an asset named winter.ogg.
            assertEquals(4, expanded.size());
            assertEquals("Autumn", expanded.getItem(2).title);
            assertEquals(AudioItem.Source.ASSET, expanded.getItem(3).source);
            assertEquals("winter.ogg", expanded.getItemUri(3));
            File file = app.getFileStreamPath(filename);
            assertTrue(file.exists());
            assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(app));
            // After the save, none of the three busy checks may still be true.
            assertFalse(manager.isSaving.test(app) || manager.isExpanding.test(app) || manager.isLoading.test(app));

            request(controller, broadcasts, manager, intent(manager, "LOAD", filename), "PLAYLIST_LOADED");
            Playlist loaded = manager.getPlaylist.get();
            // The loaded playlist is a new object read from the file, yet equal in content and
            // identity to the one expanded.
            assertTrue(loaded != expanded && loaded.contentEquals(expanded) && loaded.isSamePlaylist(expanded));
            assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(app));

            // Moving the file's modification time two days back makes the next LOAD refuse it with
            // status STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
            notLoaded = request(controller, broadcasts, manager, intent(manager, "LOAD", filename), "PLAYLIST_NOT_LOADED");
            assertEquals("STALE", status(notLoaded));

            // A load that waits on a pipe is cancelled while it runs.
            String pipeName = manager.type.getSimpleName() + ".pipe";
            File pipe = app.getFileStreamPath(pipeName);
            // mkfifo must be on the path; opening a named pipe for reading blocks until a writer
            // opens it, so the LOAD stays in progress.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            broadcasts.received.clear();
            controller.withIntent(intent(manager, "LOAD", pipeName)).startCommand(0, 1);
            // Polls every 10 ms until the worker reports that it is loading.
            while (!manager.isLoading.test(app)) {
                Thread.sleep(10);
            }
            assertEquals(PlaylistStatus.LOADING, manager.readStatus.apply(app));
            assertFalse(manager.isExpanding.test(app) || manager.isSaving.test(app));
            // The CANCEL arrives with start id 2 while the load is still blocked on the pipe.
            controller.withIntent(intent(manager, "CANCEL", null)).startCommand(0, 2);
            // Opening the pipe for writing unblocks the reader, and "{}" gives it content to
            // finish reading, after which the cancel is reported.
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write("{}".getBytes("UTF-8"));
            }
            // The cancelled load is reported as an ERROR whose status is CANCELLED_LOADING.
            assertEquals("CANCELLED_LOADING", status(broadcasts.await(manager.prefix() + "broadcast.ERROR")));
            // Destroying the service ends this manager's controller before a fresh one is built
            // below.
            controller.destroy();

            // An EXPAND that a cancel reached before any expander existed ends with one error.
            ServiceController<? extends Service> cancelled = Robolectric.buildService(manager.type).create();
            broadcasts.received.clear();
            // The order is CANCEL with start id 1, then EXPAND with 2, then SAVE with 3.
            cancelled.withIntent(intent(manager, "CANCEL", null)).startCommand(0, 1);
            cancelled.withIntent(expand).startCommand(0, 2);
            cancelled.withIntent(intent(manager, "SAVE", filename)).startCommand(0, 3);
            broadcasts.await(manager.prefix() + "broadcast.PLAYLIST_SAVED");
            // Exactly two broadcasts: the ERROR with CANCELLED_EXPANDING first, then
            // PLAYLIST_SAVED, with no PLAYLIST_EXPANDED between them.
            assertEquals(2, broadcasts.received.size());
            assertEquals("CANCELLED_EXPANDING", status(broadcasts.received.get(0)));
            cancelled.destroy();
        }
    }

    @Test
    public void httpPlaylistEntriesAreLiveRemoteOrAsset() throws Exception {
        // Port 0 lets the system choose a free port; base reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Three entries: duration -1 for Radio, 120 for Talk, and a bare spring.ogg without an
        // #EXTINF line.
        byte[] m3u = ("#EXTM3U\n#EXTINF:-1,Radio\n" + base + "/live\n#EXTINF:120,Talk\n" + base
                + "/talk.ogg\nspring.ogg\n").getBytes("UTF-8");
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, m3u.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(m3u);
            }
        });
        server.start();
        try {
            // One source of type "playlist" whose list supplies the items.
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(new String[] {base + "/list.m3u"},
                    new String[] {"List"}, new String[] {"From the server"}, new String[] {"playlist"}).build();
            // The test expects -1 to give LIVE, a timed URL to give URL, and a bare name to give
            // ASSET titled with that name.
            assertEquals(3, playlist.size());
            assertEquals(AudioItem.Source.LIVE, playlist.getItem(0).source);
            assertEquals("Radio", playlist.getItem(0).title);
            assertEquals(AudioItem.Source.URL, playlist.getItem(1).source);
            assertEquals(AudioItem.Source.ASSET, playlist.getItem(2).source);
            assertEquals("spring.ogg", playlist.getItem(2).title);

            // /missing.m3u has no context and is answered with 404, and build then returns null.
            assertNull(new Playlist.PlaylistExpander("id", "title").expand(new String[] {base + "/missing.m3u"},
                    new String[] {"List"}, new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
