package com.evrator.jcube.path.tmodifiers;

import com.evrator.jcube.path.TModifier;

/**
 * makes an object sproing around its destination, for use with a linear path between points
 *
 */
public class SproingPathTModifier extends TModifier {
	
	public float tModifiedAtT(float aTimePoint)
	{
		float t = super.tModifiedAtT(aTimePoint);
		
		// The ends are pinned exactly, because near t = 1 the cosine divisor pow(1 - t, 0.32)
		// approaches zero.
		if(t <= 0.00001f) 
		{
			return 0;
		}
		else if(t >= 0.9999f)
		{
			return 1;
		} else {
			return (float)(1 - (Math.pow(1 - (t * t), 2.6f) * Math.cos((Math.PI * 2) / (Math.pow(1 - t, 0.32f)))));
		}
	}
	
}
