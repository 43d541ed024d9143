package com.mivorio.dev628627.app632119;

/**
 * Refreshes the episode's status display. Live service state wins over the cached status; the
 * cache is read only when the service is unbound or neither playing nor paused.
 */
final class CacheStateRunnable implements Runnable
{
    final Podcast23705_Episode$AudioCacheServiceReceiver    receiver;
    
    CacheStateRunnable(Podcast23705_Episode$AudioCacheServiceReceiver parent)
    {
        this.receiver = parent;
    }

    @Override
    public final void run()
    {
        if (receiver.episode.audioService != null)
        {
            if (receiver.episode.audioService.isPlaying())
            {
                // Force status to playing, since the service is actually playing
                receiver.episode.setStatus(CacheStatus.PLAYING);
            }
            else if (receiver.episode.audioService.isPaused())
            {
                // ... same deal for paused
                receiver.episode.setStatus(CacheStatus.PAUSED);
            }
            else if (receiver.episode.audioCache != null)
            {
                // Get the status from the cache for the current item
                receiver.episode.setStatus(receiver.episode.audioCache.getStatus(receiver.episode.getCurrentUrl()));
            }
        }
        else if (receiver.episode.audioCache != null)
        {
            // Get the status from the cache for the current item
            receiver.episode.setStatus(receiver.episode.audioCache.getStatus(receiver.episode.getCurrentUrl()));
        }
                
        // Runs in every branch, including when neither service is bound.
        receiver.episode.updateDownloadMenu();
    }
}
