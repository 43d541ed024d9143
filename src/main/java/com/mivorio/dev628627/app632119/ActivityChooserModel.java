/*
 * Keeps, for each history name, one model of the activities that can take an intent, ordered so
 * the ones chosen most recently come first. get hands out the shared model for a name. setIntent
 * queries the package manager and sorts the results by the history. chooseActivity builds the
 * intent for one entry, lets an optional listener take the choice over, and otherwise moves that
 * entry to the front. The history lives only in this object's list, so each model starts with an
 * empty order.
 */
package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that take one intent, most recently chosen first. There is one model per history
 * name, shared by everything that asks for that name.
 */
final class ActivityChooserModel {
    /**
     * Keyed by history name and guarded by its own lock in get; a model lives here until a caller
     * with another application context replaces it.
     */
    private static final Map<String, ActivityChooserModel> MODELS = new HashMap<String, ActivityChooserModel>();

    private final Context context;
    private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
    private final List<String> history = new ArrayList<String>();
    private Intent intent;
    private HistoryChangeListener historyChangeListener;

    private ActivityChooserModel(Context context) {
        // The shared static map holds the application context rather than the caller's, so a
        // screen that asks for a model is not kept alive by it.
        this.context = context.getApplicationContext();
    }

    static ActivityChooserModel get(Context context, String historyFileName) {
        synchronized (MODELS) {
            ActivityChooserModel model = MODELS.get(historyFileName);
            // Compared by reference: a model built under a different application context is
            // replaced, and the new one starts with an empty history.
            if (model == null || model.context != context.getApplicationContext()) {
                model = new ActivityChooserModel(context);
                MODELS.put(historyFileName, model);
            }
            return model;
        }
    }

    void setIntent(Intent intent) {
        this.intent = intent;
        // Cleared first, so a null intent leaves the model with no activities and chooseActivity
        // returns null.
        activities.clear();
        if (intent != null) {
            activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
            sortByHistory();
        }
    }

    void setHistoryChangeListener(HistoryChangeListener listener) {
        historyChangeListener = listener;
    }

    int getActivityCount() {
        return activities.size();
    }

    ResolveInfo getActivity(int index) {
        return activities.get(index);
    }

    /**
     * Returns the intent that starts the activity at index, and moves that activity to the front
     * of the history. Null for an index out of range or when the listener takes the choice.
     */
    Intent chooseActivity(int index) {
        if (intent == null || index < 0 || index >= activities.size()) {
            return null;
        }
        ResolveInfo info = activities.get(index);
        // The component name identifies the choice; its flattened string is the history key that
        // sortByHistory matches against.
        ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        Intent chosen = new Intent(intent);
        chosen.setComponent(component);
        // The listener gets its own copy, so whatever it does to that intent does not change the
        // one returned here.
        if (historyChangeListener != null && historyChangeListener.onChooseActivity(this, new Intent(chosen))) {
            return null;
        }
        // Removing before inserting at the front keeps each component in the history only once;
        // choosing B with history [A, B] gives [B, A].
        history.remove(component.flattenToString());
        history.add(0, component.flattenToString());
        sortByHistory();
        return chosen;
    }

    /**
     * History entries come first, in history order, and the rest follow in query order; with
     * history [B, A] and activities [A, C, B] the result is [B, A, C].
     */
    private void sortByHistory() {
        List<ResolveInfo> sorted = new ArrayList<ResolveInfo>();
        for (String name : history) {
            for (ResolveInfo info : activities) {
                if (new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString().equals(name)) {
                    sorted.add(info);
                }
            }
        }
        for (ResolveInfo info : activities) {
            if (!sorted.contains(info)) {
                sorted.add(info);
            }
        }
        activities.clear();
        activities.addAll(sorted);
    }
}
