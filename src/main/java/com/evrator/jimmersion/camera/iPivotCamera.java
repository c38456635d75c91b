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
		// Whatever the names say, rotTheta holds the negated azimuth and rotAzimuth holds theta.
		Quaternion rotTheta = new Quaternion(Vector3.j(), (float)Math.toRadians(-azimuth));
		Quaternion rotAzimuth = new Quaternion(Vector3.i(), (float)Math.toRadians(theta));
		rotTheta = rotTheta.productWith(Quaternion.identity());
		Quaternion rotation = rotTheta.productWith(rotAzimuth);
		gl.glMultMatrixf(rotation.openGlMatrixFb());					
		gl.glTranslatef(-position.x, -position.y, -position.z);
	}

}
