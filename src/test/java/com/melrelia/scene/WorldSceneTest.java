/*
 * Builds parts of the 3D world straight from the application context, without launching the
 * activity, and checks the colour of a profile crayon's wax and how SesamePivotCamera flights end,
 * stepping the camera by calling tick by hand.
 */
package com.melrelia.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.path.Bezier3;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.lighting.iMaterial;
import com.melrelia.AppTestCase;
import com.melrelia.scene.WorldNavigationDelegate.WorldNavigationType;
import com.melrelia.utility.SesamePivotCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The 3D world's pieces: the profile area's crayons and the camera's flights between the areas. */
public class WorldSceneTest extends AppTestCase {

    @Test
    public void theOrangeCrayonsWaxIsOrange() throws Exception {
        cGlobal.setApplicationContext(RuntimeEnvironment.getApplication());
        // The materials list is private, so it is read by reflection from a newly built
        // ProfileScene.
        Field wax = ProfileScene.class.getDeclaredField("crayonWaxMaterials");
        wax.setAccessible(true);
        // The third crayon wears the orange paper.
        Color4 orange = ((List<iMaterial>) wax.get(new ProfileScene(RuntimeEnvironment.getApplication()))).get(2).color;
        assertTrue("red " + orange.red + ", green " + orange.green + ", blue " + orange.blue,
                orange.red > orange.green && orange.green > orange.blue);
    }

    @Test
    public void aFlightStartedWhenTheLastEndsReportsItsOwnEnd() {
        cGlobal.setApplicationContext(RuntimeEnvironment.getApplication());
        WorldScene world = new WorldScene(RuntimeEnvironment.getApplication());
        List<WorldNavigationType> ended = new ArrayList<>();
        // The first flight's end handler starts the second flight from inside itself, and the
        // second must still report its own end, once.
        world.cameraFromProfileToChallenge(type -> {
            ended.add(type);
            world.cameraFromChallengeToGallery(ended::add);
        });
        // Each large tick runs one flight to its end; the list must hold both types, in that
        // order.
        world.getPivotCam().tick(4.0f);
        world.getPivotCam().tick(5.0f);
        assertEquals(Arrays.asList(WorldNavigationType.PROFILE_TO_CHALLENGE, WorldNavigationType.CHALLENGE_TO_GALLERY), ended);
    }

    @Test
    public void aFlightOfNoTimeLandsAtOnceOnItsEnd() {
        SesamePivotCamera camera = new SesamePivotCamera();
        // A zero duration and a straight path from (0, 1, 0) to (2, 1, -4): a single 16 ms tick
        // must put the camera on the end point.
        camera.beginAnimatingLookPath(0f, Bezier3.linearBezier(new Vector3(0, 1, 0), new Vector3(2, 1, -4)), null, null);
        camera.tick(0.016f);
        assertEquals(2f, camera.position.x, 1e-4f);
        assertEquals(1f, camera.position.y, 1e-4f);
        assertEquals(-4f, camera.position.z, 1e-4f);
    }
}
