package com.evrator.jimmersion.camera;

import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.scene.iSceneTouch;
import com.evrator.jimmersion.scene.iSceneTouchResponder;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class represents a camera for an OpenGL scene. 
 *
 */
public class iCamera implements iSceneTouchResponder
{
	/**
	 * The position of the camera in the world.
	 */
	public Vector3 position;
	
	/**
	 * The field of view of the camera
	 */
	public float fieldOfView;
	
	/**
	 * Defaults are a field of view of 60 and the position at the origin. In this base class,
	 * tick() and applyTransform() leave the GL state unchanged.
	 */
	public iCamera()
	{
		fieldOfView = 60f;
		position = Vector3.zero();		
	}
	
	/**
	 * Update the position and orientation of the iCamera, given the time interval 
	 * since the last time tick() was called. Subclasses should override this method. 
	 * @param fSeconds The time interval since the last iCamera.tick() call.
	 */
	public void tick(float fSeconds)
	{
		
	}
	
	/**
	 * Apply a transform that represents the iCamera onto the provided GL context. Execution should be in the OpenGL 
	 * modelview matrix mode. Subclasses should override this method.
	 * @param gl A GL10 context.
	 */
	public void applyTransform(GL10 gl)
	{
		
	}

	/**
	 * These touch handlers do nothing, so a camera reacts to touches only in a subclass that
	 * overrides them.
	 */
	@Override
	public void touchBegan(iSceneTouch touch)
	{
	}

	@Override
	public void touchEnded(iSceneTouch touch)
	{
	}

	@Override
	public void touchMoved(iSceneTouch touch)
	{
	}
}
