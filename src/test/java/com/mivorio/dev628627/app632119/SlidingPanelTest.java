package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    @Test
    public void savedStateSurvivesAParcel() {
        Parcel in = Parcel.obtain();
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(42);
        in.setDataPosition(0);
        SlidingPanel$SavedState state = (SlidingPanel$SavedState) SlidingPanel$SavedState.CREATOR.createFromParcel(in);
        assertEquals(42, state.value);
        Parcel out = Parcel.obtain();
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(42, ((SlidingPanel$SavedState) SlidingPanel$SavedState.CREATOR.createFromParcel(out)).value);
    }

    @Test
    public void aBannerThatSlidOutIsHidden() {
        View banner = new View(RuntimeEnvironment.getApplication());
        new SlideAnimationListener(banner).onAnimationEnd(new AlphaAnimation(1, 0));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
