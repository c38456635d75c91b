package com.melrelia.screen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.melrelia.utility.VideoManager;
import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;

import java.util.List;

/**
 * Base activity for the app's screens. It posts app-wide lifecycle notifications, runs a one-time
 * first-launch hook and records the external storage state for subclasses.
 */
public class SesameActivity extends Activity {

    public static final String APPLICATION_WAS_RESUMED_FROM_BACKGROUND = "2B_APPLICATION_WAS_RESUMED_FROM_BACKGROUND",
            APPLICATION_WILL_EXIT = "2B_APPLICATION_WILL_EXIT",
            APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND = "2B_APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND";
    /**
     * Keys in the per-package SharedPreferences file, so the values outlive a single activity
     * instance.
     */
    private final String IS_FIRST_LAUNCH_KEY = "is_first_launch",
            IS_GOING_TO_BACKGROUND_KEY = "is_going_to_background";
    /**
     * True only when external storage reports read-only or shared at creation. Subclasses then
     * skip video, scene and overlay work.
     */
    protected boolean sdCardIsMounted = false;
    /**
     * This app's activities between onStart and onStop. None left when one stops means another
     * package's activity, or the home screen, is now on top.
     */
    private static int startedActivities = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("2B_LIFECYCLE", "onCreate in " + getLocalClassName());
        // Make sure the application context is set
        if (isTaskRoot()) {
            // Only the task's root activity sets the shared context, so later activities stacked
            // on top do not overwrite it.
            cGlobal.setApplicationContext(getApplicationContext());
        }

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || state.equals(Environment.MEDIA_SHARED)) {
            sdCardIsMounted = true;
        }

        // Check if this is first launch
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        boolean isFirstLaunch = prefs.getBoolean(IS_FIRST_LAUNCH_KEY, true);
        if (isFirstLaunch) {
            // The flag is cleared only after the hook returns. commit() writes synchronously, so
            // the hook runs at most once per install unless the write fails.
            onFirstLaunch();
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(IS_FIRST_LAUNCH_KEY, false);
            e.commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        startedActivities++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("2B_LIFECYCLE", "onStop in " + getLocalClassName());
        startedActivities--;
        // Only stops where another package's activity is now on top count as going to background.
        // Switching between this app's own activities posts nothing: the next one has started.
        if (isActivityBroughtToBackground(SesameActivity.this)) {
            Log.v("2B_LIFECYCLE", "App was sent to background");
            NotificationCenter.getDefaultCenter().postNotification(APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND);

            // Save IS_GOING_TO_BACKGROUND as prefs for onResume
            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            // The flag is persisted rather than held in a field because a different activity
            // instance of this app may be the one that resumes.
            e.putBoolean(IS_GOING_TO_BACKGROUND_KEY, true);
            e.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("2B_LIFECYCLE", "onResume in " + getLocalClassName());
        if (!sdCardIsMounted) {
            // Check if there are any videos needed to be downloaded
            VideoManager.getSharedInstance().downloadMissingVideos();

            // Check IS_GOING_TO_BACKGROUND in prefs
            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // A false default means a fresh install or a normal in-app resume posts no resume
            // notification.
            boolean cameFromBackground = prefs.getBoolean(IS_GOING_TO_BACKGROUND_KEY, false);
            if (cameFromBackground) {
                Log.v("2B_LIFECYCLE", "App was resumed from background");
                // Post notification of resuming from background
                NotificationCenter.getDefaultCenter().postNotification(APPLICATION_WAS_RESUMED_FROM_BACKGROUND);

                // Set IS_GOING_TO_BACKGROUND in prefs as false
                SharedPreferences.Editor e = prefs.edit();
                // Cleared immediately so each trip to the background produces exactly one resume
                // notification.
                e.putBoolean(IS_GOING_TO_BACKGROUND_KEY, false);
                e.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("2B_LIFECYCLE", "onDestroy in " + getLocalClassName());
        // Only the root activity announces exit, so finishing a stacked activity does not signal
        // app exit.
        if (isTaskRoot()) {
            NotificationCenter.getDefaultCenter().postNotification(APPLICATION_WILL_EXIT);
        }
    }

    protected void onFirstLaunch() {
        Log.v("2B_LIFECYCLE", "Application launched for the very first time (dawwww)");
    }

    /**
     * Looks at the single most recent task, which on newer platforms is always one of this app's
     * own; then at whether any of this app's activities is still started.
     */
    private boolean isActivityBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return startedActivities == 0;
    }
}
