/*
 * Describes a light by direction only: getLightVector copies the direction into x, y and z and
 * sets w to 0, the homogeneous mark of a direction rather than a point.
 */
package com.evrator.jimmersion.lighting;

import com.evrator.jcube.math.Vector3;

public class iDirectionalLight extends iLight
{
	public Vector3 direction;
	
	public iDirectionalLight(Vector3 direction)
	{
		super();
		this.direction = direction;
	}
	
	@Override
	public LightVector getLightVector()
	{
		LightVector vector = new LightVector();
		vector.x = direction.x;
		vector.y = direction.y;
		vector.z = direction.z;
		vector.w = 0f;
		
		return vector;
	}

}
