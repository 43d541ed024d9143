package com.mivorio.dev628627.app632119;

/**
 * Fallback when track info could not be loaded. Title and description come from the item, and the
 * other fields are blanked so nothing from a previous track remains.
 */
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
        activity.removeDialog(3);
        Podcast23706.hideProgress(activity);
        Podcast23706.clearTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Podcast23706.prepareTrackInfo(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytic label separates this error path from successful loads.
        Analytics.trackAction("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
