package com.melrelia;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Base of the app's tests: the screen of AppStart, and the app's singletons, which live for the
 * JVM, begun anew before each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class AppTestCase {

    private static final String[][] SINGLETONS = {
        { "com.melrelia.model.Game", "sharedInstance" },
        { "com.evrator.jcube.smapiHandler.ModelObject", "modelFacade" },
        { "com.melrelia.utility.VideoManager", "sharedInstance" },
        { "com.melrelia.utility.ParentTipManager", "sharedInstance" },
        { "com.melrelia.utility.AudioManager", "sharedInstance" },
        { "com.melrelia.utility.BackgroundAudioManager", "sharedInstance" },
        { "com.melrelia.utility.ChallengeParser", "sharedInstance" },
        { "com.melrelia.utility.SesameNotificationManager", "sharedInstance" },
        { "com.evrator.jcube.NotificationCenter", "defaultCenter" },
        { "com.evrator.jimmersion.scene.iPickingColorManager", "sharedInstance" },
        { "com.evrator.jimmersion.iTextureGarbageCollector", "sharedInstance" },
    };

    @Before
    public void beginAnew() throws Exception {
        restart();
        AppStart.provideMediaInfo();
    }

    /** Drops the singletons, as a process restart does; files and preferences stay. */
    public static void restart() throws Exception {
        // An exit holds the idle timers a test left running, as a process end would.
        com.evrator.jcube.NotificationCenter.getDefaultCenter().postNotification("2B_APPLICATION_WILL_EXIT");
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field started = Class.forName("com.melrelia.screen.SesameActivity").getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(null, 0);
    }
}
