package com.mivorio.dev628627.app632119;

import android.view.View;

/**
 * Looks a view up under a parent by id.
 */
final class ViewFinder {
    private ViewFinder() {
    }

    static View findView(View parent, int id) {
        return parent.findViewById(id);
    }
}
