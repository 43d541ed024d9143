/*
 * Dialog button handler that ignores the pressed button id and only clears showingTrackInfo, so
 * the track-info dialog no longer counts as showing.
 */
package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    final Podcast23706  activity;
    
    DismissClickListener(Podcast23706 parent)
    {
        this.activity = parent;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        activity.showingTrackInfo = false;
    }
}
