/*
 * Shows the track-info dialog for a loaded result. It removes dialog 3, has the activity fill the
 * fields from the result, resets the scroll and opens dialog 2. It then logs a valid or invalid
 * result according to isNewLocation for the item's URI.
 */
package com.mivorio.dev628627.app632119;

final class TrackInfoRunnable2 implements Runnable
{
    final Podcast23706                  activity;
    final AudioItem             item;
    final TrackMetadata2     result;
    
    TrackInfoRunnable2(Podcast23706 activity, AudioItem item, TrackMetadata2 result)
    {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        
        // Fetch the text from the 7.html result and prepare the view
        Podcast23706.updateTrackInfo(activity, item, result);
        // The scroll position is reset after updateTrackInfo, so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        
        // Prepare the info display
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        if (Podcast23706.isNewLocation(activity, item.getUri()))
        {
            Analytics.logEvent("Podcast", "Show Track Info", "Valid 7.html");
        }
        else
        {
            Analytics.logEvent("Podcast", "Show Track Info", "Invalid 7.html");
        }
    }
}
