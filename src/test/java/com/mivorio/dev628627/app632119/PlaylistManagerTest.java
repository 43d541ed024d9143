/*
 * Runs the same intent-driven checks against each of the nine sets' playlist manager services,
 * with one test run per set name. setUp builds the set's manager class by reflection and seeds its
 * static current playlist. Each test then feeds it intents through TestHost.handle, which calls
 * onHandleIntent on the calling thread, so an intent's work is done before the next line runs.
 * Results are read back from broadcasts found by TestHost.awaitBroadcast, from the manager's
 * static playlist accessor, from the saved JSON file and from the manager's shared preferences.
 * Cancel intents go through onStartCommand instead.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each of the nine playlist services, driven by the intents the list screens send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this prefix for every set, while the action and broadcast names built below
     * carry the set name.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app632119.PlaylistManager.extra.";
    /**
     * Set name such as "Podcast23698"; it prefixes the manager and episode class names, the
     * actions, the broadcasts, the playlist file and the preferences file.
     */
    private final String set;
    private IntentService manager;

    public PlaylistManagerTest(String set) {
        this.set = set;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sets() {
        return Arrays.asList(new Object[][]{{"Podcast23698"}, {"Podcast23699"}, {"Podcast23700"},
                {"Podcast23701"}, {"Podcast23702"}, {"Podcast23703"}, {"Podcast23704"}, {"Podcast23705"},
                {"Podcast23706"}});
    }

    @Before
    public void setUp() throws Exception {
        // The first call starts the host and keeps it in the system properties, so every later
        // setUp gets the same server; expansion fetches feeds from it.
        TestHost.podcastHost();
        Class<?> cls = Class.forName(getClass().getPackage().getName() + "." + set + "_PlaylistManager");
        // Only onCreate runs here; intents are delivered later by calling onHandleIntent or
        // onStartCommand directly.
        manager = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
        // The expand test expects this id and episode class name to carry over to the expanded
        // playlist, with the folder reading as the set name.
        setPlaylist(new PlaylistBuilder(manager).setName(set + "/podcast_playlist")
                .setEpisodeClassName(manager.getPackageName() + "." + set + "_Episode").build());
    }

    /**
     * Calls a static method of the manager, trying the name with "Playlist" replaced by
     * "CurrentPlaylist" before the name as given, so "getPlaylist" tries getCurrentPlaylist, then
     * getPlaylist. getDeclaredMethod searches only the manager class itself, and setAccessible
     * allows private methods. An exception thrown inside the method arrives as
     * InvocationTargetException and is not caught, so only a missing name moves on to the next
     * candidate.
     */
    private Object managerStatic(String name, Class<?>[] types, Object... args) throws Exception {
        for (String candidate : new String[]{name.replace("Playlist", "CurrentPlaylist"), name}) {
            try {
                Method m = manager.getClass().getDeclaredMethod(candidate, types);
                m.setAccessible(true);
                return m.invoke(null, args);
            } catch (NoSuchMethodException tryNext) {
                // 23704 and 23705 name them getPlaylist and setPlaylist
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Playlist playlist() throws Exception {
        return (Playlist) managerStatic("getPlaylist", new Class<?>[0]);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        managerStatic("setPlaylist", new Class<?>[]{Playlist.class}, playlist);
    }

    /**
     * Every intent carries FILENAME "<set>_playlist.json", the file the save tests open through
     * getFileStreamPath.
     */
    private Intent intent(String action) {
        return new Intent("com.mivorio.dev628627.app632119." + set + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", set + "_playlist.json");
    }

    /**
     * Every set expands the Podcast23698 arrays, so the counts and titles asserted below are the
     * same in all nine runs.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23698_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23698_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23698_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23698_track_types);
    }

    private String broadcast(String name) {
        return "com.mivorio.dev628627.app632119." + set + ".PlaylistManager.broadcast." + name;
    }

    private void handle(Intent intent) throws Exception {
        TestHost.handle(manager, intent);
    }

    @Test
    public void expandReplacesTheFeedWithItsEpisodes() throws Exception {
        handle(expand());
        assertNotNull(TestHost.awaitBroadcast(broadcast("PLAYLIST_EXPANDED")));
        Playlist expanded = playlist();
        assertEquals(4, expanded.size());
        assertEquals("intro.wav", expanded.getItem(0).getUri());
        assertEquals("http://127.0.0.1:8765/episodes/episode2.wav", expanded.getItem(2).getUri());
        assertEquals("Episode 1: Hello", expanded.getItem(3).getTitle());
        assertEquals("Jane Host", expanded.getItem(2).getArtist());
        // A duration of 1 matches the "0:01" total the episode screen shows for this track in
        // PodcastScreensTest.
        assertEquals(1, expanded.getItem(2).getDuration());
        assertEquals(set + "/podcast_playlist", expanded.getId());
        assertEquals(set, expanded.getFolder());
        assertEquals(manager.getPackageName() + "." + set + "_Episode", expanded.getEpisodeClassName());
    }

    @Test
    public void savedPlaylistLoadsBackFreshThenStaleWhenOld() throws Exception {
        handle(expand());
        // Clearing the current playlist after SAVE means the LOAD below can only succeed by
        // reading the saved file.
        handle(intent("SAVE"));
        assertNotNull(TestHost.awaitBroadcast(broadcast("PLAYLIST_SAVED")));
        setPlaylist(null);
        handle(intent("LOAD"));
        assertNotNull(TestHost.awaitBroadcast(broadcast("PLAYLIST_LOADED")));
        // The load result is kept under "STATUS" in preferences named "<set>.PlaylistManager".
        assertEquals(PlaylistStatus.FRESH.name(), manager.getSharedPreferences(
                "com.mivorio.dev628627.app632119." + set + ".PlaylistManager", 0).getString("STATUS", null));
        assertEquals(4, playlist().size());
        assertEquals("Episode 2: Follow-up", playlist().getItem(2).getTitle());

        // A file written 25 hours ago is past the one-day limit.
        java.io.File file = manager.getFileStreamPath(set + "_playlist.json");
        // The saved file is JSON with a millisecond "timestamp" field; 25 hours is 90,000,000 ms.
        JSONObject json = new JSONObject(new String(readAll(file), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(intent("LOAD"));
        Intent notLoaded = TestHost.awaitBroadcast(broadcast("PLAYLIST_NOT_LOADED"));
        // On failure the status travels as an extra of the PLAYLIST_NOT_LOADED broadcast.
        assertEquals(PlaylistStatus.STALE.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlaylistSavedAgainKeepsTheTimeOfItsExpansion() throws Exception {
        handle(expand());
        handle(intent("SAVE"));
        java.io.File file = manager.getFileStreamPath(set + "_playlist.json");
        JSONObject json = new JSONObject(new String(readAll(file), StandardCharsets.UTF_8));
        // 23 hours (82,800,000 ms) back is inside the one-day limit, so the LOAD succeeds and the
        // second SAVE must write the loaded timestamp back rather than the current time.
        long expanded = System.currentTimeMillis() - 23L * 60 * 60 * 1000;
        json.put("timestamp", expanded);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        setPlaylist(null);
        handle(intent("LOAD"));
        handle(intent("SAVE"));
        // awaitBroadcast may find the first SAVE's broadcast, but handle is synchronous, so the
        // file already holds the second save when it is read.
        assertNotNull(TestHost.awaitBroadcast(broadcast("PLAYLIST_SAVED")));
        assertEquals(expanded, new JSONObject(new String(readAll(file), StandardCharsets.UTF_8)).getLong("timestamp"));
    }

    @Test
    public void loadWithoutAFileIsNotFound() throws Exception {
        // No SAVE runs in this test before the LOAD.
        handle(intent("LOAD"));
        Intent notLoaded = TestHost.awaitBroadcast(broadcast("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPageThatIsNotAFeedIsAnExpansionError() throws Exception {
        // After a good expansion, a second expand against an HTML page must report ERROR_EXPANDING
        // and leave the four-item playlist in place.
        handle(expand());
        HttpServer host = TestHost.podcastHost();
        // The server is shared by the whole run; a context for "/feeds/" takes feed requests away
        // from the root handler until removed.
        host.createContext("/feeds/", exchange -> {
            byte[] page = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/www/pages/index.html"));
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            handle(expand());
        } finally {
            // The server outlives the test, and HttpServer.createContext rejects a path that is
            // already registered, so later tests adding "/feeds/" need it gone.
            host.removeContext("/feeds/");
        }
        Intent error = TestHost.awaitBroadcast(broadcast("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(4, playlist().size());
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() throws Exception {
        // The cancel arrives through onStartCommand with start id 2 before any expansion; exactly
        // one ERROR broadcast, CANCELLED_EXPANDING, must follow.
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        handle(expand());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> errors = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (broadcast("ERROR").equals(sent.getAction())) {
                errors.add(sent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(Collections.singletonList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
    }

    @Test
    public void cancelDuringAnExpandIsReported() throws Exception {
        HttpServer host = TestHost.podcastHost();
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The handler signals when the feed request arrives and holds the response until the
        // cancel is sent, so the cancel lands while expansion waits on the network; the late 503
        // with no body must not replace CANCELLED_EXPANDING.
        host.createContext("/feeds/", exchange -> {
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try {
            // The expand runs on its own thread because handle blocks until the held request is
            // answered; an exception there ends only that thread.
            Thread worker = new Thread(() -> {
                try {
                    handle(expand());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            worker.start();
            assertTrue(requested.await(5, java.util.concurrent.TimeUnit.SECONDS));
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            release.countDown();
            worker.join(5000);
        } finally {
            host.removeContext("/feeds/");
        }
        Intent error = TestHost.awaitBroadcast(broadcast("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }

    private static byte[] readAll(java.io.File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        }
    }
}
