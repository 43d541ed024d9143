package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base for banner ads. show inflates one into the activity's ViewStub; showIn inflates one
 * directly into a parent.
 */
public abstract class AbstractBannerView {
    boolean shown = false;
    AdContainer loader;
    private boolean dismissed;

    /**
     * @param activity activity
     * @param view view
     * @return true if successful; false otherwise
     */
    protected abstract boolean onViewInflated(Activity activity, View view);

    /**
     * @return stub id
     */
    protected abstract int getStubId();

    /**
     * @return layout id
     */
    protected abstract int getLayoutId();

    /**
     * Determines whether the view should be shown.
     * @return true if view can be shown; false otherwise
     */
    protected abstract boolean canShow();

    /**
     * Hook for subclasses; does nothing by default.
     * @param activity activity
     */
    protected void onAttached(Activity activity) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param activity activity
     */
    protected void onDetached(Activity activity) {
    }

    /**
     * Hook for subclasses; does nothing by default.
     * @param activity activity
     */
    protected void onDestroyed(Activity activity) {
    }

    public boolean show(Activity activity) {
        // canShow is called before the null check, so it must not depend on the activity.
        if (!canShow() || activity == null) {
            return false;
        }

        // A ViewStub inflates only once and then leaves the hierarchy. A second show on the same
        // activity finds no stub and returns false.
        ViewStub stub = (ViewStub) activity.findViewById(getStubId());
        boolean result = false;
        if (activity != null && stub != null) {
            if (ScreenUtils.canShowBanner(activity)) {
                float density = activity != null ? activity.getResources().getDisplayMetrics().density : 1.0F;
                // Converts 50 dp to pixels, rounded; for example, density 2.0 gives 100 px and 1.5
                // gives 75 px.
                int minAdHeightPixels = (int) ((density * 50.0F) + 0.5F);
                stub.setLayoutResource(getLayoutId());
                // NO_ID keeps the id the layout root already has.
                stub.setInflatedId(View.NO_ID);
                View view = stub.inflate();
                result = false;
                if (view != null) {
                    if (minAdHeightPixels > 0) {
                        view.setMinimumHeight(minAdHeightPixels);
                    }
                    result = onViewInflated(activity, view);
                }
            }
        } else {
            return result;
        }

        // Covers a blocked screen check and a failed onViewInflated. After inflation, ViewStub
        // forwards visibility to the inflated view.
        if (!result) {
            stub.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Inflates and shows the ad in place (used for ads inside active content view).
     * @param activity activity
     * @return true if ad was successfully shown; false otherwise
     */
    public boolean showIn(Activity activity, ViewGroup parent, AdRequest position) {
        boolean added = false;
        if (activity != null && parent != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int id = this.getLayoutId();
            View adView = null;
            if (this.canShow() && inflater != null) {
                // Inflated without a parent, so the root's layout params are dropped and addView
                // applies the parent's defaults.
                adView = inflater.inflate(id, null);
                if (adView != null && !this.onViewInflated(activity, adView)) {
                    adView = null;
                }
            }

            if (adView != null) {
                parent.addView(adView);
                added = true;
                // Slide the view out of sight after 20 seconds
                switch (position) {
                    case UP:
                        if (BannerPolicy.shouldAutoHide(activity)) {
                            final View v = adView;
                            Handler h = new Handler();
                            // Slides from its own position to one full own height upward over 500
                            // ms.
                            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
                            anim.setDuration(500L);
                            anim.setInterpolator(new AccelerateInterpolator(1.0F));
                            anim.setAnimationListener(new SlideAnimationListener(v));
                            // The no-argument Handler binds to the calling thread, which must have
                            // a Looper.
                            h.postDelayed(new AnimationStarter(adView, anim), 20000);
                        }
                        break;
                    case DOWN:
                        if (BannerPolicy.shouldAutoHide(activity)) {
                            final View v = adView;
                            Handler h = new Handler();
                            // Same slide as above, but downward by one own height.
                            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
                            anim.setDuration(500L);
                            anim.setInterpolator(new AccelerateInterpolator(1.0F));
                            anim.setAnimationListener(new SlideAnimationListener(v));
                            h.postDelayed(new AnimationStarter(adView, anim), 20000);
                        }
                    // DOWN falls through into this empty default.
                    default:
                }
            }
        }

        return added;
    }
}
