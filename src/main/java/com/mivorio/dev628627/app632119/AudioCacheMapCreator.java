/*
 * Rebuilds AudioCacheMap instances from a Parcel and allocates typed arrays of them for the
 * Parcelable framework.
 */
package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator {

    @Override
    public final AudioCacheMap createFromParcel(final Parcel source) {
        // The whole Parcel is handed to the AudioCacheMap constructor.
        return new AudioCacheMap(source, (byte) 0);
    }

    @Override
    public final AudioCacheMap[] newArray(final int size) {
        return new AudioCacheMap[size];
    }
}
