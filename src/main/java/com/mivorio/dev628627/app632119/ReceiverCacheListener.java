/*
 * Forwards cache status changes through the receiver's service: first as a broadcast, then to the
 * service's own listener if one is set.
 */
package com.mivorio.dev628627.app632119;

final class ReceiverCacheListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;
    ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }
    @Override
    public final void onStatusChanged(final String url,
                                      final CacheStatus cacheStatus) {
        receiver.service.broadcastStatusChange(url, cacheStatus);
        // The listener is optional; without one, only the broadcast happens.
        if (receiver.service.listener != null) {
            receiver.service.listener.onStatusChanged(url, cacheStatus);
        }
    }
}
