/*
 * Launches the dashboard activity as the launcher would and checks its podcast list, what a row
 * tap starts, and the about, home and share menu items. Menus are built by hand: a framework
 * MenuBuilder wrapped in ActionBarSherlock's MenuWrapper is passed to onCreateOptionsMenu, and
 * items are selected with Robolectric's RoboMenuItem. Started activities and dialogs are read back
 * through Robolectric shadows.
 */
package com.mivorio.dev628627.app632119;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.SubMenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * list and views exist when queried.
     */
    private Dashboard_000 dashboard() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Dashboard_000.class, main).setup().get();
    }

    /**
     * onCreateOptionsMenu takes an ActionBarSherlock Menu, so the framework MenuBuilder is wrapped
     * to give it one to fill.
     */
    private Menu optionsMenu(Dashboard_000 activity) {
        Menu menu = new MenuWrapper(new MenuBuilder(activity));
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void listsEveryPodcastWithTitleSubtitleAndIconOverItsBackground() throws Exception {
        Dashboard_000 activity = dashboard();
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        String[] subtitles = activity.getResources().getStringArray(R.array.activity_000_subtitles);
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        ListView list = activity.getListView();
        // The adapter must hold 8 rows; each row's title and subtitle come from the matching index
        // of the string arrays.
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.dashboard_title)).getText().toString());
            TextView subtitle = row.findViewById(R.id.dashboard_subtitle);
            // A row whose subtitle string is empty hides the subtitle view with GONE rather than
            // showing blank text.
            assertEquals(subtitles[i].isEmpty() ? View.GONE : View.VISIBLE, subtitle.getVisibility());
            ImageView icon = row.findViewById(R.id.dashboard_thumbnail);
            // The icon is not set synchronously; each row is polled for up to 100 rounds of 20 ms
            // with a main-looper idle before failing with the row index.
            for (int wait = 0; icon.getDrawable() == null && wait < 100; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("icon of row " + i, icon.getDrawable());
        }
    }

    @Test
    public void aTapOnARowOpensItsPodcast() {
        Dashboard_000 activity = dashboard();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf(activity.getListView()).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started component is the package name plus "." plus the first entry of the classes
        // array, and CLEAR_TOP must be set.
        assertEquals(activity.getPackageName() + "." + classes[0], started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aboutItemOpensTheAboutDialogWithTheVersion() {
        Dashboard_000 activity = dashboard();
        assertNotNull(optionsMenu(activity).findItem(R.id.about));
        // Selecting about must show a dialog whose app_version view reads "Version 4.6.2".
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.about));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView version = dialog.findViewById(R.id.app_version);
        assertEquals("Version 4.6.2", version.getText().toString());
    }

    @Test
    public void homeLeadsBackToTheDashboard() {
        Dashboard_000 activity = dashboard();
        // android.R.id.home must start the dashboard activity itself.
        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareOffersTextTargetsAndStartsTheChosenOne() {
        Dashboard_000 activity = dashboard();
        // An activity answering ACTION_SEND with text/plain in the default category is registered,
        // so the share provider finds exactly one target.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        MenuItem share = optionsMenu(activity).findItem(R.id.share);
        ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
        // The provider fills a submenu of a separate MenuBuilder; performing its first item must
        // start that target.
        MenuBuilder menu = new MenuBuilder(activity);
        android.view.SubMenu shown = menu.addSubMenu("share");
        SubMenu targets = new SubMenuWrapper(shown);
        provider.onPrepareSubMenu(targets);
        assertEquals(1, targets.size());
        menu.performItemAction(shown.getItem(0), 0);

        // The share is read from the application's shadow rather than the activity's, and must be
        // the registered component with the shared text.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals(mail, started.getComponent());
        assertEquals("Listening to Podcasts", started.getStringExtra(Intent.EXTRA_TEXT));
    }
}
