package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Starts activities and actions of the app.
 */
public final class ActivityLauncher {

    /**
     * Launches the given {@link Intent}.
     *
     * @param activity the activity requesting the launch
     * @param intent   the Intent to be launched
     */
    public static void launchIntent(final Activity activity,
                                    final Intent intent) {
        // prepare() runs before every launch, on both launch paths of this class.
        LifecycleHelper.prepare();
        LifecycleHelper.launch(activity, new IntentRunnable(activity, intent));
    }

    /**
     * Launches the named class from the app's package, such as "MyOtherActivity".
     * Activities are started; other classes are instantiated and their
     * {@code runIntent} method is called.
     */
    public static void launchActivityByName(Activity activity, String className, String readableName) {
        // className is relative to the activity's package. Example: package "a.b" with "Foo" gives
        // "a.b.Foo".
        final String fullClassName = activity.getPackageName() + "." + className;
        try {
            Class<?> clazz = Class.forName(fullClassName);
            if (Activity.class.isAssignableFrom(clazz)) {
                final Intent activityIntent = new Intent(activity, clazz);
                // If the activity is already in the task, CLEAR_TOP finishes the activities above
                // it instead of stacking a new copy.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleHelper.prepare();
                LifecycleHelper.launch(activity, new IntentRunnable(activity, activityIntent));
            } else {
                // Non-activity classes need an accessible no-argument constructor. Otherwise the
                // exceptions below are caught and nothing runs.
                final Object action = clazz.newInstance();
                Method[] methods = clazz.getDeclaredMethods();
                // Every declared method named runIntent is invoked with the activity. Analytics
                // records readableName only after a call returns without throwing.
                for (Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(action, activity);
                            Analytics.track(readableName);
                        } catch (InvocationTargetException e) {
                            Log.e("ActivityLauncher", "Action '" + readableName + "' failed.", e.getCause());
                        }
                    }
                }
            }
        } catch (final ClassNotFoundException e) {
            final String message = "Unknown class '" + fullClassName + "' for '" + readableName +
                    "' activity.";
            Log.e("ActivityLauncher", message, e);
        } catch (InstantiationException e) {
            // Unable to instantiate  the action class, do nothing.
        } catch (IllegalAccessException e) {
            // No accessible constructor or method. Do nothing.
        }
    }
}
