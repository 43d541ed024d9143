/*
 * Rebuilds AudioItem instances from a Parcel and allocates typed arrays of them for the Parcelable
 * framework.
 */
package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator implements Parcelable.Creator {

    @Override
    public final AudioItem createFromParcel(final Parcel source) {
        // The whole Parcel is handed to the AudioItem constructor.
        return new AudioItem(source, (byte) 0);
    }

    @Override
    public final AudioItem[] newArray(final int size) {
        return new AudioItem[size];
    }
}
