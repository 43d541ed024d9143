/*
 * Forwards cache status changes as a broadcast from the service and then to the service's
 * listener, if set.
 */
package com.mivorio.dev628627.app632119;

final class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;
    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(final String url, final CacheStatus cacheStatus) {
        this.service.broadcastStatusChange(url, cacheStatus);
        // The broadcast happens even when no listener is attached.
        if (service.listener != null) {
            this.service.listener.onStatusChanged(url, cacheStatus);
        }
    }
}
