package com.evrator.jimmersion.lighting;

import com.evrator.jimmersion.Color4;

import junit.framework.Assert;

/**
 * This class represents a light in an OpenGL scene. 
 *
 */
public class iLight
{
	public boolean enabled;
	
	public Color4 ambient;
	public Color4 diffuse;
	public Color4 specular;
	
	/**
	 * New lights start enabled, with a dim grey ambient (0.4) and full white diffuse and specular.
	 */
	public iLight()
	{
		enabled = true;
		ambient = new Color4(0.4f, 0.4f, 0.4f, 1.0f);
		diffuse = new Color4(1f, 1f, 1f, 1f);
		specular = new Color4(1f, 1f, 1f, 1f);
	}
	
	/**
	 * This base version fails an assertion; only subclasses produce a vector.
	 */
	public LightVector getLightVector()
	{
		// Subclasses must override this method
		Assert.assertTrue("You should not be using an iLight directly - use a subclass", false);
		return null;
	}
	
	public class LightVector
	{
		public float x;
		public float y;
		public float z;
		public float w;
	}

}
