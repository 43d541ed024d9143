package com.mivorio.dev628627.app632119;

import android.content.Context;

/**
 * Says whether a screen style shows the app icon in the action bar.
 */
final class ActionBarIcons {
    /**
     * The list style, the only one the screens ask for, shows the icon.
     */
    boolean getIcon(Context context, String style) {
        return "list".equals(style);
    }
}
