/*
 * Checks playlist and helper classes without any service: track types, building from resources and
 * feeds, cancelling a build, moving through a playlist under repeat and shuffle, matching
 * playlists and items, and the date, time and preference helpers. Playlists are built with
 * PlaylistBuilder from four parallel arrays, files, titles, a third string array and type names,
 * read in step by index.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The rules the playlist jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Builds n asset tracks named "track0.wav" and so on; the title array is passed again as the
     * third array.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new PlaylistBuilder("Podcast1/list", "List").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void trackTypesNameTheKindOfEachTrack() {
        Playlist list = new PlaylistBuilder("P/x", "x").addTracks(
                new String[]{"a.wav", "http://h/e.mp3", "http://h:8000/"}, new String[]{"a", "e", "s"},
                new String[]{"", "", ""}, new String[]{"asset", "url", "stream"}).build();
        // An asset is local and not downloadable, a "url" track is remote and downloadable, and a
        // "stream" track is live and not downloadable.
        assertTrue(list.getItem(0).isAsset() && list.getItem(0).isLocal() && !list.getItem(0).isDownloadable());
        assertTrue(list.getItem(1).isRemote() && list.getItem(1).isDownloadable());
        assertTrue(list.getItem(2).isLiveStream() && !list.getItem(2).isDownloadable());
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Podcast23698_track_types,
                R.array.Podcast23698_track_files));
        try {
            SourceType.fromTypeName("video");
            throw new AssertionError("unknown type accepted");
        } catch (IllegalArgumentException expected) {
            // an unknown track type is a resource error
        }
    }

    @Test
    public void unreachableFeedFailsTheBuild() {
        PlaylistBuilder builder = new PlaylistBuilder("P/x", "x");
        builder.addTracks(new String[]{"http://127.0.0.1:1/feed.xml"}, new String[]{"f"}, new String[]{""},
                new String[]{"rss"});
        // Port 1 on the loopback address is unreachable, so the "rss" track cannot be fetched and
        // build returns null instead of a playlist.
        assertNull(builder.build());
    }

    @Test
    public void cancelledBuilderAddsNothingMore() {
        PlaylistBuilder builder = new PlaylistBuilder("P/x", "x");
        // Cancelling before addTracks makes the build come out empty, and the builder stays
        // cancelled.
        builder.cancel();
        assertEquals(0, builder.addTracks(new String[]{"a.wav"}, new String[]{"a"}, new String[]{""},
                new String[]{"asset"}).build().size());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void nextFollowsRepeatAndShuffle() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // From the last of 3 tracks with the default repeat mode, a track ending does not advance;
        // ALL_TRACKS then wraps 2 to 0 and previous wraps 0 back to 2.
        assertFalse(list.next(AdvanceReason.TRACK_ENDED));
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 2 when a track ends, but a MANUAL next from 0 still moves to 1.
        assertTrue(list.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.setShuffleMode(ShuffleMode.SHUFFLE);
        // With shuffle, 20 manual steps must each land on a valid index different from the one
        // before.
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.next(AdvanceReason.MANUAL));
            assertNotEquals(before, list.getCurrentIndex());
            assertTrue(list.isValidIndex(list.getCurrentIndex()));
        }
    }

    @Test
    public void playlistsMatchByIdAndItemsByUri() {
        Playlist a = playlist(2), b = playlist(2);
        // Two builds from the same id pass isSamePlaylist but not isIdentical, and items match
        // across them by URI.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isIdentical(b));
        assertEquals(1, b.indexOf(a.getItem(1)));
        assertTrue(AudioItem.isSame(a.getItem(0), b.getItem(0)));
        assertFalse(AudioItem.isSame(a.getItem(0), null));
        // The empty item's URI is in no playlist, and an index past the end gives null rather than
        // an exception.
        assertEquals(-1, a.indexOfUri(AudioItem.empty().getUri()));
        assertNull(a.getItem(5));
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsOthers() {
        // An RFC 822 date with a +0000 offset maps to the expected epoch milliseconds with no zone
        // shift; free text gives null.
        Date rfc822 = DateParser.parse("Tue, 08 Mar 2016 09:30:00 +0000");
        assertEquals(1457429400000L, rfc822.getTime());
        assertNull(DateParser.parse("next Tuesday"));
    }

    @Test
    public void timeFormatterShowsMinutesHoursAndSizes() {
        // 999 ms rounds down to "0:00"; 65 s is "1:05"; 3665000 ms is 3665 s, or 1 hour, 1 minute
        // and 5 seconds, shown as "1:01:05"; 2048 maps to 2 progress units.
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("1:05", TimeFormatter.formatSeconds(65));
        assertEquals("1:01:05", TimeFormatter.formatMillis(3665000));
        assertEquals(2, TimeFormatter.toProgressUnits(2048));
    }

    @Test
    public void preferencesChangeThePlayMode() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // The play mode defaults to STREAM and follows the ListPreference once its value is set to
        // the DOWNLOAD name.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));
        ListPreference mode = (ListPreference) screen.findPreference(PodcastPreferences.KEY_PLAY_MODE);
        mode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }
}
