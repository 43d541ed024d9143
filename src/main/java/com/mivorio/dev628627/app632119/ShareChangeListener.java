package com.mivorio.dev628627.app632119;

import android.content.Intent;

/**
 * Told which share target a ShareActionProvider's user chose.
 */
interface ShareChangeListener {
    boolean onShareTargetSelected(ShareActionProvider source, Intent intent);
}
