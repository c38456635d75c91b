package com.evrator.jcube.path.tmodifiers;

import com.evrator.jcube.path.TModifier;

import junit.framework.Assert;

/**
 * a TModifier that relies on a user-supplied block to process a time point
 *
 */
public class BlockTModifier extends TModifier {
	
	public static interface Block {
		float invoke(float t);
	}
	
	/**
	 * Must be assigned before tModifiedAtT runs, or the assertion below fails.
	 */
	public Block modifierBlock;
	
	public float tModifiedAtT(float aTimePoint)
	{
		// The block receives the value returned by the base class, not the raw time point.
		float t = super.tModifiedAtT(aTimePoint);
		
		Assert.assertTrue("BlockTModifier was invoked without a block assigned", (modifierBlock != null));
		return modifierBlock.invoke(t);
	}
	
}
