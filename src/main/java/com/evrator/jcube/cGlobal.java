/*
 * Holds the shared string keys used for notifications and log tags, plus one static application
 * context that other code reads through the getter. setApplicationContext must run before any
 * getApplicationContext call, because the getter asserts the field is non-null and fails
 * otherwise.
 */
package com.evrator.jcube;

import android.content.Context;

import junit.framework.Assert;

/**
 * Defines global constants and variables for use application-wide
 */
public class cGlobal {

    // notifications
    public static final String APPLICATION_SHOW_LOADING_VIEW = "2B_APPLICATION_SHOW_LOADING_VIEW";
    /**
     * Each key is a distinct string, so listeners can tell notifications apart by string equality;
     * any new key should stay unique.
     */
    public static final String APPLICATION_HIDE_LOADING_VIEW = "2B_APPLICATION_HIDE_LOADING_VIEW";
    public static final String APPLICATION_DID_HIDE_LOADING_VIEW = "2B_APPLICATION_DID_HIDE_LOADING_VIEW";
    public static final String APPLICATION_DID_LOGIN = "2B_APPLICATION_DID_LOGIN";
    public static final String APPLICATION_DID_LOGOUT = "2B_APPLICATION_DID_LOGOUT";

    public static final String APPLICATION_FEATURE_NOT_SUPPORTED = "2B_APPLICATION_FEATURE_NOT_SUPPORTED";

    // GPS-related notifications
    public static final String GPS_RECEIVED_LOCATION = "2B_GPS_RECEIVED_LOCATION";
    public static final String GPS_NEW_BEARING = "2B_GPS_NEW_BEARING";
    public static final String GPS_FAILED = "2B_GPS_FAILED";
    public static final String GPS_TIMEOUT = "2B_GPS_TIMEOUT";
    public static final String GPS_REACHED_TARGET = "2B_GPS_REACHED_TARGET";
    public static final String GPS_GEOCODE_COMPLETE = "2B_GPS_GEOCODE_COMPLETE";
    public static final String GPS_GEOCODE_FAILED = "2B_GPS_GEOCODE_FAILED";

    // various logging tags
    public static final String TAG_LIFECYCLE = "2B_LIFECYCLE";
    public static final String TAG_NOTIFICATION = "2B_NOTIFICATION";
    public static final String TAG_DEBUG = "2B_DEBUG";

    // application-wide context accessible globally
    private static Context applicationContext;

    /**
     * Obtains application-wide application context
     *
     * @return application-wide application context
     */
    public static Context getApplicationContext() {
        // The JUnit assertion throws AssertionFailedError when the setter has not run yet, so a
        // missing context fails here rather than later at the point of use.
        Assert.assertNotNull("We've lost the application context!", applicationContext);
        return applicationContext;
    }

    /**
     * Sets application-wide application context
     *
     * @param context application context to set
     */
    public static void setApplicationContext(Context context) {
        // Keeps the application-level context rather than the one passed in, so a passed Activity
        // is not held in this static field; a null argument throws NullPointerException.
        applicationContext = context.getApplicationContext();
    }
}
