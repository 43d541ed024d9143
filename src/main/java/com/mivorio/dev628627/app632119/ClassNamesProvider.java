/*
 * Supplies an array of class names for the given Context.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;

public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
