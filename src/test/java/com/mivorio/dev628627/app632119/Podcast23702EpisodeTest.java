/*
 * Checks Podcast23702's episode screen, which is opened directly rather than from a list. setUp
 * mounts external storage, makes every media source report a 5000 ms duration, binds the audio and
 * cache services, expands the set's playlist with the shared Podcast23698 arrays and builds the
 * screen on track index 2. Each test then clicks views or selects menu items and calls
 * TestHost.settle, so started services and queued broadcasts finish before asserting.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Podcast23702 has no list screen: its episode screen is started on a track of the playlist its
 * manager expanded.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast23702EpisodeTest {
    private static final String EXTRA = "com.mivorio.dev628627.app632119.PlaylistManager.extra.";
    /**
     * URI of track index 2 after expansion; the cache is keyed by it.
     */
    private static final String EPISODE2 = "http://127.0.0.1:8765/episodes/episode2.wav";
    private AudioService audio;
    private Activity episode;

    @Before
    public void setUp() throws Exception {
        TestHost.podcastHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = TestHost.serveAudio();
        Podcast23702_PlaylistManager manager = Robolectric.buildService(Podcast23702_PlaylistManager.class).create().get();
        Podcast23702_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(manager)
                .setName("Podcast23702/podcast_playlist_632119_628627_23702")
                .setEpisodeClassName(Podcast23702_Episode.class.getName()).build());
        // The expand runs synchronously, so the playlist is complete before the screen is built.
        TestHost.handle(manager, new Intent("com.mivorio.dev628627.app632119.Podcast23702.PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast23698_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast23698_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast23698_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast23698_track_types));
        // Index 2 is the third of four tracks, shown below as "3 of 4".
        Intent start = new Intent(manager, Podcast23702_Episode.class).putExtra("TRACK_INDEX", 2);
        episode = Robolectric.buildActivity(Podcast23702_Episode.class, start).setup().get();
        TestHost.settle();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * Hands the item straight to the activity without building the options menu, so it does not
     * check that the option is present.
     */
    private void option(int id) throws Exception {
        episode.onMenuItemSelected(0, new RoboMenuItem(id));
        TestHost.settle();
    }

    @Test
    public void showsTheTrackAndPlaysAndPausesIt() throws Exception {
        assertEquals("Episode 2: Follow-up", text(R.id.title_text));
        assertEquals("3 of 4", text(R.id.track_text));
        assertEquals("Answers to your questions.", text(R.id.description_text));
        episode.findViewById(R.id.play).performClick();
        TestHost.settle();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().getUri());
        episode.findViewById(R.id.pause).performClick();
        TestHost.settle();
        assertTrue(audio.isPaused());
        // Playing again after the pause reports "Streaming", as the track is not downloaded.
        episode.findViewById(R.id.play).performClick();
        TestHost.settle();
        assertEquals("Streaming", text(R.id.status_text));
        option(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void anUnknownTrackIndexOpensTheScreenAndShowsNothing() throws Exception {
        // Index 99 is past the four tracks; the screen still opens and leaves the title empty.
        Activity unknown = Robolectric.buildActivity(Podcast23702_Episode.class,
                new Intent(episode, Podcast23702_Episode.class).putExtra("TRACK_INDEX", 99)).setup().get();
        TestHost.settle();
        assertEquals("", ((TextView) unknown.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theMenuDownloadsAndDeletesTheTrack() throws Exception {
        option(R.id.download);
        assertEquals(CacheStatus.DOWNLOADED, audio.cacheService.getStatus(EPISODE2));
        option(R.id.delete);
        // Deletion finishes in the background, so this polls up to 100 times, about a second plus
        // settle time, before the final check.
        for (int i = 0; i < 100 && audio.cacheService.isStored(EPISODE2); i++) {
            Thread.sleep(10);
            TestHost.settle();
        }
        assertFalse(audio.cacheService.isStored(EPISODE2));
        // The preferences option must start PodcastPreferences, read back from the
        // started-activity queue.
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                org.robolectric.Shadows.shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
