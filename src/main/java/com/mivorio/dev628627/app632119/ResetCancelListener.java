/*
 * Cancel handler for the track-info dialog that only clears showingTrackInfo, so backing out
 * counts as closing the dialog.
 */
package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class ResetCancelListener implements DialogInterface.OnCancelListener
{
    final Podcast23706   activity;
    
    ResetCancelListener(Podcast23706 parent)
    {
        this.activity = parent;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }
}
