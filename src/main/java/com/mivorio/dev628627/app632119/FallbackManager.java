/*
 * Holds one set of static ad and service components shared by every FallbackManager, passes
 * activity lifecycle events to each component created so far, and steps a shared fallback index
 * through network slots. Because all state is static, reset() and loadNextFallback() on any
 * instance move the same index. Components stay null until assigned, and each dispatch method
 * skips null ones.
 */
package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.view.View;

/**
 * Implements AdContainer so a banner network can call back into it through the loader field set in
 * loadNextFallback.
 */
public final class FallbackManager implements AdContainer {

    /**
     * Set to false in the static initializer.
     */
    private static boolean initialized;
    private static int cursor;
    /**
     * Compile-time constant; it takes part in the LeadBolt branch of loadNextFallback and in the
     * value of maxFallbackIndex.
     */
    private static final boolean fallbackEnabled = false;
    private static final boolean debugMode = false;
    private static LeadBoltNetwork leadBoltNetwork;
    private static FlurryComponent flurryComponent;
    private static AdMobComponent adMobComponent;
    private static DisabledAdNetwork disabledAdNetwork;

    /**
     * Each slot index is set to -1 by the static initializer.
     */
    private static int bannerSlot, interstitialSlot, videoSlot, nativeSlot, trackerSlot, splashSlot, leadBoltSlot, adMobSlot, flurrySlot,
            promoSlot, disabledSlot, reportSlot, analyticsSlot, updateSlot, pushSlot;
    private static int thirdPartySlotA, thirdPartySlotB, thirdPartySlotC, thirdPartySlotD,
            thirdPartySlotE, thirdPartySlotF, thirdPartySlotG, thirdPartySlotH, thirdPartySlotI;
    private static int thirdPartySlotJ, thirdPartySlotK, thirdPartySlotL, thirdPartySlotM, thirdPartySlotN;

    /**
     * Upper bound, inclusive, of the index walked by loadNextFallback.
     */
    private static final int maxFallbackIndex;

    static {
        // The static initializer runs once when the class is first used, before any dispatch or
        // fallback call.
        bannerSlot = interstitialSlot = videoSlot = nativeSlot = trackerSlot = splashSlot = -1;
        cursor = 0;
        leadBoltSlot = adMobSlot = flurrySlot = promoSlot = disabledSlot = -1;
        reportSlot = analyticsSlot = updateSlot = pushSlot = -1;
        thirdPartySlotA = thirdPartySlotB = thirdPartySlotC = thirdPartySlotD = thirdPartySlotE = -1;
        thirdPartySlotF = thirdPartySlotG = thirdPartySlotH = thirdPartySlotI = -1;
        thirdPartySlotJ = thirdPartySlotK = thirdPartySlotL = thirdPartySlotM = thirdPartySlotN = -1;

        initialized = false;
        // With fallbackEnabled false this is Math.max(0, 9) = 9; with it true, Math.max(1, 9) is
        // still 9.
        maxFallbackIndex = Math.max(fallbackEnabled ? 1 : 0, 9);
    }

    /**
     * Static, so it is shared across instances; reset() sets it to 0 and loadNextFallback advances
     * it by one per call.
     */
    private static int fallbackIndex;


    /**
     * Each component field below is null until created; the dispatch and check methods test each
     * one for null before using it.
     */
    private static AdBannerComponent adBannerComponent;


    private static InterstitialComponent interstitialComponent;

    private static VideoComponent videoComponent;

    private static NativeAdComponent nativeAdComponent;

    private static TrackerComponent trackerComponent;

    private static SplashComponent splashComponent;


    private static PushComponent pushComponent;


    private static UpdateComponent updateComponent;


    private static AnalyticsComponent analyticsComponent;


    private static PromoComponent promoComponent;


    private static ReportComponent reportComponent;

