package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Podcast23698Test {
    private AudioService audio;

    @Before
    public void setUp() {
        TestHost.podcastHost();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = TestHost.serveAudio();
    }

    private Podcast23698 open() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(dashboard.getListView()).performItemClick(0);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Podcast23698 list = Robolectric.buildActivity(Podcast23698.class, intent).setup().get();
        TestHost.settle();
        return list;
    }

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        Podcast23698 list = open();
        ListView lv = list.getListView();
        assertEquals(4, lv.getAdapter().getCount());
        TextView title = lv.getAdapter().getView(2, null, lv).findViewById(R.id.title_text);
        assertEquals("Episode 2: Follow-up", title.getText().toString());
    }
}
