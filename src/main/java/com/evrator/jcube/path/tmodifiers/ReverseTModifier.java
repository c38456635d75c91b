package com.evrator.jcube.path.tmodifiers;

import com.evrator.jcube.path.TModifier;

/**
 * reverses the path so that it comes from the end back to the start
 *
 */
public class ReverseTModifier extends TModifier {
	
	public float tModifiedAtT(float aTimePoint)
	{
		float t = super.tModifiedAtT(aTimePoint);
		
		// Swaps the endpoints: 0 becomes 1 and 1 becomes 0.
		return 1 - t;
	}
	
}
