/*
 * Creates the sliding panel's saved state from a parcel when Android reads that state back, and
 * makes typed arrays of it.
 */
package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds the sliding panel's saved state from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public final SlidingPanel$SavedState createFromParcel(Parcel source) {
        return new SlidingPanel$SavedState(source, (byte) 0);
    }

    @Override
    public final SlidingPanel$SavedState[] newArray(int size) {
        return new SlidingPanel$SavedState[size];
    }
}
