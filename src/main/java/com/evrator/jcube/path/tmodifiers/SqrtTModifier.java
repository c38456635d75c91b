package com.evrator.jcube.path.tmodifiers;

import com.evrator.jcube.path.TModifier;

/**
 * maps the time point to its square root, moving fast at the start and slowing towards the end
 *
 */
public class SqrtTModifier extends TModifier {
	
	public float tModifiedAtT(float aTimePoint)
	{
		float t = super.tModifiedAtT(aTimePoint);
		// For example, t = 0.25 gives 0.5. A negative t gives NaN.
		return (float)(Math.sqrt(t));
	}
	
}
