package com.mivorio.dev628627.app632119;

import android.content.Intent;

/**
 * Told when a share target is chosen from an ActivityChooserModel, before it starts.
 */
interface HistoryChangeListener {
    boolean onChooseActivity(ActivityChooserModel model, Intent intent);
}
