package com.evrator.jimmersion.lighting;

import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.iTexture;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class iMaterial
{
	public static enum TextureMode { MODULATE, DECAL };
	
	public iTexture texture;
	public TextureMode textureMode;
	public Color4 color;
	public Color4 specularColor;
	public Color4 emissiveColor;
	public float shininess;
	

	public boolean usesSpecularOrEmissive;
	
	
	/**
	 * A null color becomes opaque white. Specular and emissive start at all zero, and apply()
	 * ignores them until usesSpecularOrEmissive is set.
	 */
	public iMaterial(iTexture texture, Color4 color)
	{
		this.usesSpecularOrEmissive = false;
		this.specularColor = new Color4(0f, 0f, 0f, 0f);
		this.emissiveColor = new Color4(0f, 0f, 0f, 0f);
		
		this.texture = texture;
		this.textureMode = TextureMode.MODULATE;
		
		this.color = color;
		if (this.color == null)
			this.color = new Color4(1f, 1f, 1f, 1f);
		
		this.shininess = 25f;
	}
	
	public iMaterial()
	{
		this(null);
	}
	
	public iMaterial(iTexture texture)
	{
		this(texture, null);
	}
	
	public void apply(GL10 gl)
	{
		// Color material must be off on this path, or the current glColor would override the
		// ambient and diffuse values set below.
		if(usesSpecularOrEmissive)
		{
			// Disable color material and set the material properties directly.
			gl.glDisable(GL10.GL_COLOR_MATERIAL);
		
			// Update the OpenGL material properties with this material's attributes.	
			float[] colorArray = {this.color.red, this.color.green, this.color.blue, this.color.alpha};
			FloatBuffer colorArrayFb = FloatBuffer.wrap(colorArray);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE, colorArrayFb);

			float[] specularArray = {this.specularColor.red, this.specularColor.green, this.specularColor.blue, this.specularColor.alpha};
			FloatBuffer specularArrayFb = FloatBuffer.wrap(specularArray);			
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, specularArrayFb);

			float[] shininessArray = {this.shininess};
			FloatBuffer shininessArrayFb = FloatBuffer.wrap(shininessArray);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, shininessArrayFb);

			float[] emissiveArray = {this.emissiveColor.red, this.emissiveColor.green, this.emissiveColor.blue, this.emissiveColor.alpha};
			FloatBuffer emissiveArrayFb = FloatBuffer.wrap(emissiveArray);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, emissiveArrayFb);
		}
		else
		{	
			// If we're not using specular or emissive, set the OpenGL emissive color to black.
			FloatBuffer emissiveArrayFb = FloatBuffer.wrap(new float[] {0, 0, 0, 1});
			// Emission is reset to black so that an emissive material applied earlier does not
			// carry over to this one.
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, emissiveArrayFb);
			
			// Then we use glColor4f to set the ambient and diffuse material properties.
			gl.glColor4f(color.red, color.green, color.blue, color.alpha);
			// With color material enabled, the glColor4f above drives ambient and diffuse.
			gl.glEnable(GL10.GL_COLOR_MATERIAL);
		}
		
		// Do we have a texture?
		if(this.texture != null)
		{
			// Prepare to draw the texture.
			this.texture.ensureTextureIsLoadedIntoVideoMemory(gl);
			// The texture is made resident before it is bound.
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture.getName());
			
			// Determine the texture mode (and update OpenGL accordingly).
			if(this.textureMode == TextureMode.DECAL)
			{
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_DECAL);
			}
			else
			{
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			}
		}
		else
		{
			// Without a texture, texturing is switched off so that a texture bound by an earlier
			// material is not drawn on this one.
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}
}
