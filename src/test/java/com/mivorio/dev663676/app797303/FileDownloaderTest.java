/*
 * Drives the FileDownloader service under Robolectric against a JDK HttpServer on a loopback port.
 * Each test builds the service with an intent from request, then waits on the Broadcasts receiver
 * for its outcome and checks the file on disk. The tests cover a full download with progress, a
 * refused content type and a 404, a directory as target, and a cancel in the middle of a transfer.
 * The release latch is shared between the slow handler, the cancel test and tearDown, which counts
 * it down so no handler stays blocked.
 */
package com.mivorio.dev663676.app797303;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, each set to 7 in setUp; the same array is both served and
     * compared with the saved file.
     */
    private static final byte[] BODY = new byte[5 * 1024 * 1024];
    /**
     * Holds the /slow.mp3 handler between the two halves of its body until counted down, or for at
     * most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Broadcasts broadcasts;
    private File target;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system choose a free port, which url reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 600 KiB (614,400 bytes) but sends only the first 307,200 before waiting,
            // so the client is left mid-body until release is counted down.
            exchange.sendResponseHeaders(200, 600 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 300 * 1024);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 300 * 1024, 300 * 1024);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 4 matches the four bytes of "<p/>"; the text/html type is what request lists
            // as unacceptable.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.start();
        // Registered before any service starts, so even the first DOWNLOADING broadcast is caught.
        broadcasts = new Broadcasts(RuntimeEnvironment.getApplication(), FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler still parked in release.await finish instead of
        // holding its thread for the full timeout.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(FileDownloader.class, request("/track.mp3")).create().startCommand(0, 1);

        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // DOWNLOADING must be the very first broadcast, ahead of any progress.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.received.get(0).getAction());
        Intent progress = broadcasts.first(FileDownloader.BROADCAST_PROGRESS);
        // The total is the announced Content-Length, 5,242,880.
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) > 0);
    }

    @Test
    public void refusedTypeOrMissingFileGivesErrorAndNoFile() throws Exception {
        Robolectric.buildService(FileDownloader.class, request("/page.html")).create().startCommand(0, 1);
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(target.exists());

        // Clearing keeps the first test's ERROR from satisfying the next await.
        broadcasts.received.clear();
        // No context path is a prefix of /missing.mp3, so the server answers 404.
        Robolectric.buildService(FileDownloader.class, request("/missing.mp3")).create().startCommand(0, 1);
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(target.exists());
        assertEquals(null, broadcasts.first(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void directoryTargetTakesTheNameFromTheUrl() throws Exception {
        File drop = new File(target.getParentFile(), "drop");
        drop.mkdirs();
        // Replaces the file target with a directory; the expected path joins the directory with
        // the last URL segment, track.mp3.
        Intent intent = request("/track.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, drop.getAbsolutePath());
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        assertEquals(new File(drop, "track.mp3").getAbsolutePath(),
                broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void cancelBetweenProgressStepsStopsTheDownload() throws Exception {
        Intent intent = request("/slow.mp3");
        // get() returns the live service so the cancel can be handed to the same instance with
        // start id 2.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
        // Waiting for DOWNLOADING ensures the transfer is under way before the cancel arrives.
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // The cancel names the download by the same URI it was started with.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3"));
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the handler lets a worker blocked on the socket read again, so it can reach
        // the point where it stops.
        release.countDown();

        // the service reports the cancel at once, and the worker too, once it has stopped
        broadcasts.received.remove(broadcasts.await(FileDownloader.BROADCAST_CANCELLED));
        // With the first CANCELLED taken out of the list, this await can succeed only on a second
        // one.
        broadcasts.await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(null, broadcasts.first(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(target.exists());
        // Neither the target nor its .part file may be left behind.
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
