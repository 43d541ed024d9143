/*
 * Receives loaded metadata for one playlist item. It copies the title, artist, album, year and
 * description into the activity's track-info fields, then opens the track-info dialog.
 */
package com.mivorio.dev628627.app632119;

final class MetadataListener implements MetadataCallback
{
    final Podcast23706                  activity;
    final AudioItem             item;
    
    MetadataListener(Podcast23706 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        // Dialog 3 is removed and the pending item is cleared before dialog 2 is shown.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        
        // Transfer metadata to the activity and dialog
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        }
        else
        {
            // A null result still opens the dialog, with artist, album and year left blank.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll position is reset so the dialog opens at the top; ScrollRunnable reads this
        // value.
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
