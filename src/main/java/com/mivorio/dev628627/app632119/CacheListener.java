package com.mivorio.dev628627.app632119;

/**
 * Listens to status changes on cache items.
 */
public interface CacheListener {
    /**
     * Listener method called when an item changes status.
     *
     * @param url        the URL of the cached item
     * @param cacheStatus the cache's new status
     */
    void onStatusChanged(final String url, final CacheStatus cacheStatus);
}
