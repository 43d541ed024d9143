/*
 * Carries a single int through the view state parcel alongside the base view state.
 */
package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of the sliding panel.
 *
 */
class SlidingPanel$SavedState extends View.BaseSavedState {
    int value;

    public static final Parcelable.Creator CREATOR = new SavedStateCreator();

    private SlidingPanel$SavedState(Parcel in) {
        super(in);
        value = in.readInt();
    }

    SlidingPanel$SavedState(Parcel in, byte b) {
        this(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the base state, matching the order in which the parcel constructor reads
        // it back.
        out.writeInt(value);
    }
}
