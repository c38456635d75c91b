package com.evrator.jcube;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Mirror of the NSNotification API
 */
public class NotificationCenter {
    
    /**
     * Wrapper class that encapsulates the notification name, and the 
     * listening object.
     */
    public class Notification {
        /**
         * The object we are notifying
         */
        public WeakReference<Object> listener;

        /**
         * The name of the method to call on the listener
         */
        public String callbackName;

        /**
         * The name the notification was posted with
         */
        public String notificationName;

        /**
         * The arbitrary fields specified by the poster of the notification         
         */
        public Map<Object, Object> userInfo;
        
        /**
         * Class constructor
         * @param listener
         *            - the listening object
         * @param callbackName
         *            - the name of the method to call on the listening object
         *            when the notification is posted.
         */
        public Notification(Object listener, String callbackName) {
            this(listener, callbackName, null);
        }

        /**
         * Class constructor
         * @param listener
         *            - the listening object
         * @param callbackName
         *            - the name of the method to call on the listening object
         *            when the notification is posted.
         * @param userInfo
         *            - the arbitrary data fields that may be stored with this
         *            notification
         */
        public Notification(Object listener, String callbackName, Map<Object, Object> userInfo) {
            // The listener is held weakly so that registering does not keep it alive. Entries
            // whose listener was collected stay in the list but are skipped when posting.
            this.listener = new WeakReference<Object>(listener);
            this.callbackName = callbackName;
            this.userInfo = userInfo;
        }
        
        /**
         * Compares two Notifications for equality, based on their listener and callback name. 
         * Used to prevent duplicates in the notification system.
         */
        @Override
        public boolean equals(Object target) {
            boolean result = false;
            try {
                Notification notification = (Notification)target;
                // Both referents must still be live, so an entry whose listener was collected
                // never equals anything, not even itself. Anything that is not a Notification
                // compares as false.
                result = 
                    notification.callbackName.equals(this.callbackName) &&
                    notification.listener.get() != null &&
                    this.listener.get() != null &&
                    notification.listener.get().equals(this.listener.get());
            } catch (ClassCastException e) {
                // this is not a notification object.
            }    
            return result;
        }
    }
    
    /** Singleton class instance */
    protected static NotificationCenter defaultCenter;

    /**
     * Pseudo-private Class constructor
     */
    private NotificationCenter() {
    }

    /**
     * Returns the singleton class instance. Use this to centralize your global
     * notifications across all levels of your application.
     */
    public static NotificationCenter getDefaultCenter() {
        // Created on the first call and shared from then on.
        if (NotificationCenter.defaultCenter == null) {
            NotificationCenter.defaultCenter = new NotificationCenter();
        }
        
        return NotificationCenter.defaultCenter;
    }

    /**
     * Adds an observer that will have the specified method called 
     * for notifications with the specified name.
     * 
     * @param listener
     *            the listening object in search of notifications
     * @param callbackName
     *            the method to be called when the notification is hit.
     * @param notificationName
     *            the name of the notification to listen for
     */
    public void addListener(Object listener, String callbackName, String notificationName) {
        List<Notification> notifications = notificationMap.get(notificationName);
        if (notifications == null) {
            notifications = new ArrayList<Notification>();
            notificationMap.put(notificationName, notifications);
        }

        // Duplicates are matched by listener equality and callback name, so one listener may
        // register several callbacks under the same name.
        Notification newNotification = new Notification(listener, callbackName);
        if (!notifications.contains(newNotification)) {
            notifications.add(newNotification);
        }
    }
    
    
    /**
     * Keyed by notification name. Each list keeps registration order, which is also the order in
     * which listeners are called.
     */
    protected Map<String, List<Notification>> notificationMap = new HashMap<String, List<Notification>>();
    
    /**
     * Sends the specified notification to all observers of that notification
     * 
     * @param notificationName
     *            the notification to post
     */
    public void postNotification(String notificationName) {
        postNotification(notificationName, null);
    }

