package com.evrator.jimmersion.camera;

import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;

import javax.microedition.khronos.opengles.GL10;

/**
 * A camera for OpenGL scenes that pivots around its position. Use the azimuth and theta parameters to
 * control the angle at which the camera views the area defined by position.
 */
public class iPivotCamera extends iCamera
{

	public float azimuth;
	public float theta;
	
	public iPivotCamera()
	{
		super();
		azimuth = 0f;
		theta = 0f;
	}

	@Override
	public void tick(float fSeconds)
	{
		
	}
	
	/**
	 * Angles are in degrees. The rotation is multiplied in before the translation, so each vertex
	 * is first moved by minus the position and then rotated.
	 */
	@Override
	public void applyTransform(GL10 gl)
	{
		Quaternion rotAzimuth = new Quaternion(Vector3.j(), (float)Math.toRadians(-azimuth));
		Quaternion rotTheta = new Quaternion(Vector3.i(), (float)Math.toRadians(theta));
		rotAzimuth = rotAzimuth.productWith(Quaternion.identity());
		Quaternion rotation = rotAzimuth.productWith(rotTheta);
		gl.glMultMatrixf(rotation.openGlMatrixFb());					
		gl.glTranslatef(-position.x, -position.y, -position.z);
	}

}