    /**
     * Passes the activity to {@code onAttached} of every component that has been created.
     *
     * @param activity the current activity
     */
    static void dispatchStart(final Activity activity) {
        // Components are visited in a fixed order, banner first and push last; the same order is
        // used by every dispatch method.
        if (adBannerComponent != null) {
            adBannerComponent.onAttached(activity);
        }
        if (interstitialComponent != null) {
            interstitialComponent.onAttached(activity);
        }
        if (videoComponent != null) {
            videoComponent.onAttached(activity);
        }
        if (nativeAdComponent != null) {
            nativeAdComponent.onAttached(activity);
        }
        if (trackerComponent != null) {
            trackerComponent.onAttached(activity);
        }
        if (splashComponent != null) {
            splashComponent.onAttached(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onAttached(activity);
        }
        if (adMobComponent != null) {
            adMobComponent.onAttached(activity);
        }
        if (flurryComponent != null) {
            flurryComponent.onAttached(activity);
        }
        if (promoComponent != null) {
            promoComponent.onAttached(activity);
        }
        if (disabledAdNetwork != null) {
            disabledAdNetwork.onAttached(activity);
        }
        if (reportComponent != null) {
            reportComponent.onAttached(activity);
        }
        if (analyticsComponent != null) {
            analyticsComponent.onAttached(activity);
        }
        if (updateComponent != null) {
            updateComponent.onAttached(activity);
        }
        if (pushComponent != null) {
            pushComponent.onAttached(activity);
        }
    }

    /**
     * Passes the activity to {@code onDetached} of every component that has been created.
     */
    static void dispatchResume(final Activity activity) {
        // Same order and null checks as dispatchStart, but calls onDetached.
        if (adBannerComponent != null) {
            adBannerComponent.onDetached(activity);
        }
        if (interstitialComponent != null) {
            interstitialComponent.onDetached(activity);
        }
        if (videoComponent != null) {
            videoComponent.onDetached(activity);
        }
        if (nativeAdComponent != null) {
            nativeAdComponent.onDetached(activity);
        }
        if (trackerComponent != null) {
            trackerComponent.onDetached(activity);
        }
        if (splashComponent != null) {
            splashComponent.onDetached(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onDetached(activity);
        }
        if (adMobComponent != null) {
            adMobComponent.onDetached(activity);
        }
        if (flurryComponent != null) {
            flurryComponent.onDetached(activity);
        }
        if (promoComponent != null) {
            promoComponent.onDetached(activity);
        }
        if (disabledAdNetwork != null) {
            disabledAdNetwork.onDetached(activity);
        }
        if (reportComponent != null) {
            reportComponent.onDetached(activity);
        }
        if (analyticsComponent != null) {
            analyticsComponent.onDetached(activity);
        }
        if (updateComponent != null) {
            updateComponent.onDetached(activity);
        }
        if (pushComponent != null) {
            pushComponent.onDetached(activity);
        }
    }

    /**
     * Passes the activity to {@code onDestroyed} of every component that has been created.
     */
    static void dispatchPause(final Activity activity) {
        // Same order and null checks as dispatchStart, but calls onDestroyed.
        if (adBannerComponent != null) {
            adBannerComponent.onDestroyed(activity);
        }
        if (interstitialComponent != null) {
            interstitialComponent.onDestroyed(activity);
        }
        if (videoComponent != null) {
            videoComponent.onDestroyed(activity);
        }
        if (nativeAdComponent != null) {
            nativeAdComponent.onDestroyed(activity);
        }
        if (trackerComponent != null) {
            trackerComponent.onDestroyed(activity);
        }
        if (splashComponent != null) {
            splashComponent.onDestroyed(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onDestroyed(activity);
        }
        if (adMobComponent != null) {
            adMobComponent.onDestroyed(activity);
        }
        if (flurryComponent != null) {
            flurryComponent.onDestroyed(activity);
        }
        if (promoComponent != null) {
            promoComponent.onDestroyed(activity);
        }
        if (disabledAdNetwork != null) {
            disabledAdNetwork.onDestroyed(activity);
        }
        if (reportComponent != null) {
            reportComponent.onDestroyed(activity);
        }
        if (analyticsComponent != null) {
            analyticsComponent.onDestroyed(activity);
        }
        if (updateComponent != null) {
            updateComponent.onDestroyed(activity);
        }
        if (pushComponent != null) {
            pushComponent.onDestroyed(activity);
        }
    }

    /**
     * Only reads each created component; nothing is called on it.
     */
    static void verifyComponents() {
        if (adBannerComponent != null) {
            AdBannerComponent component = adBannerComponent;
        }
        if (interstitialComponent != null) {
            InterstitialComponent component = interstitialComponent;
        }
        if (videoComponent != null) {
            VideoComponent component = videoComponent;
        }
        if (nativeAdComponent != null) {
            NativeAdComponent component = nativeAdComponent;
        }
        if (trackerComponent != null) {
            TrackerComponent component = trackerComponent;
        }
        if (splashComponent != null) {
            SplashComponent component = splashComponent;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork component = leadBoltNetwork;
        }
        if (adMobComponent != null) {
            AdMobComponent component = adMobComponent;
        }
        if (flurryComponent != null) {
            FlurryComponent component = flurryComponent;
        }
        if (promoComponent != null) {
            PromoComponent component = promoComponent;
        }
        if (disabledAdNetwork != null) {
            DisabledAdNetwork component = disabledAdNetwork;
        }
        if (reportComponent != null) {
            ReportComponent component = reportComponent;
        }
        if (analyticsComponent != null) {
            AnalyticsComponent component = analyticsComponent;
        }
        if (updateComponent != null) {
            UpdateComponent component = updateComponent;
        }
        if (pushComponent != null) {
            PushComponent component = pushComponent;
        }
    }

    /**
     * Only reads each created component; nothing is called on it.
     */
    static void validateComponents() {
        if (adBannerComponent != null) {
            AdBannerComponent component = adBannerComponent;
        }
        if (interstitialComponent != null) {
            InterstitialComponent component = interstitialComponent;
        }
        if (videoComponent != null) {
            VideoComponent component = videoComponent;
        }
        if (nativeAdComponent != null) {
            NativeAdComponent component = nativeAdComponent;
        }
        if (trackerComponent != null) {
            TrackerComponent component = trackerComponent;
        }
        if (splashComponent != null) {
            SplashComponent component = splashComponent;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork component = leadBoltNetwork;
        }
        if (adMobComponent != null) {
            AdMobComponent component = adMobComponent;
        }
        if (flurryComponent != null) {
            FlurryComponent component = flurryComponent;
        }
        if (promoComponent != null) {
            PromoComponent component = promoComponent;
        }
        if (disabledAdNetwork != null) {
            DisabledAdNetwork component = disabledAdNetwork;
        }
        if (reportComponent != null) {
            ReportComponent component = reportComponent;
        }
        if (analyticsComponent != null) {
            AnalyticsComponent component = analyticsComponent;
        }
        if (updateComponent != null) {
            UpdateComponent component = updateComponent;
        }
        if (pushComponent != null) {
            PushComponent component = pushComponent;
        }
    }

    static void clearComponents() {
    }

    @Override
    public final void reset() {
        // After this, the next loadNextFallback call starts from index 1.
        final String message = "resetting mCurrentFallbackIndex from " + fallbackIndex + " to 0";

        fallbackIndex = 0;
    }

    @Override
    public final void loadNextFallback(final Activity activity, final View parent) {
        // With a null parent nothing happens, and the index is not advanced.
        if (parent != null) {
            String message = "getNextFallbackNetwork - mCurrentFallbackIndex is: " + fallbackIndex;

            message = "getNextFallbackNetwork starting from: " + (fallbackIndex + 1);

            // The index moves forward before the search, so repeated calls walk further: after
            // reset(), the first call starts at 1, the next at 2.
            final int startIndex = fallbackIndex + 1;
            fallbackIndex = startIndex;
            AbstractBannerView nextNetwork = null;
            int index = startIndex;
            // The loop walks index from startIndex up to maxFallbackIndex (9) and leaves early
            // only when the LeadBolt condition holds; when it runs to the end, nextNetwork stays
            // null and fallbackIndex keeps startIndex.
            while (index <= maxFallbackIndex) {
                if (fallbackEnabled && index == -1) {
                    fallbackIndex = index;
                    // The LeadBolt network is created lazily, once, and reused on later calls.
                    if (null == leadBoltNetwork) {
                        leadBoltNetwork = new LeadBoltNetwork();
                    }
                    nextNetwork = leadBoltNetwork;
                    message = "chose LeadBolt, index: " + index;
                    break;
                }
                ++index;
            }

            if (nextNetwork != null) {
                // The chosen network gets this manager as its loader so it can ask for the next
                // fallback, and is marked as shown.
                nextNetwork.loader = this;
                nextNetwork.shown = true;
            }

            if (nextNetwork != null) {
                // The network's layout is looked up inside the parent; onViewInflated runs only
                // when that view is found.
                final View container = ViewFinder.findView(parent, nextNetwork.getLayoutId());
                if (container != null) {
                    nextNetwork.onViewInflated(activity, container);
                }
            }
        }
    }


}