    /**
     * Sends the specified notification to all observers of that notification
     * 
     * @param notificationName
     *            the notification to post
     * @param userInfo
     *            the arbitrary data fields to associate with the notification
     */
    public void postNotification(String notificationName, Map<Object, Object> userInfo) {
        Log.v("2B_NOTIFICATION", "Posted " + notificationName);
        List<Notification> notifications = notificationMap.get(notificationName);

        if (notifications == null)
            return;

        // The list is iterated directly, so callbacks must not add or remove listeners for this
        // same name while it is being posted.
        for (Notification n : notifications) {
            try {
                // A fresh Notification per listener carries the name, callback name and userInfo.
                // Its own listener reference is empty.
                Notification passedInfo = new Notification(null, n.callbackName, userInfo);
                passedInfo.notificationName = notificationName;
                Object referent = n.listener.get();
                if (referent == null)
                    continue;
                Class<?> referentClass = referent.getClass();
                // Prefers a method taking one Notification and falls back to a no-argument method
                // of the same name.
                Method callback = getMethodWithParametersOptional(referentClass, n.callbackName, passedInfo.getClass());
            
                // Automagically detect if the user specified the method callback to pass the userInfo
                // or not
                if (callback.getParameterTypes().length == 0) {
                    callback.invoke(referent);
                } else {
                    callback.invoke(referent, passedInfo);
                }
            } catch (NoSuchMethodException e) {
                // A failing listener is logged, and the remaining listeners are still called.
                Log.e("2B_DEBUG", String.format("NotificationCenter: Method %s not found on object %s", n.callbackName, 
                                                n.listener.get().getClass().getName()));
            } catch (IllegalArgumentException e) {
                Log.e("2B_DEBUG", Log.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                Log.e("2B_DEBUG", Log.getStackTraceString(e));
            } catch (InvocationTargetException e) {
                Log.e("2B_DEBUG", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Removes the specified object from the list of notifications it was
     * listening for.
     * 
     * @param listener
     *            the object that is no longer interested in the notification
     * @param notificationName
     *            the notification to unsubscribe from
     */
    public void removeListener(Object listener, String notificationName) {
        List<Notification> notifications = notificationMap.get(notificationName);
        if (notifications == null)
            return;

        for (Iterator<Notification> it = notifications.iterator(); it.hasNext();) {
            Notification n = it.next();
            // Only the first matching entry is removed, whatever its callback name. A listener
            // registered with several callbacks needs one call per entry.
            if (n.listener.get() != null && n.listener.get().equals(listener)) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Returns the named method on the specified class
     * 
     * @param referentClass
     *            the class that contains the method
     * @param name
     *            the name of the method to call when the notification is posted
     * @param parameterTypes
     *            the optional type of arguments
     * @return the matching method
     * @throws NoSuchMethodException
     */
    private Method getMethod(Class<?> referentClass, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method result = null;
        try {
            // Public methods, inherited ones included, are tried first. Otherwise only methods
            // declared on this exact class, private ones included, are found and made accessible.
            result = referentClass.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            result = referentClass.getDeclaredMethod(name, parameterTypes);

            if (!result.isAccessible()) {
                result.setAccessible(true);
            }
        }

        return result;
    }

    /**
     * Returns the named method on the specified objet, first checking to ensure
     * one exists that accepts an arguments signature.
     * 
     * @param referentClass
     *            the class that contains the method
     * @param name
     *            the name of the method to call when the notification is posted
     * @param parameterTypes
     *            the optional type of arguments
     * @return the matching method
     * @throws NoSuchMethodException
     *             if a matching method isn't found.
     */
    private Method getMethodWithParametersOptional(Class<?> referentClass, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method result = null;
        try {
            // Tries the given signature first, then the no-argument one. If neither exists,
            // NoSuchMethodException reaches the caller.
            result = getMethod(referentClass, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            result = getMethod(referentClass, name);
        }

        return result;
    }
}
