/*
 * Registers itself for activity lifecycle callbacks and keeps a running count of started
 * activities; isForeground is true while that count is above zero. Only the start and stop
 * callbacks change anything; the rest do nothing.
 */
package com.brarilix.app.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so the services know whether the app is in the foreground.
 */
public class AbidingApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public boolean isForeground = false;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // When one activity opens another, the new one starts before the old one stops, so the
        // count goes 1, 2, 1 and never drops to zero between screens.
        isForeground = startedActivities > 0;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        isForeground = startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
