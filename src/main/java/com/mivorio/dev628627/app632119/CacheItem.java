package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the audio cache knows of one URL: the resume position in milliseconds (id), whether the
 * file is stored (loaded), the local file path (name) and the status (page).
 */
public final class CacheItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new CacheItemCreator();
    private static final CacheItem EMPTY = new CacheItemBuilder().build();

    final int id;
    final boolean loaded;
    final String name;
    final CacheStatus page;

    CacheItem(CacheItemBuilder builder, byte unused) {
        id = builder.id;
        loaded = builder.loaded;
        name = builder.name;
        page = builder.page;
    }

    CacheItem(Parcel in, byte unused) {
        id = in.readInt();
        loaded = in.readInt() != 0;
        name = in.readString();
        String status = in.readString();
        page = status != null ? CacheStatus.valueOf(status) : null;
    }

    static CacheItem empty() {
        return EMPTY;
    }

    CacheStatus getStatus() {
        return page != null ? page : CacheStatus.NONE;
    }

    boolean isCached() {
        return loaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(loaded ? 1 : 0);
        out.writeString(name);
        out.writeString(page != null ? page.name() : null);
    }
}
