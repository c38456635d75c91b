/*
 * Extends the pivot camera with timed animations that move its position and steer it by either a
 * look-at target or its angles along Path3 curves. Each tick adds dt to the progress, samples
 * every set path at the normalized t, and on the tick that reaches the duration stops and notifies
 * the delegate once. lookAt turns a target point into theta and azimuth in degrees.
 */
package com.melrelia.utility;

import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.path.Path3;
import com.evrator.jimmersion.camera.iPivotCamera;

public class SesamePivotCamera extends iPivotCamera {

	private boolean animating;
	private float animationDuration;
	private float animationProgress;

	private Path3 animationLookAtPath;
	private Path3 animationAnglesPath;
	private Path3 animationPositionPath;
	private SesamePivotCameraAnimationDelegate animationDelegate; 
	
	public SesamePivotCamera()
	{
		super();
		this.azimuth = 0.0f;
		this.theta = 0.0f;
	}
	
	@Override 
	public void tick(float dt)
	{
		super.tick(dt);
		// Zero or negative steps are ignored, so the progress never goes backwards.
		if(animating && dt > 0.0f)
		{
			boolean lastTick = false;
			animationProgress += dt; 
			if(animationProgress >= animationDuration)
			{
				this.animating = false;
				animationProgress = animationDuration;
				lastTick = true;
			}
			// The last tick is t = 1 itself, so a zero duration moves there at once.
			float animationT = lastTick ? 1.0f : animationProgress/animationDuration;
			if(animationPositionPath != null)
			{
				this.position = animationPositionPath.vectorAtModifiedT(animationT);
			}
			if(animationLookAtPath != null)
			{
				this.lookAt(animationLookAtPath.vectorAtModifiedT(animationT));
			}
			if(animationAnglesPath != null)
			{
				this.setAnglesWithVector(animationAnglesPath.vectorAtModifiedT(animationT));
			}
			if(lastTick && animationDelegate != null)
			{
				animationDelegate.finishedAnimatingSesamePivotCamera(this);
			}
		}
	}

	/**
	 * Starts a look-at animation; the angles path is cleared so only one steering path is active,
	 * and a new call restarts any running animation.
	 */
	public void beginAnimatingLookPath(float duration, Path3 positionPath, Path3 lookPath,
			SesamePivotCameraAnimationDelegate anAnimationDelegate)
	{
		this.animationProgress = 0;
		this.animationDuration = duration;
		this.animationLookAtPath = lookPath;
		this.animationPositionPath = positionPath;
		this.animationAnglesPath = null;
		this.animationDelegate = anAnimationDelegate;
		this.animating = true;
	}
	
	/**
	 * Same as the look-at version, but steering by an angles vector, which clears the look-at
	 * path.
	 */
	public void beginAnimatingLookAngle(float duration, Path3 positionPath, Path3 anglesPath,
			SesamePivotCameraAnimationDelegate animationDelegate)
	{
		this.animationProgress = 0;
		this.animationDuration = duration;
		this.animationAnglesPath = anglesPath;
		this.animationPositionPath = positionPath;
		this.animationLookAtPath = null;
		this.animationDelegate = animationDelegate;
		this.animating = true;
	}
	
	/**
	 * theta is the negated elevation of the camera above the target; azimuth is the negated
	 * heading of the displacement, shifted into 0 to 360. For example, a camera one unit along x
	 * from the target gives theta 0 and azimuth -90, stored as 270.
	 */
	public void lookAt(Vector3 lookPoint) {
		Vector3 cameraLocation = this.position;
		Vector3 cameraDisplacement = cameraLocation.subtractedBy(lookPoint);			
		double radians = Math.atan2(cameraDisplacement.y, Math.sqrt(cameraDisplacement.x*cameraDisplacement.x + cameraDisplacement.z*cameraDisplacement.z))  ;
		
		
		float ntheta = -1 * (float)Math.toDegrees(radians);
	    if (ntheta < -90.0f)
        {
            ntheta = -180.0f - ntheta;
        }
        if (ntheta > 90)
        {
            ntheta = 180 - ntheta;
        }
        theta = ntheta;
		float nazimuth = -1 * (float)Math.toDegrees( Math.atan2( cameraDisplacement.x, cameraDisplacement.z)  );
		
		if (nazimuth < 0.0) nazimuth += 360;
		
		azimuth = nazimuth;
		
				
	}
	/**
	 * The vector's y is theta and z is azimuth; x is unused.
	 */
	private void setAnglesWithVector(Vector3 angles)
	{
		theta = angles.y;
		azimuth = angles.z;
	}
}
