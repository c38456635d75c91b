package com.evrator.jcube.path;

import com.evrator.jcube.math.Vector3;

// A cubic Bezier curve in 3d
public class Bezier3 extends Path3{
	protected Vector3 P0;
	protected Vector3 P1;
	protected Vector3 P2;
	protected Vector3 P3;
	
	// Create a Bezier3 class with a straight line between origin and destination
	public static Bezier3 linearBezier(final Vector3 fromVector, final Vector3 toVector){
		// A quadratic with its control at the midpoint is the straight line, moving at constant
		// speed in t.
		return quadraticBezier(fromVector, fromVector.addedWith(toVector).multipliedBy(0.5f), toVector);
	}
	
	public static Bezier3 quadraticBezier(final Vector3 fromVector, final Vector3 controlPoint, final Vector3 toVector){
		// 0.33333334f is the float nearest 1/3; P1 is two thirds of the way from the start toward
		// the control point, and P2 two thirds of the way from the end toward it.
		return cubicBezier(fromVector,
						   fromVector.addedWith(controlPoint.multipliedBy(2)).multipliedBy(0.33333334f),
						   controlPoint.multipliedBy(2).addedWith(toVector).multipliedBy(0.33333334f),
						   toVector);
	}
	
	public static Bezier3 cubicBezier(final Vector3 p0,
									  final Vector3 p1,
									  final Vector3 p2,
									  final Vector3 p3){
		// P0 and P3 are the same objects as startsAt and endsAt at creation; vectorAtT reads only
		// P0 to P3.
		final Bezier3 curve = new Bezier3(p0, p3);
		curve.P0 = p0;
		curve.P1 = p1;
		curve.P2 = p2;
		curve.P3 = p3;
		return curve;
	}
	
	public Bezier3(final Vector3 startsAt, final Vector3 endsAt) {
		super(startsAt, endsAt);
	}
	
	public void setP0(final Vector3 p0) {
		P0 = p0;
	}
	
	public void setP1(final Vector3 p1) {
		P1 = p1;
	}
	
	public void setP2(final Vector3 p2) {
		P2 = p2;
	}

	public void setP3(final Vector3 p3) {
		P3 = p3;
	}

	public Vector3 getP0() {
		return new Vector3(P0);
	}
	
	public Vector3 getP1() {
		return new Vector3(P1);
	}
	
	public Vector3 getP2() {
		return new Vector3(P2);
	}
	
	public Vector3 getP3() {
		return new Vector3(P3);
	}
	
	// If the path pieces are both Bezier3's, find a new shared control point (average of their controlpoints making up the shared curve)
	public static void smoothJoinPaths(final Path3 path1, final Path3 path2){
		// First, have superclass do it's generic processing
		Path3.smoothJoinPaths(path1, path2);
		
		// Then, do it specifically for Bezier3 pieces
		try {
			final Bezier3 bezier1 = (Bezier3) path1;
			final Bezier3 bezier2 = (Bezier3) path2;
			
			// Reflect bezier2's P1
			final Vector3 mirroredBezier2P1 = Vector3.lerp(bezier2.P0, bezier2.P1, -1f);
			
			// average that with bezier1's P2 to get the shared control point
			final Vector3 sharedControl = Vector3.lerp(bezier1.P2, mirroredBezier2P1, 0.5f);
			
			// reflect bezier2's new modified shared control point to get bezier2's P1
			final Vector3 mirroredSharedControl = Vector3.lerp(bezier2.P0, sharedControl, -1f);
			
			// set the two shared controls
			bezier1.P2.setTo(sharedControl);
			bezier2.P1.setTo(mirroredSharedControl);
		}
		catch (final ClassCastException ex) {
			// not both Bezier3's, only the generic join applies
		}
	}
	
	@Override
	public Vector3 vectorAtT(final float t) {
		// Cubic Bernstein weights summing to 1: t=0 gives P0, t=1 gives P3, t=0.5 weights 1/8,
		// 3/8, 3/8, 1/8.
		final float c0 = (float) Math.pow(1 - t, 3);
		final Vector3 retval = this.P0.multipliedBy(c0);
		// c1/2/3 are coefficients based on t
		final float c1 = (3 * (float)Math.pow(1 - t, 2) * t);
		retval.add(this.P1.multipliedBy(c1));
		final float c2 = (3 * (1 - t) * (float)Math.pow(t, 2));
		retval.add(this.P2.multipliedBy(c2));
		final float c3 = (float)Math.pow(t, 3);
		retval.add(this.P3.multipliedBy(c3));
		return retval;
	}
	
	/**
	 * Scale 0 moves nothing; scale 1 puts each inner control on its end point, leaving the segment
	 * straight.
	 */
	public void scaleCurviness(final float scale){
		scaleStartCurviness(scale);
		scaleEndCurviness(scale);
	}

	public void scaleStartCurviness(final float scale){
		// linear interpolate P1 towards P0, based on scale
		lerpVectorToVectorByFraction(this.P1, this.P0, scale);
	}
	
	public void scaleEndCurviness(final float scale){
		// linear interpolate P2 towards P3, based on scale
		lerpVectorToVectorByFraction(this.P2, this.P3, scale);
	}
	
	private void lerpVectorToVectorByFraction(final Vector3 pathVector, final Vector3 toVector, final float lerpFraction){
		final Vector3 updatedPoint = Vector3.lerp(pathVector, toVector, lerpFraction);
		// Changes the control point in place rather than replacing it.
		pathVector.setTo(updatedPoint);
	}
	
	@Override
	public String description(){
		return String.format("%s P0:%s P1:%s P2:%s P3:%s", this.getClass().getName(), P0.description(), P1.description(), P2.description(), P3.description());
	}
}
