/*
 * Shows the track-info dialog after a failed metadata lookup, using only the item's own title and
 * description, and logs the error case to analytics.
 */
package com.mivorio.dev628627.app632119;

final class TrackInfoErrorRunnable2 implements Runnable
{
    final Podcast23706                  activity;
    final AudioItem             item;
    
    TrackInfoErrorRunnable2(Podcast23706 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 and the pending lookup are cleared before the fields are filled, in the same
        // order MetadataListener uses.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // Artist, album, year and shoutcast text are blanked so values from an earlier track do
        // not appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
