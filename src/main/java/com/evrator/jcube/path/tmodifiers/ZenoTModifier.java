package com.evrator.jcube.path.tmodifiers;

import com.evrator.jcube.path.TModifier;

/**
 * implements an asymptotically slowing movement, taking the object to a value based on Zeno's Paradox
 *
 */
public class ZenoTModifier extends TModifier {
	
	/**
	 * When true, the result is never snapped to 1 and only approaches it.
	 */
	public boolean paradox = false;
	
	public float tModifiedAtT(float aTimePoint)
	{
		float t = super.tModifiedAtT(aTimePoint);
		
		// At t = 1 this gives 1 - 1/1024 ≈ 0.999. The snap below applies once t passes about
		// 0.664.
		float result = 1 - (float)Math.pow(0.5, 10 * t);
		if(!paradox && result > 0.99f) result = 1;
		return result;
	}
}
