package com.evrator.jimmersion;

/**
 * iTextureProperties encapsulates various properties for an iTexture to take into account when it is loaded into VRAM.
 * 
 */
public class iTextureProperties {
      
    /** The number of times this texture repeats; 0 means the texture is clamped to edge instead of repeating. */
    public int repeats = 0;
    /** Only valid if repeats > 0. The vRepeats property allows the number of repeats in the v direction to be set to a value other than that of repeats. */
    public int vRepeats = 0;
    
}
