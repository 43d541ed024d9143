package com.mivorio.dev628627.app632119;

/**
 * Receives the result of loading metadata for one track.
 */
final class MetadataCallbackImpl implements LoadCallback
{
    final Podcast23706                  activity;
    final AudioItem             item;
    
    MetadataCallbackImpl(Podcast23706 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata2 metadata)
    {
        // Callback from internal processing of metadata
        Podcast23706.showTrackInfo(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Remember the URL that failed to load for these error codes
        switch (error)
        {
            // Only codes -3 and -1 record the URL in lastBad7Html. Other codes leave the last
            // recorded URL unchanged.
            case -3:
            case -1:
                activity.lastBad7Html = url;
                break;
        }
        Podcast23706.showTrackInfo(activity, item, TrackMetadata2.empty());
    }
}
