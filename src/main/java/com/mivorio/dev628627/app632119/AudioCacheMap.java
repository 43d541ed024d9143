package com.mivorio.dev628627.app632119;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from URL to CacheItem. Downloads go into one folder on external
 * storage; every status change is told to the listener.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
    public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();
    /**
     * The shared empty map, which a service replaces with its own.
     */
    static final AudioCacheMap instance = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final String directory;
    private CacheListener listener;

    public AudioCacheMap() {
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev628627.app632119/cache").getPath();
    }

    AudioCacheMap(Parcel in, byte unused) {
        directory = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readString();
            items.put(url, new CacheItem(in, (byte) 0));
        }
    }

    @Override
    public void addListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public boolean isStored(String url) {
        return getItem(url).isCached();
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItemBuilder edit(String url) {
        return new CacheItemBuilder(getItem(url));
    }

    @Override
    public void putString(String url, String value) {
        CacheItemBuilder item = edit(url);
        item.name = value;
        items.put(url, item.build());
    }

    /**
     * Stores the resume position in milliseconds.
     */
    @Override
    public void putInt(String url, int value) {
        CacheItemBuilder item = edit(url);
        item.id = value;
        items.put(url, item.build());
    }

    /**
     * Stores whether the file is downloaded.
     */
    @Override
    public void putBoolean(String url, boolean value) {
        CacheItemBuilder item = edit(url);
        item.loaded = value;
        items.put(url, item.build());
    }

    @Override
    public void putStatus(String url, CacheStatus value) {
        CacheItemBuilder item = edit(url);
        item.page = value;
        items.put(url, item.build());
        if (listener != null) {
            listener.onStatusChanged(url, value);
        }
    }

    @Override
    public void putStatusWithInt(String url, int value, CacheStatus status) {
        putInt(url, value);
        putStatus(url, status);
    }

    /**
     * The local path a download of the URL is written to: the cache folder, then the URL's hash
     * and its last path segment.
     */
    @Override
    public String getUri(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * The name of the stored file.
     */
    @Override
    public String getTitle(String url) {
        return new File(getPath(url)).getName();
    }

    @Override
    public String getPath(String url) {
        return getItem(url).name;
    }

    /**
     * The resume position in milliseconds, -1 for an unknown URL.
     */
    @Override
    public int getInt(String url) {
        return contains(url) ? getItem(url).id : -1;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).getStatus();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }
}
