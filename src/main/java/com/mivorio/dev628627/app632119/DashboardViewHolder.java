/*
 * Per-row cache of the title, subtitle and thumbnail views, kept as the row's tag.
 */
package com.mivorio.dev628627.app632119;

import android.widget.ImageView;
import android.widget.TextView;

final class DashboardViewHolder {
    TextView titleView = null;
    TextView subtitleView = null;
    ImageView thumbView = null;
    int position = 0;

}
