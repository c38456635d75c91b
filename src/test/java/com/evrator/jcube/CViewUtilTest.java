/*
 * Drives the animation that CViewUtil.wiggleView attaches to a view by calling getTransformation
 * at chosen times, and checks that the completion callback runs only after the animation has
 * ended.
 */
package com.evrator.jcube;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The view animations, played frame by frame as a device's draws would. */
@RunWith(RobolectricTestRunner.class)
public class CViewUtilTest {

    @Test
    public void aWiggleRunsItsCompletionWhenItEnds() {
        View view = new View(RuntimeEnvironment.getApplication());
        AtomicBoolean done = new AtomicBoolean();
        CViewUtil.wiggleView(view, 2, 0, () -> done.set(true));

        Animation wiggle = view.getAnimation();
        wiggle.initialize(100, 100, 200, 200);
        wiggle.getTransformation(1000, new Transformation()); // the first frame
        // 500 ms after the first frame, short of the 800 ms the wiggles take, so the callback has
        // not run yet.
        wiggle.getTransformation(1500, new Transformation());
        assertFalse(done.get());
        wiggle.getTransformation(2000, new Transformation()); // three wiggles at five a second: 800 ms
        assertTrue(done.get());
    }
}
