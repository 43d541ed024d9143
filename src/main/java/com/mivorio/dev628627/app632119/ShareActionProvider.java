package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

/***************************************************************
 * ActionProvider which shows an ActivityChooserView as its action view and
 * lists the share targets in its sub menu.
 */
public class ShareActionProvider extends ActionProvider {

    final Context context;
    String historyFileName;
    private final ShareMenuItemListener menuItemListener = new ShareMenuItemListener(this, (byte) 0);  // Listener for the event of activity chosen from the shared
    private HistoryChangeListener historyListener;	  // Listener for the event of the history of shared intent changed
    ShareChangeListener changeListener; // Listener for the event of shared activity chosen.
    /**
     * At most this many share targets appear directly in the sub menu; the rest go under "see
     * all".
     */
    private int maxShownItems = 4;
  
	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            The application environment.
	 */
	public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
        historyFileName = "share_history.xml";
    }

	/**
	 * Set the intent with data to share.
	 * 
	 * @param shareIntent
	 *            Intent with data to share
	 */
	public final void setShareIntent(Intent shareIntent) {
		// The model is looked up by history file name, so the share intent, the action view and
		// the sub menu all use the same model only while the name is unchanged.
		ActivityChooserModel dataModel = ActivityChooserModel.get(context, historyFileName);
		dataModel.setIntent(shareIntent);
	}
    
    /* Sets the file the share history is kept in */
	public final void setHistoryFileName(String historyFileName) {
		this.historyFileName = historyFileName;
		if (changeListener != null) {
			// A history listener is registered only when a change listener is set, and it is
			// created once and reused.
			if (historyListener == null) {
				historyListener = new HistoryChangeHandler(this, (byte) 0);
			}
			ActivityChooserModel dataModel = ActivityChooserModel.get(context, this.historyFileName);
			dataModel.setHistoryChangeListener(historyListener);
		}
    }
	
	@Override
	public boolean hasSubMenu() {
		return true;
	}
	
	/**
	 * Create the ActivityChooserView which will display the sub menu of activities
	 */
	@Override
	public View onCreateActionView() {

		// Get the history of previously shared intents
		ActivityChooserModel dataModel = ActivityChooserModel.get(context, historyFileName);
        
		ActivityChooserView activityChooserView = new ActivityChooserView(context);
        activityChooserView.setActivityChooserModel(dataModel);

        TypedValue outTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
        Drawable drawable = context.getResources().getDrawable(outTypedValue.resourceId);
        activityChooserView.setExpandButtonDrawable(drawable);

        activityChooserView.setActionProvider(this);
        activityChooserView.expand();
        activityChooserView.disablePopup();
		return activityChooserView;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// The sub menu is rebuilt each time it is prepared, so old entries are removed first.
		subMenu.clear();
		ActivityChooserModel dataModel = ActivityChooserModel.get(context, historyFileName);
		PackageManager packageManager = context.getPackageManager();
		
		final int activityCount = dataModel.getActivityCount();
        // Example: with 7 targets, the first 4 are shown, followed by a "see all" entry that lists
        // all 7.
        final int maxActivityCount = Math.min(activityCount, maxShownItems);

        for (int i = 0; i < maxActivityCount; i++) {
        	ResolveInfo sharedIntent = dataModel.getActivity(i);
        	subMenu.add(0, i, i, sharedIntent.loadLabel(packageManager))
                .setIcon(sharedIntent.loadIcon(packageManager))
                .setOnMenuItemClickListener(menuItemListener);
        }

        if (maxActivityCount < activityCount) {
            // The "see all" entry takes id and order maxActivityCount, so it sorts after the shown
            // items. In both menus, item ids equal the model index.
            SubMenu sMenu = subMenu.addSubMenu(0, maxActivityCount, maxActivityCount, context.getString(R.string.activity_chooser_view_see_all));
            for (int i = 0; i < activityCount; i++) {
            	ResolveInfo sharedIntent = dataModel.getActivity(i);
            	sMenu.add(0, i, i, sharedIntent.loadLabel(packageManager))
                    .setIcon(sharedIntent.loadIcon(packageManager))
                    .setOnMenuItemClickListener(menuItemListener);
            }
        }
	}
}
