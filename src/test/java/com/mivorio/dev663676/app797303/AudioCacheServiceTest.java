/*
 * Tests AudioCacheService: downloading from a local HTTP server into the external files directory,
 * repeated and failing downloads, deletion, saving a cache to a named file, loading it into a new
 * instance, merging, and downloads recorded in another cache. start() builds one service instance
 * through create and startCommand, and command() sends later actions straight to that instance's
 * onStartCommand. relay() hands each service the app started to a new instance, which is how
 * helper services run here, and await() relays before waiting for a broadcast. tearDown registers
 * null for the three cache names, because registerCache is static and shared by every test in the
 * process.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev663676.app797303.";
    private static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    /**
     * The exact bytes served, compared against the downloaded file.
     */
    private static final byte[] BODY = "ID3 a few bytes of sound".getBytes();
    /**
     * Keeps the controllers of relayed services so tearDown can destroy them.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private Application app;
    private HttpServer server;
    private Broadcasts broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // Every action is listened for in setUp, before any service starts, so no broadcast is
        // sent before its receiver exists.
        broadcasts = new Broadcasts(app, DOWNLOADED, PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE",
                PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.SAVED",
                PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "AudioCacheLoader.broadcast.LOADED",
                PREFIX + "AudioCacheLoader.broadcast.ERROR", FileDownloader.BROADCAST_DOWNLOADED,
                PREFIX + "AudioCache.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        cache.destroy();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (String name : new String[] {"audio_cache.dat", "Audio316397_cache.dat", "Audio316399_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        server.stop(0);
    }

    /** Starts a new AudioCacheService; the one before is destroyed first, as there is one at a time. */
    private AudioCacheService start(String action, String... extra) {
        if (cache != null) {
            cache.destroy();
        }
        // Actions and extras share PREFIX; only the first name and value pair of extra is used.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra.length > 0) {
            intent.putExtra(PREFIX + "extra." + extra[0], extra[1]);
        }
        cache = Robolectric.buildService(AudioCacheService.class, intent);
        return cache.create().startCommand(0, 1).get();
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(PREFIX + "extra." + extra, value);
        // Calls onStartCommand directly with start id 2, so the same instance handles the action
        // without a new controller.
        service.onStartCommand(intent, 0, 2);
    }

    /** Hands each service start the app recorded to a new instance of that service, as the system would. */
    private void relay() throws Exception {
        broadcasts.idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once every
        // recorded start has been handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service class is resolved from the intent's component name, so any service the
            // app starts can be built.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent);
            services.add(service);
            service.create().startCommand(0, 1);
        }
    }

    private Intent await(String action) throws Exception {
        relay();
        return broadcasts.await(action);
    }

    @Test
    public void downloadIsKeptAndDeleted() throws Exception {
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", url);
        String path = await(DOWNLOADED).getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The file lies in the external files directory under the item's fileName.
        assertEquals(new File(app.getExternalFilesDir(null), service.getItem(url).fileName).getPath(), path);
        assertTrue(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // Once the download has finished the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        command(service, "DOWNLOAD", "FROM_URI", url);
        // A URL already cached starts no new service and answers ALREADY_IN_CACHE with the same
        // path.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(path, await(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // nothing is downloading, so the service stays out of the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting removes the file and returns the item to READY, no longer downloaded.
        command(service, "DELETE", "FROM_URI", url);
        assertEquals(path, await(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);

        // No context matches this path, so the server answers 404, which the error message
        // carries.
        String missing = url.replace("track.mp3", "missing.mp3");
        command(service, "DOWNLOAD", "FROM_URI", missing);
        Intent error = await(PREFIX + "AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void savedCacheLoadsInANewServiceAndMergesAnother() throws Exception {
        AudioCacheService first = start("DOWNLOAD", "FROM_URI", url);
        await(DOWNLOADED);
        String fileName = first.getItem(url).fileName;
        // The cache is saved to a file in the app's internal files directory.
        command(first, "SAVE_CACHE", "FILENAME", "Audio316397_cache.dat");
        await(PREFIX + "AudioCache.broadcast.SAVED");
        assertTrue(app.getFileStreamPath("Audio316397_cache.dat").exists());

        // a new process: nothing registered
        AudioCacheService.registerCache("Audio316397_cache.dat", null);
        AudioCacheService second = start("LOAD_CACHE", "FILENAME", "Audio316397_cache.dat");
        await(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        // The loaded cache is selected before its items are read.
        second.selectCache("Audio316397_cache.dat");
        assertTrue(second.getItem(url).downloaded);
        assertEquals(fileName, second.getItem(url).fileName);

        // Unregistering again makes the merge below read the saved file.
        AudioCacheService.registerCache("Audio316397_cache.dat", null);
        AudioCacheService third = start("START");
        // a cache file that cannot be read gives ERROR, not FILE_NOT_FOUND
        Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), "not a cache".getBytes());
        third.selectCache("audio_cache.dat");
        await(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        // Merging loads the other file into the current cache, broadcasts LOADED with its name and
        // then deletes it.
        third.mergeAndDeleteCache("Audio316397_cache.dat");
        assertEquals("Audio316397_cache.dat", await(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, third.getItem(url).state);
        File merged = app.getFileStreamPath("Audio316397_cache.dat");
        // Polls up to 500 times 20 ms, about 10 s, because the file is deleted off the test
        // thread.
        for (int i = 0; i < 500 && merged.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(merged.exists());
        // a merged file is not asked for again
        third.mergeAndDeleteCache("Audio316397_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThere() throws Exception {
        AudioCacheService service = start("START");
        // The download is asked for while another cache is selected, and the selection changes
        // back before it completes.
        service.selectCache("Audio316399_cache.dat");
        command(service, "DOWNLOAD", "FROM_URI", url);
        service.selectCache("audio_cache.dat");
        // The downloader's broadcast comes first, then the cache service's DOWNLOADED.
        await(FileDownloader.BROADCAST_DOWNLOADED);
        String path = await(DOWNLOADED).getStringExtra(PREFIX + "extra.TO_PATH");

        // The item is recorded in the cache selected when it was requested, not in the current
        // one, as the loaded file shows.
        assertFalse(service.containsItem(url));
        AudioCacheMap other = AudioCacheMap.load(app.getFileStreamPath("Audio316399_cache.dat"));
        assertTrue(other.isReady(url));
        assertEquals(path, other.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url));
    }
}
