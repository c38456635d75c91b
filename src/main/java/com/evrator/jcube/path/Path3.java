/*
 * A base 3D path whose vectorAtT jumps from start to end halfway along, which subclasses override
 * with real curves. An optional TModifier chain remaps t in vectorAtModifiedT, with push adding at
 * the head and append at the tail.
 */
package com.evrator.jcube.path;

import android.util.Log;

import com.evrator.jcube.math.Vector3;

// A 3d path between a start and an end point
public class Path3 {
	public Vector3 startsAt;
	public Vector3 endsAt;
	
	public TModifier tModifier;
	
	// t below this value gives the start point, otherwise the end point
	private final static float stepPointCutOff = 0.5f;
	
	// The joined paths should share the same point in space
	public static void smoothJoinPaths(final Path3 path1, final Path3 path2){
		// The midpoint becomes one object shared by both paths, so later changes to it move both
		// ends together.
		final Vector3 sharedEndPoint = Vector3.lerp(path1.endsAt, path2.startsAt, 0.5f);
		path1.endsAt = sharedEndPoint;
		path2.startsAt = sharedEndPoint;
	}
	
	public Path3(final Vector3 anotherStartsAt, final Vector3 anotherEndsAt) {
		startsAt = anotherStartsAt;
		endsAt = anotherEndsAt;
	}

	public Vector3 getStartsAt() {
		return startsAt;
	}
	
	public Vector3 getEndsAt() {
		return endsAt;
	}
	
	public Vector3 vectorAtT(final float t) {
		// Returns the stored vector itself, not a copy, so t 0.49 gives startsAt and 0.5 gives
		// endsAt.
		return (t < stepPointCutOff) ? startsAt : endsAt;
	}
	
	public Vector3 vectorAtModifiedT(final float t) {
		final float modifiedT = (tModifier != null) ? tModifier.tModifiedAtT(t) : t;
		return vectorAtT(modifiedT);
	}
	
	public void pushTModifier(final TModifier theModifier) {
		// The old chain is hung off the end of theModifier's own chain, so theModifier becomes the
		// new head, and it must not be null.
		theModifier.appendTModifier(tModifier);
		tModifier = theModifier;
	}
	
	public void appendTModifier(final TModifier theModifier) {
		if(tModifier == null){
			tModifier = theModifier;
		}else{
			tModifier.appendTModifier(theModifier);
		}
	}
	
	public void test() {
		Log.e("2B_DEBUG",description());
		for (int i=0; i<=20; ++i) {
			final float t = i/20.0f;
			Log.e("2B_DEBUG", String.format("t=%1.3f %s",t,vectorAtT(t).description()));
		}
	}
	
	public String description() {
		return String.format("<%s> Start: %s, End: %s", this.getClass().getName(), startsAt.description(), endsAt.description());
	}

	public String recursiveDescription() {
		return description();
	}
}
