/*
 * Parcelable creator that rebuilds a CacheItem from a Parcel and allocates CacheItem arrays of the
 * requested length.
 */
package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new CacheItem(parcel, (byte) 0);
    }

    @Override
    public final Object[] newArray(int i) {
        return new CacheItem[i];
    }
}
