/*
 * Exercises AudioCacheService by calling its onStartCommand directly with action intents, then
 * checking the status it reports per URI, the files in its directory and the broadcasts it sends.
 * Downloads are handed to a separate started service, so each test first sees the request queued
 * and only sees the file and the result broadcast once TestHost has run the started services. The
 * cancel test instead drives a FileDownloader by hand on its own thread, so a cancel can land
 * while a transfer is blocked partway through the body. Every URL points at the local host on port
 * 8765 that setUp gets from TestHost.podcastHost.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache, driven by the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of every action, broadcast and extra name used below, so each name is P plus a
     * suffix such as "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev628627.app632119.";
    private static final String EPISODE1 = "http://127.0.0.1:8765/episodes/episode1.wav";
    private static final String EPISODE2 = "http://127.0.0.1:8765/episodes/episode2.wav";
    private AudioCacheService cache;

    /**
     * Storage is set to mounted before the service is created; the last test switches it to
     * removed to check that downloads then refuse to start.
     */
    @Before
    public void setUp() {
        TestHost.podcastHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Builds "<P>AudioCache.action.<action>" with the URI in the FROM_URI extra and hands it
     * straight to onStartCommand with flags 0 and start id 1.
     */
    private void send(String action, String uri) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    @Test
    public void downloadWritesTheFileWithProgressAndEndsDownloaded() throws Exception {
        send("DOWNLOAD", EPISODE1);
        // No started service has run yet, so the status must be QUEUED rather than DOWNLOADING or
        // DOWNLOADED.
        assertEquals(CacheStatus.QUEUED, cache.getStatus(EPISODE1));
        TestHost.runStartedIntentServices();
        // At least one progress broadcast must come from the downloader before the DOWNLOADED one
        // is read.
        assertNotNull(TestHost.awaitBroadcast(P + "FileDownloader.broadcast.PROGRESS"));
        Intent done = TestHost.awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The TO_PATH extra must name a file directly inside the cache directory, and its length
        // must match the exact byte count the host serves for this episode.
        assertEquals(cache.getDirectory(), file.getParent());
        assertEquals(8044, file.length());
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EPISODE1));
        assertTrue(cache.isStored(EPISODE1));

        // asked again, the stored file is answered at once
        send("DOWNLOAD", EPISODE1);
        // With the file stored, no new downloader service may be started; the answer is an
        // ALREADY_IN_CACHE broadcast instead.
        assertNull(TestHost.nextStartedService());
        assertNotNull(TestHost.awaitBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void deleteRemovesTheFileAndItsStatus() throws Exception {
        send("DOWNLOAD", EPISODE1);
        TestHost.runStartedIntentServices();
        File file = new File(cache.getPath(EPISODE1));
        assertTrue(file.exists());
        send("DELETE", EPISODE1);
        // The DELETED broadcast is polled for up to 100 rounds of a 10 ms sleep plus a main-looper
        // idle, about one second, rather than expected right after send.
        Intent deleted = null;
        for (int i = 0; i < 100 && deleted == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            deleted = TestHost.awaitBroadcast(P + "AudioCache.broadcast.DELETED");
        }
        assertNotNull(deleted);
        assertFalse(file.exists());
        assertFalse(cache.isStored(EPISODE1));
        // A deleted entry goes back to READY, not to NONE.
        assertEquals(CacheStatus.READY, cache.getStatus(EPISODE1));
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        HttpServer host = TestHost.podcastHost();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The response declares a 400000-byte body but writes only 100000 bytes, then blocks up to
        // 5 seconds on release, so the download stays in progress until the test releases it; the
        // other 300000 bytes follow only after the cancels.
        host.createContext("/slow/", exchange -> {
            exchange.sendResponseHeaders(200, 400000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                started.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[300000]);
            } catch (Exception dropped) {
                // the client went away
            }
        });
        String slow = "http://127.0.0.1:8765/slow/long.wav";
        try {
            send("DOWNLOAD", slow);
            send("DOWNLOAD", EPISODE2);
            assertEquals(CacheStatus.QUEUED, cache.getStatus(EPISODE2));
            // Each DOWNLOAD started one downloader intent, taken here in send order: first for the
            // slow URI, second for EPISODE2.
            Intent first = TestHost.nextStartedService();
            Intent second = TestHost.nextStartedService();
            ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, first).create();
            FileDownloader downloader = controller.get();
            // The first job runs on its own thread because it blocks inside the slow response; the
            // main thread waits on started so the status is read only once bytes are flowing.
            Thread worker = new Thread(() -> {
                try {
                    TestHost.handle(downloader, first);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            worker.start();
            assertTrue(started.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(slow));

            // Both cancels go out while the slow job is blocked and before the queued job has run,
            // and the resulting intents are fed to the running downloader under start id 2.
            cache.cancelDownload(slow);
            cache.cancelDownload(EPISODE2);
            for (Intent cancel = TestHost.nextStartedService(); cancel != null; cancel = TestHost.nextStartedService()) {
                downloader.onStartCommand(cancel, 0, 2);
            }
            // The worker is released and joined, capped at 5 seconds, before the second intent is
            // handled, so the queued job is processed only after its cancel arrived.
            release.countDown();
            worker.join(5000);
            TestHost.handle(downloader, second);
        } finally {
            // Runs even when an assertion fails, so the /slow/ context does not stay on the
            // returned server.
            host.removeContext("/slow/");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(slow));
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(EPISODE2));
        assertFalse(new File(cache.getPath(slow)).exists());
        assertFalse(new File(cache.getPath(EPISODE2)).exists());
        // Exactly one CANCELLED broadcast for EPISODE2 is allowed; filtering on the FROM_URI extra
        // keeps broadcasts for the slow URI out of the count.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> (P + "FileDownloader.broadcast.CANCELLED").equals(i.getAction())
                        && EPISODE2.equals(i.getStringExtra(P + "extra.FROM_URI"))).count());
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // Loading first gives the service a cache from the file before the entry is changed and
        // saved under the same name.
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        TestHost.runStartedIntentServices();
        assertNotNull(TestHost.awaitBroadcast(P + "AudioCache.broadcast.LOADED"));
        cache.putStatusWithInt(EPISODE1, 1234, CacheStatus.PAUSED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 2);
        TestHost.runStartedIntentServices();
        assertNotNull(TestHost.awaitBroadcast(P + "AudioCache.broadcast.SAVED"));

        // A second service instance shows the values come from the saved file: it loads the same
        // name and must report 1234 and PAUSED.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        TestHost.runStartedIntentServices();
        assertEquals(1234, other.getInt(EPISODE1));
        assertEquals(CacheStatus.PAUSED, other.getStatus(EPISODE1));
    }

    @Test
    public void aWebPageIsRefusedWithAnError() throws Exception {
        // A URL under /pages/ does not serve audio; the error carries the URI in the FILE extra
        // and the status becomes ERROR.
        String page = "http://127.0.0.1:8765/pages/";
        send("DOWNLOAD", page);
        TestHost.runStartedIntentServices();
        Intent error = TestHost.awaitBroadcast(P + "AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(page));
    }

    @Test
    public void withoutExternalStorageNothingIsDownloaded() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, downloadAudio returns false, starts no service and leaves the
        // status at NONE rather than QUEUED or ERROR.
        assertFalse(cache.downloadAudio(EPISODE1, false, false));
        assertNull(TestHost.nextStartedService());
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE1));
    }
}
