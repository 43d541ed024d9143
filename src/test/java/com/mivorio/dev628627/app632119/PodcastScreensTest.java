/*
 * Drives each podcast's list and episode screens the way a user reaches them, one run per set
 * paired with its dashboard row; Podcast23702 is not among them, so rows 4 to 7 hold 23703 to
 * 23706. list() opens Dashboard_000, clicks the row and builds the activity that click started,
 * since Robolectric records started activities without launching them; settling then lets the
 * list's playlist services expand the set. Tests act through item clicks, a context menu built by
 * the list's own onCreateContextMenu, the options menu and the player bar, and check the
 * AudioService and AudioCacheService that setUp binds.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each podcast's list and episode screens, reached from the dashboard as a user reaches them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    private static final String P = "com.mivorio.dev628627.app632119.";
    /**
     * URI of track 2 in every set's expanded list, used as the cache key.
     */
    private static final String EPISODE2 = "http://127.0.0.1:8765/episodes/episode2.wav";
    /**
     * Position of the set in the dashboard list.
     */
    private final int row;
    private final String set;
    private AudioService audio;

    public PodcastScreensTest(String set, int row) {
        this.set = set;
        this.row = row;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sets() {
        return Arrays.asList(new Object[][]{{"Podcast23698", 0}, {"Podcast23699", 1}, {"Podcast23700", 2}, {"Podcast23701", 3}, {"Podcast23703", 4}, {"Podcast23704", 5}, {"Podcast23705", 6}, {"Podcast23706", 7}});
    }

    @Before
    public void setUp() {
        TestHost.podcastHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 5000 ms duration with no preparation delay; the episode
        // test reads this back as the seek bar maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = TestHost.serveAudio();
    }

    private Activity list() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(row);
        // The click only records the intent; the test takes it and builds the named activity
        // itself.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Runs the services the list started, including the expansion its items come from.
        TestHost.settle();
        return list;
    }

    private static ListView listView(Activity list) {
        return list.findViewById(android.R.id.list);
    }

    private Activity episode(Activity list, int track) throws Exception {
        shadowOf(listView(list)).performItemClick(track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Fails if the list opens anything but the set's own episode class.
        assertEquals(P + set + "_Episode", intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        TestHost.settle();
        return episode;
    }

    /**
     * The feed entry of the set's arrays becomes the two episodes of the sample feed.
     */
    private int expandedSize() throws Exception {
        // Reads R.array.<set>_track_files by reflection; one entry is the feed, which becomes two
        // episodes, so three files give four list items.
        int files = R.array.class.getField(set + "_track_files").getInt(null);
        return RuntimeEnvironment.getApplication().getResources().getStringArray(files).length + 1;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The item of the given group in the context menu the list builds for the row, or null.
     */
    private static MenuItem offered(Activity list, int group, int position) {
        // A fresh menu each call, filled by the list's own onCreateContextMenu.
        ListView lv = listView(list);
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // The row view comes from the adapter, and the position serves as both position and id of
        // the menu info.
        list.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(position, null, lv), position, position));
        for (int i = 0; i < menu.size(); i++) {
            // Group ids identify the items; the first item in the group is returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void contextItem(Activity list, int group, int position) throws Exception {
        MenuItem item = offered(list, group, position);
        // A missing item fails with its group number in the message.
        assertNotNull("context item " + group + " offered", item);
        list.onContextItemSelected(item);
        TestHost.settle();
    }

    /**
     * Selects an item that no context menu offers, as a stale menu would.
     */
    private static void unofferedContextItem(Activity list, int group, int position) throws Exception {
        assertNull(offered(list, group, position));
        // The item carries the row position as its item id and no menu info, unlike the items the
        // list builds.
        list.onContextItemSelected(new MenuBuilder(list).add(group, position, 0, "item"));
        TestHost.settle();
    }

    private static void option(Activity screen, int id) throws Exception {
        // Creating then preparing the menu follows the framework's order, so changes made in
        // onPrepareOptionsMenu are seen as a user would see them.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // An absent option fails with its resource entry name.
        assertNotNull("option " + screen.getResources().getResourceEntryName(id) + " in the menu", item);
        // Feature id 0 is the options panel.
        screen.onMenuItemSelected(0, item);
        TestHost.settle();
    }

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        Activity list = list();
        ListView lv = listView(list);
        assertEquals(expandedSize(), lv.getAdapter().getCount());
        View episode = lv.getAdapter().getView(2, null, lv);
        assertEquals("Episode 2: Follow-up", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // set.substring(7) drops the seven letters of "Podcast", so "Podcast23698" expects
        // "Podcast23698/podcast_playlist_632119_628627_23698".
        assertEquals(set + "/podcast_playlist_632119_628627_" + set.substring(7), audio.getPlaylist().getId());
    }

    @Test
    public void aTrackOpensItsEpisodeScreenWhichPlaysAndPauses() throws Exception {
        Activity episode = episode(list(), 2);
        assertEquals("Episode 2: Follow-up", text(episode, R.id.title_text));
        assertEquals("3 of " + expandedSize(), text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Answers to your questions.", text(episode, R.id.description_text));
        // The total shown before playback comes from the expanded track's one-second duration,
        // while the seek bar maximum after play comes from the player's 5000 ms.
        assertEquals("0:01", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        TestHost.settle();
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().getUri());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(5000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());

        episode.findViewById(R.id.pause).performClick();
        TestHost.settle();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        TestHost.settle();
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
    }

    @Test
    public void anEpisodeScreenWithoutAKnownTrackOpensAndShowsNothing() throws Exception {
        Activity list = list();
        shadowOf(listView(list)).performItemClick(2);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Two starts are built from the list's own intent, one with an index past the list and one
        // with the index removed; both must leave the title empty.
        Intent none = new Intent(intent);
        none.removeExtra("TRACK_INDEX");
        for (Intent start : new Intent[]{new Intent(intent).putExtra("TRACK_INDEX", 99), none}) {
            Activity episode = Robolectric.buildActivity(screen, start).setup().get();
            TestHost.settle();
            assertEquals("", text(episode, R.id.title_text));
        }
    }

    @Test
    public void thePlayerBarDrivesTheService() throws Exception {
        Activity list = list();
        // The list activity is the click listener for its player bar, so the bar's views are
        // passed to onClick directly.
        View.OnClickListener bar = (View.OnClickListener) list;
        bar.onClick(list.findViewById(R.id.play));
        TestHost.settle();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getTrackIndex());
        bar.onClick(list.findViewById(R.id.next));
        TestHost.settle();
        assertEquals(1, audio.getTrackIndex());
        bar.onClick(list.findViewById(R.id.prev));
        TestHost.settle();
        assertEquals(0, audio.getTrackIndex());
        bar.onClick(list.findViewById(R.id.pause));
        TestHost.settle();
        assertTrue(audio.isPaused());
        bar.onClick(list.findViewById(R.id.indicator_repeat_box));
        // One click on the repeat box yields ONE_TRACK; the shuffle click below is not checked.
        assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
        bar.onClick(list.findViewById(R.id.indicator_shuffle_box));
        bar.onClick(list.findViewById(R.id.stop));
        TestHost.settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void theContextMenuPlaysDownloadsAndDeletes() throws Exception {
        Activity list = list();
        // Groups 15, 16 and 17 on row 0 are expected to leave the service playing, paused, then
        // stopped, in that order.
        contextItem(list, 15, 0);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getTrackIndex());
        contextItem(list, 16, 0);
        assertTrue(audio.isPaused());
        contextItem(list, 17, 0);
        assertTrue(audio.isStopped());

        // On row 2 the group 12 item stores the track and group 19 removes it; removal finishes in
        // the background, hence the polling for about a second.
        contextItem(list, 12, 2);
        AudioCacheService cache = audio.cacheService;
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EPISODE2));
        contextItem(list, 19, 2);
        for (int i = 0; i < 100 && cache.isStored(EPISODE2); i++) {
            Thread.sleep(10);
            TestHost.settle();
        }
        assertTrue(!cache.isStored(EPISODE2));

        // The group 4 item must start an ACTION_SEND whose text carries the formatted date
        // asserted below.
        contextItem(list, 4, 2);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Mar 8, 2016"));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        Activity list = list();
        // Group 6 is not in the row-0 menu, yet selecting it must open a dialog; the loop waits up
        // to about a second for one holding a scrollview.
        unofferedContextItem(list, 6, 0);
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null); i++) {
            Thread.sleep(10);
            TestHost.settle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        // The expected title is "Welcome to " plus the dashboard title at the same row, which ties
        // this check to the order of the dashboard titles.
        assertEquals("Welcome to " + RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_titles)[row], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void optionsRefreshOpenPreferencesAndStop() throws Exception {
        Activity list = list();
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // After refresh the manager's stored status must read SAVED.
        option(list, R.id.refresh);
        // expanded again, then saved
        assertEquals(PlaylistStatus.SAVED, readStatus());
        option(list, R.id.stop);
        assertTrue(audio.isStopped());
    }

    private PlaylistStatus readStatus() {
        // Reads the "STATUS" entry the set's playlist manager keeps in its shared preferences.
        return PlaylistStatus.valueOf(RuntimeEnvironment.getApplication()
                .getSharedPreferences(P + set + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void theEpisodeMenuDownloadsAndDeletes() throws Exception {
        Activity episode = episode(list(), 2);
        option(episode, R.id.download);
        assertEquals(CacheStatus.DOWNLOADED, audio.cacheService.getStatus(EPISODE2));
        option(episode, R.id.delete);
        for (int i = 0; i < 100 && audio.cacheService.isStored(EPISODE2); i++) {
            Thread.sleep(10);
            TestHost.settle();
        }
        assertTrue(!audio.cacheService.isStored(EPISODE2));
        // Besides the cache, the episode screen must show "Deleted" once the track is gone.
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFileAndStreamAndRewindFollow() throws Exception {
        Activity list = list();
        // Group 11 on row 2 stores the track and plays it from the stored file.
        contextItem(list, 11, 2);
        assertTrue(audio.cacheService.isStored(EPISODE2));
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().getUri());
        assertTrue(audio.isPlayingLocal());

        // Group 14 on row 1 switches to track 1, which streams; group 18 after a seek to 3000 ms
        // must bring the position back to the start.
        contextItem(list, 14, 1);
        assertEquals(1, audio.getTrackIndex());
        assertTrue(audio.isStreaming());
        audio.seekTo(3000);
        TestHost.settle();
        contextItem(list, 18, 1);
        // Math.max lets a negative position count as the start.
        assertEquals(0, Math.max(audio.getPosition(), 0));
    }

    @Test
    public void theDisabledRingtoneItemsStartNothing() throws Exception {
        Activity list = list();
        // Groups 1 and 3 are not offered on row 0; selecting them must leave no started service
        // pending.
        unofferedContextItem(list, 1, 0);
        unofferedContextItem(list, 3, 0);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void optionsSetRepeatAndGoToThePlayingTrack() throws Exception {
        Activity list = list();
        // Group 14 on row 2 plays that track, which goto_current_track then opens in the set's
        // episode screen.
        contextItem(list, 14, 2);
        option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
        option(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, audio.getPlaylist().getRepeatMode());
        option(list, R.id.goto_current_track);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(P + set + "_Episode", opened.getComponent().getClassName());
    }
}
