/*
 * Forwards a share target chosen in an ActivityChooserModel to the listener held by the
 * ShareActionProvider, reading that field when the choice is made.
 */
package com.mivorio.dev628627.app632119;

import android.content.Intent;

/**
 * Hands a chosen share target on to the provider's change listener.
 */
final class HistoryChangeHandler implements HistoryChangeListener {
    private final ShareActionProvider provider;

    private HistoryChangeHandler(ShareActionProvider provider) {
        this.provider = provider;
    }

    HistoryChangeHandler(ShareActionProvider provider, byte unused) {
        this(provider);
    }

    @Override
    public boolean onChooseActivity(ActivityChooserModel model, Intent intent) {
        // With no listener set, the choice counts as not handled, so false is returned.
        if (provider.changeListener != null) {
            return provider.changeListener.onShareTargetSelected(provider, intent);
        }
        return false;
    }
}
