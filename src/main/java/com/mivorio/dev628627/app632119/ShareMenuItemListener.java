/*
 * Handles a share sub menu click: it gets the ActivityChooserModel for the provider's context and
 * history file, chooses the activity at the item's id, and starts it.
 */
package com.mivorio.dev628627.app632119;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Starts the share target of a sub menu item; item ids are the model's indexes.
 */
final class ShareMenuItemListener implements MenuItem.OnMenuItemClickListener {
    private final ShareActionProvider provider;

    private ShareMenuItemListener(ShareActionProvider provider) {
        this.provider = provider;
    }

    ShareMenuItemListener(ShareActionProvider provider, byte unused) {
        this(provider);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ActivityChooserModel model = ActivityChooserModel.get(provider.context, provider.historyFileName);
        // chooseActivity may return null, and then nothing starts, though the click still counts
        // as handled.
        Intent intent = model.chooseActivity(item.getItemId());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            provider.context.startActivity(intent);
        }
        return true;
    }
}
