/*
 * Checks the path code against exact points: a linear Bezier3 at several values of t, a SplinePath
 * of two linear pieces with equal and weighted shares and after smooth, the ease-in-out, reverse
 * and Zeno t-modifiers, and a Quaternion turning a vector about an axis. assertVector compares
 * each component to within 1e-4.
 */
package com.evrator.jcube.path;

import static org.junit.Assert.assertEquals;

import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.path.tmodifiers.EaseInOutTModifier;
import com.evrator.jcube.path.tmodifiers.ReverseTModifier;
import com.evrator.jcube.path.tmodifiers.ZenoTModifier;

import org.junit.Test;

/** The paths, t-modifiers and rotations as the 3D code uses them for camera flights and cubes. */
public class PathTest {

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, 1e-4f);
        assertEquals(y, v.y, 1e-4f);
        assertEquals(z, v.z, 1e-4f);
    }

    @Test
    public void linearBezierMovesAtConstantSpeed() {
        Bezier3 line = Bezier3.linearBezier(new Vector3(0, 0, 0), new Vector3(4, 2, -8));
        // Halfway from (0,0,0) to (4,2,-8) halves each coordinate, and t = 0.25 takes a quarter of
        // each.
        assertVector(2, 1, -4, line.vectorAtT(0.5f));
        assertVector(1, 0.5f, -2, line.vectorAtT(0.25f));
        assertVector(4, 2, -8, line.vectorAtT(1f));
    }

    @Test
    public void smoothedSplinePassesThroughItsPointsWithoutAKink() {
        SplinePath path = new SplinePath();
        Bezier3 first = Bezier3.linearBezier(new Vector3(0, 0, 0), new Vector3(1, 0, 0));
        Bezier3 second = Bezier3.linearBezier(new Vector3(1, 0, 0), new Vector3(1, 1, 0));
        path.addPath(first);
        path.addPath(second);
        path.smooth();

        assertVector(0, 0, 0, path.vectorAtT(0f));
        // With two equal pieces, t = 0.5 is where the first piece ends.
        assertVector(1, 0, 0, path.vectorAtT(0.5f));
        assertVector(1, 1, 0, path.vectorAtT(1f));
        // The shared point lies halfway between the two controls that meet there.
        Vector3 mid = first.getP2().addedWith(second.getP1()).multipliedBy(0.5f);
        assertVector(1, 0, 0, mid);
    }

    @Test
    public void aSplinePieceSpansItsShareOfThePath() {
        SplinePath path = new SplinePath();
        // Weight 3 against the second piece gives the first piece t from 0 to 0.75, so 0.375 is
        // its middle and 0.875 is halfway up the second piece.
        path.addPath(Bezier3.linearBezier(new Vector3(0, 0, 0), new Vector3(1, 0, 0)), 3);
        path.addPath(Bezier3.linearBezier(new Vector3(1, 0, 0), new Vector3(1, 1, 0)));

        // The first piece takes three quarters of the path.
        assertVector(0.5f, 0, 0, path.vectorAtT(0.375f));
        assertVector(1, 0, 0, path.vectorAtT(0.75f));
        assertVector(1, 0.5f, 0, path.vectorAtT(0.875f));
    }

    @Test
    public void modifiersShapeTheTimeAlongAPath() {
        Bezier3 line = Bezier3.linearBezier(new Vector3(0, 0, 0), new Vector3(1, 0, 0));
        line.appendTModifier(new EaseInOutTModifier());
        // At a quarter the eased x is 0.0908, well behind linear, while the middle stays at 0.5.
        assertEquals(0.0908f, line.vectorAtModifiedT(0.25f).x, 1e-3f);
        assertEquals(0.5f, line.vectorAtModifiedT(0.5f).x, 1e-4f);

        // The cube's way back to the mat: the flight path played in reverse.
        line.appendTModifier(new ReverseTModifier());
        // Appended after the ease, the reverse makes t = 0 land on the line's end point.
        assertEquals(1f, line.vectorAtModifiedT(0f).x, 1e-4f);
        assertEquals(0f, line.vectorAtModifiedT(1f).x, 1e-4f);

        ZenoTModifier zeno = new ZenoTModifier();
        assertEquals(0.5f, zeno.tModifiedAtT(0.1f), 1e-4f);
        // Without paradox, 0.7 already gives exactly 1, hence a tolerance of 0.
        assertEquals(1f, zeno.tModifiedAtT(0.7f), 0f);
        zeno.paradox = true;
        // With paradox set, even t = 1 stops 1/1024 short of the end.
        assertEquals(1 - 1 / 1024f, zeno.tModifiedAtT(1f), 1e-5f);
    }

    @Test
    public void quaternionRotatesAVectorAboutItsAxis() {
        Vector3 axis = Vector3.k();
        Vector3 rotated = new Quaternion(axis, (float) (Math.PI / 2)).rotateVector(Vector3.i());
        // A quarter turn about z takes i to j.
        assertVector(0, 1, 0, rotated);
        // Asserts that building the quaternion and rotating leave the axis vector as it was.
        assertVector(0, 0, 1, axis);
    }
}
