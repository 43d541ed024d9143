package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by every screen. A screen's "theme" is its row in the activity_000
 * arrays: its index there gives the title the action bar shows.
 */
final class ActionBarHelper {
    /**
     * The About item added to every options menu; it shows the screens' dialog 0.
     */
    private static final int DIALOG_ABOUT = 0;

    private ActionBarHelper() {
    }

    static void setupActionBar(ActionBar bar, boolean showTitle, boolean showIcon) {
        bar.setDisplayShowTitleEnabled(showTitle);
        bar.setDisplayShowHomeEnabled(showIcon);
        // Home leads back to the dashboard through handleMenuItem.
        bar.setHomeButtonEnabled(true);
    }

    static void setActionBarTitle(ActionBar bar, CharSequence title) {
        bar.setTitle(title);
    }

    /**
     * Returns the row of activity_000_classes whose class is the given fully qualified name, or
     * -1 when no row names it.
     */
    static int getActivityIndex(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if ((context.getPackageName() + "." + classes[i]).equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title of the given row; a negative or unknown index falls back to the app name.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }

    static int getThemeId(Context context) {
        return getActivityIndex(context, context.getClass().getName());
    }

    static void applyTheme(Context context, ActionBar bar, int themeId) {
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(getTitle(context, themeId));
    }

    /**
     * Applies the theme again on start; a missing action bar is left alone.
     */
    static void refreshTheme(ActionBar bar, int themeId) {
        if (bar != null) {
            applyTheme(bar.getThemedContext(), bar, themeId);
        }
    }

    static void addMenuItems(MenuInflater inflater, Menu menu) {
        if (menu.findItem(R.id.about) == null) {
            menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about_menu_item);
        }
    }

    /**
     * Handles the items every screen shares: home opens the dashboard and About shows dialog 0.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.startActivity(Dashboard_000.createIntent(activity));
                return true;
            case R.id.about:
                activity.showDialog(DIALOG_ABOUT);
                return true;
            default:
                return false;
        }
    }
}
