/*
 * Exercises AudioService, and briefly SoundboardService and SetRingtoneService, by calling
 * onStartCommand with action intents and then idling the main looper so posted work runs.
 * Robolectric's ShadowMediaPlayer is configured per test: setUp gives every source a 5000 ms
 * length and no preparation delay, and single tests swap in a delay, a thrown exception or a
 * scheduled error. Outcomes are read from the service's getters, from the STATE_CHANGED and other
 * broadcasts, and from the notification text. The local host from TestHost.podcastHost serves the
 * episodes and the live stream's status page.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio service, driven by the intents the screens send; the test plays the device's part
 * (the media player takes any source and reports a length of five seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev628627.app632119.";
    private static final String EPISODE1 = "http://127.0.0.1:8765/episodes/episode1.wav";
    private static final String STREAM = "http://127.0.0.1:8765/stream/";
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        TestHost.podcastHost();
        // MediaInfo(5000, 0): each source lasts 5000 ms and prepares with no delay, so PLAY
        // reaches Playing within one looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Done before the AudioService is built, so the binding is registered ahead of its
        // onCreate.
        TestHost.serveBinding(AudioCacheService.class, P + "AudioCache.action.START");
        service = Robolectric.buildService(AudioService.class).create().get();
        // Three tracks: an asset at index 0 and two remote "url" episodes at 1 and 2; index 2 is
        // the last, which the repeat test relies on.
        playlist = new PlaylistBuilder("Podcast23698/test", "Test").addTracks(
                new String[]{"intro.wav", EPISODE1, "http://127.0.0.1:8765/episodes/episode2.wav"},
                new String[]{"Intro", "Episode 1", "Episode 2"}, new String[]{"", "", ""},
                new String[]{"asset", "url", "url"}).build();
        service.setPlaylist(playlist);
        service.resetPlayer();
    }

    /**
     * An index below zero sends the action without TRACK_INDEX and PLAYER_TYPE extras, as PAUSE
     * and STOP are sent; each send idles the main looper so callbacks the service posted run
     * before the assertions.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the recorded broadcasts from newest to oldest and returns the STATE extra of the
     * latest STATE_CHANGED, or null when none was sent.
     */
    private String lastState() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast.STATE_CHANGED").equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void playOfAnAssetReachesPlayingWithItsBroadcasts() {
        send("PLAY", 0);
        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(service.isPlayingLocal());
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        Intent track = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> (P + "broadcast.TRACK_CHANGED").equals(i.getAction())).findFirst().get();
        assertEquals(0, track.getIntExtra(P + "extra.TRACK_INDEX", -1));
        // The notification text is the title followed by the state in parentheses, here "Intro
        // (playing)".
        assertEquals("Intro (playing)", service.buildNotification());
    }

    @Test
    public void playOfARemoteEpisodeStreamsIt() {
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // Track 1 is played from its remote URI, so both isPlaying and isStreaming hold.
        assertTrue(service.isStreaming());
        assertEquals(EPISODE1, service.getCurrentItem().getUri());
        assertEquals("Episode 1", service.getNowPlayingText());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        send("PLAY", 1);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        // A seek while paused moves the position to 2000 ms; the next PLAY must resume from there
        // rather than restart the track.
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());
        send("STOP", -1);
        assertTrue(service.isStopped());
        // After STOP the position reads -1 and the now-playing text falls back to "No track".
        assertEquals(-1, service.getPosition());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void aPauseWhileAStreamPreparesHoldsUntilPlayAgain() {
        // A 1000 ms preparation delay holds the stream in Preparing; the PAUSE sent then must
        // leave it paused even after 2 seconds of looper time, past the delay, until PLAY comes
        // again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        send("PLAY", 1);
        assertEquals(PlaybackState.Preparing, service.getState());
        send("PAUSE", -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(service.isPaused());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send("PLAY", 0);
        // getNextAction and getPreviousAction supply the action strings; from the asset at 0, next
        // goes to 1 and previous back to 0.
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());
        service.onStartCommand(new Intent(service.getPreviousAction()), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getTrackIndex());
        assertEquals("Intro", service.getCurrentItem().getTitle());
    }

    private void finishTrack() {
        // Advances the main looper 6 seconds, past the 5000 ms length every source reports, so the
        // current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // Index 2 is the last track: with repeat off its end stops playback, with ALL_TRACKS it
        // wraps to 0, and with ONE_TRACK index 0 plays again.
        send("PLAY", 2);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        finishTrack();
        assertEquals(0, service.getTrackIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, service.getTrackIndex());
        assertTrue(service.isPlaying());

        // With shuffle on and repeat off, the end of track 0 must pick another index and keep
        // playing.
        playlist.setShuffleMode(ShuffleMode.SHUFFLE);
        service.setRepeatMode(RepeatMode.OFF);
        finishTrack();
        assertTrue(service.getTrackIndex() != 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aBadUrlEndsInError() {
        // ShadowMediaPlayer throws this IOException when EPISODE1 is set as the source; its
        // message must reach the ERROR_MESSAGE extra and the service must end stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE1), new IOException("Not found"));
        send("PLAY", 1);
        assertTrue(service.isStopped());
        Intent error = TestHost.awaitBroadcastNow(P + "broadcast.ERROR");
        assertEquals("Not found", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aFailedStreamEndsItsNotificationAndStatusPolling() throws Exception {
        ShadowMediaPlayer.MediaInfo dropped = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The stream reports 60000 ms but fails 1000 ms in, so the 2-second idle after PLAY is
        // enough to see the service stopped.
        dropped.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), dropped);
        service.setPlaylist(new PlaylistBuilder("Podcast23706/radio", "Radio").addTracks(new String[]{STREAM},
                new String[]{"Live"}, new String[]{""}, new String[]{"stream"}).build());
        // the status page answers only once the stream has failed
        HttpServer host = TestHost.podcastHost();
        CountDownLatch failed = new CountDownLatch(1);
        // The handler waits on failed for at most 5 seconds before reading stubs/www/7.html, a
        // path relative to the working directory.
        host.createContext("/7.html", exchange -> {
            try {
                failed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = Files.readAllBytes(Paths.get("stubs/www/7.html"));
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            send("PLAY", 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(service.isStopped());
            failed.countDown();
            // Fifty rounds of a 10 ms real sleep plus 30 seconds of looper time let background
            // replies and any repeated polls run after the failure.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            }
        } finally {
            host.removeContext("/7.html");
        }
        // The foreground notification must be gone and the title must still be "Live", so no
        // status reply changed the item after the failure.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Live", service.getCurrentItem().getTitle());
    }

    @Test
    public void aLiveStreamsSongTitleReachesTheNotification() throws Exception {
        Playlist radio = new PlaylistBuilder("Podcast23706/radio", "Radio").addTracks(new String[]{STREAM},
                new String[]{"Live"}, new String[]{""}, new String[]{"stream"}).build();
        service.setPlaylist(radio);
        send("PLAY", 0);
        // Polls up to 200 rounds of 10 ms for the song title read from the status page to replace
        // "Live".
        for (int i = 0; i < 200 && !service.getCurrentItem().getTitle().equals("Sample Artist - Live Song"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Sample Artist - Live Song (playing)", service.buildNotification());
        // The notification actually shown in the foreground must carry the same text in its
        // EXTRA_TEXT.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sample Artist - Live Song (playing)",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void soundboardActionsPlayPauseAndStop() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(playlist);
        // From track 1, pause and stop are checked without idling the looper, so they take effect
        // within onStartCommand; next moves to index 2.
        soundboard.onStartCommand(new Intent(soundboard.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(soundboard.isPlaying());
        soundboard.onStartCommand(new Intent(soundboard.getPauseAction()), 0, 2);
        assertTrue(soundboard.isPaused());
        soundboard.onStartCommand(new Intent(soundboard.getNextAction()), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, soundboard.getTrackIndex());
        soundboard.onStartCommand(new Intent(soundboard.getStopAction()), 0, 4);
        assertTrue(soundboard.isStopped());
    }

    @Test
    public void aPausedSoundboardSoundResumes() throws Exception {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        // The URL action carries the sound as the intent's data URI rather than as a track index.
        soundboard.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse(EPISODE1)), 0, 1);
        // the URL's tags are read in the background first
        TestHost.awaitBroadcast(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        soundboard.onStartCommand(new Intent(soundboard.getPauseAction()), 0, 2);
        assertTrue(soundboard.isPaused());
        soundboard.onStartCommand(new Intent(soundboard.getPlayAction()), 0, 3);
        assertTrue(soundboard.isPlaying());
    }

    @Test
    public void setRingtoneServiceSetsTheDefaultRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted before the service is built; the intent carries the first track, the
        // playlist folder and the ringtone type.
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        Intent intent = new Intent(service, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        TestHost.handle(ringtones, intent);
        assertNotNull(TestHost.awaitBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
        // After RINGTONE_SET is broadcast, the system's default ringtone URI must be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aPageThatIsNoStatusPageGivesNoStatus() {
        // HTML without status page content parses to null.
        assertEquals(null, MetadataFetcher.parse("<html><body>Not found</body></html>"));
    }
}
