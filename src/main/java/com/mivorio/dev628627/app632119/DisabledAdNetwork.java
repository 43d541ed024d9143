package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network placeholder that does not display an ad.
 */
public final class DisabledAdNetwork extends AbstractBannerView {
    /**
     * Both show methods return false without touching the activity, the target view or the
     * request, so every attempt to display reports failure.
     */
    @Override
    public final boolean show(final Activity activator) {
        return false;
    }

    @Override
    public final boolean showIn(final Activity activator, final ViewGroup targetView, final AdRequest request) {
        return false;
    }

    /**
     * Checks whether ads should be shown.
     * <p/>
     * This method always returns <code>false</code>.
     *
     * @return whether or not ads should be shown
     */
    @Override
    protected final boolean canShow() {
        return false;
    }

    /**
     * Returns the layout identifier of the banner.
     * <p/>
     * This method returns <code>0</code>.
     *
     * @return the layout identifier of the banner
     */
    @Override
    protected final int getLayoutId() {
        // 0 is never a generated resource id, so no layout or stub is found under these ids.
        return 0;
    }

    /**
     * Returns the stub identifier of the banner.
     * <p/>
     * This method returns <code>0</code>.
     *
     * @return the stub identifier of the banner
     */
    @Override
    protected final int getStubId() {
        return 0;
    }

    /**
     * Custom initialization actions. This method always returns <code>false</code>.
     */
    @Override
    protected final boolean onViewInflated(final Activity activator,
                                           final View inflatedView) {
        // Leaves the inflated view as it is and reports that nothing was set up.
        return false;
    }
}
