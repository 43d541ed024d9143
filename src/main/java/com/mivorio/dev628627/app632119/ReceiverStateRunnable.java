/*
 * Refreshes the cache status shown on the receiver's episode screen, then its download menu items.
 * A bound audio service that is playing or paused sets the status directly; otherwise the cache
 * service's stored status for the current file URL is shown. With neither service bound, the
 * status is left as it is.
 */
package com.mivorio.dev628627.app632119;

final class ReceiverStateRunnable implements Runnable {
    private final Podcast23704_Episode$AudioCacheServiceReceiver receiver;

    ReceiverStateRunnable(Podcast23704_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                Podcast23704_Episode.showCacheStatus(receiver.episode, CacheStatus.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                Podcast23704_Episode.showCacheStatus(receiver.episode, CacheStatus.PAUSED);
            } else if (receiver.episode.cacheService != null) {
                CacheStatus status =
                        receiver.episode.cacheService.getStatus(
                                receiver.episode.getCurrentFileUrl());

                Podcast23704_Episode.showCacheStatus(receiver.episode, status);
            }
        } else if (receiver.episode.cacheService != null) {
            CacheStatus status =
                    receiver.episode.cacheService.getStatus(
                            receiver.episode.getCurrentFileUrl());

            Podcast23704_Episode.showCacheStatus(receiver.episode, status);
        }

        receiver.episode.updateDownloadMenuItems();
    }
}
