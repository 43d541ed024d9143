package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for an analytics service, an outside service that is not part of this build. Modelled on
 * DisabledAdNetwork: it never shows anything.
 */
final class AnalyticsComponent extends AbstractBannerView {
    @Override
    protected boolean canShow() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected int getStubId() {
        return 0;
    }

    @Override
    protected boolean onViewInflated(Activity activity, View view) {
        return false;
    }
}
