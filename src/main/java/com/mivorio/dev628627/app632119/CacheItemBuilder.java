/*
 * Mutable builder for CacheItem. Its fields start empty or are copied from an existing item, can
 * be changed in place, and build() creates a new CacheItem from them.
 */
package com.mivorio.dev628627.app632119;

public final class CacheItemBuilder {
    int id;
    boolean loaded;
    String name;
    CacheStatus page;

    public CacheItemBuilder() {
        this.name = "";
    }

    public CacheItemBuilder(CacheItem cacheItem) {
        this.name = "";
        this.id = cacheItem.id;
        this.page = cacheItem.page;
        this.loaded = cacheItem.loaded;
        // This overwrites the empty default, so name becomes null if the source item's name is
        // null.
        this.name = cacheItem.name;
    }

    public final CacheItem build() {
        return new CacheItem(this, (byte) 0);
    }
}
