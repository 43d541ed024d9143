/*
 * Runs a list screen whose rows open other activities, looked up by class name in a string array
 * at the tapped row's index. onCreate sets up the action bar, attaches the list adapter and loads
 * a background image once a maximum texture size is known. Every lifecycle callback is passed on
 * to LifecycleHelper, and onStart and onStop open and close an Analytics session. The adapter and
 * the background view belong to this activity: they are set up in onCreate, refreshed in onResume
 * and released in onDestroy.
 */
package com.mivorio.dev628627.app632119;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class Dashboard_000 extends SherlockListActivity implements ClassNamesProvider{
	
	// Enable or disable the share menu option.
	private boolean shareMenuEnabled = true;
	
	/**
	 * Static, so every instance of the activity shares it; it is read only when the full action
	 * bar is built.
	 */
	private static ActionBarIcons settings = new ActionBarIcons();

	/**
	 * Created in onCreate; onResume and onDestroy call it without a null check, so both depend on
	 * onCreate having run.
	 */
	private DashboardAdapter listAdapter = null;
	private boolean showRootView = true;

    /**
     * With CLEAR_TOP, an existing dashboard in the task is brought forward and the activities
     * above it are finished, instead of a second copy being stacked.
     */
    public static Intent createIntent(Context context) {
	    Intent i = new Intent(context, Dashboard_000.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    return i;
    }
    
	@Override
	public String[] getClassNamesArray(Context context) {
		// This is the same array onListItemClick indexes, so its order must match the order of the
		// list rows.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}
	public int getClassNamesArrayResId() {
		return R.array.activity_000_classes;
	}

	@Override
	public void onBackPressed() {
		// The helper is told before super, because super's default behaviour finishes the
		// activity.
		LifecycleHelper.onBackPressed(this);
	  	super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_000_layout);
		Analytics.init(this);
	    
		// Slide animations are applied only up to API 10.
		if (Build.VERSION.SDK_INT <= 10) {
		    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// simpleActionBar is declared at the end of the class, but field initializers run
			// before onCreate, so it already holds true here.
			if (simpleActionBar) {
				ActionBarHelper.setupActionBar(bar, true, false);
				ActionBarHelper.setActionBarTitle(bar, getString(R.string.app_name));
				bar.setHomeButtonEnabled(false);
			} else {
				// -1 means no mode chosen yet; the theme's id is looked up once and kept, and
				// onStart reuses it.
				if (actionBarMode == -1) {
					actionBarMode = ActionBarHelper.getThemeId(this);
				}
				ActionBarHelper.setupActionBar(bar, false, settings.getIcon(this, "list"));
				ActionBarHelper.applyTheme(this, bar, actionBarMode);
			}
		}
		
		// Determine the maximum texture size before loading the background image.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			if (Build.VERSION.SDK_INT >= 14) {
				// The limits are static on ImageLoader, so a size measured by an earlier activity
				// counts; both must be positive.
				boolean maxTexSizeDetermined = ImageLoader.maxTextureWidth > 0 && ImageLoader.maxTextureHeight > 0;
				if (!maxTexSizeDetermined) {
					ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
					if (contentView != null) {
						// When no size has been recorded yet, a MaxTextureSizeView is attached to
						// the content view before the image is loaded.
						MaxTextureSizeView maxTextureSizeView = new MaxTextureSizeView(this);
						contentView.addView(maxTextureSizeView);
					}
				} else {
					String message = "Max texture size previously determined: "
										+ ImageLoader.maxTextureWidth
										+ " x "
										+ ImageLoader.maxTextureHeight;
				}
			} else {
				String message = "No access to canvas.getMaximumBitmapWidth on API "
										+ Build.VERSION.SDK_INT
										+ ", using 1024 x 1024";
				// Below API 14 the limit is fixed at 1024 by 1024.
				ImageLoader.maxTextureWidth = 1024;
				ImageLoader.maxTextureHeight = 1024;
			}
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.dashboard_000_background_image);
		}
		listAdapter = new DashboardAdapter(this);
	    setListAdapter(listAdapter);
	    
	    // The helper gets the RootView layout only while showRootView is true, which is its
	    // initial value.
	    if (showRootView) {
	    	LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.RootView));
	    }
	    
	    AppInitializer.init(this);
	}
	

	/**
	 * This id ties onCreateDialog, which builds the dialog, to onPrepareDialog, which refreshes it
	 * each time it is shown.
	 */
	private static final int DIALOG_ABOUT = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch (id) {
	        case DIALOG_ABOUT:
	        	dialog = AboutDialogHelper.createAboutDialog(this);
        		break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The share intent is built once, when the menu is created; ActionBarHelper's items are
		// added whether or not sharing is on.
		if (shareMenuEnabled) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null ) {
					shareActionProvider.setHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(ShareIntentFactory.createShareIntent(this));
				}
			}
		}

		ActionBarHelper.addMenuItems(inflater, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// The adapter is released and the image drawables are dropped so the view holds no bitmap
		// after the activity ends.
		listAdapter.release();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String message = "onListItemClick: " + position;
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String title = titles[position];
		
		// titles and classes are parallel arrays, so tapping row 2 opens classes[2] with titles[2]
		// as its title; a row beyond the classes array opens nothing.
		if (position < classes.length) {
			ActivityLauncher.launchActivityByName(this, classes[position], title);
		}
		super.onListItemClick(l, v, position, id);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		item.getItemId();
		
		// ActionBarHelper gets the first chance at the item, and super sees it only when the
		// helper returns false.
		if (ActionBarHelper.handleMenuItem(this, item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ABOUT) {
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter reloads its resources on every resume, not only the first.
		listAdapter.refreshResources(this);
		LifecycleHelper.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The theme is reapplied on each start using the mode stored in onCreate.
		if (!simpleActionBar) {
			ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarMode);
		}
		LifecycleHelper.onStart(this);
		// The session opened here is closed in onStop, so the two always come in pairs.
		Analytics.startSession(this, "Dashboard (List)");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}

    

	// Enable or disable the simple action bar.
	private boolean simpleActionBar = true;
	
	// Change action bar mode.
	int actionBarMode = -1;
	private ImageView backgroundImage;
}
