package com.evrator.jcube.path.tmodifiers;

import com.evrator.jcube.path.TModifier;

/**
 * implements an ease-in, ease-out in and out over the course of the entire time interval
 *
 */
public class EaseInOutTModifier extends TModifier {
	
	public float tModifiedAtT(float aTimePoint)
	{
		float t = super.tModifiedAtT(aTimePoint);

		// sin(2πt)/2π is zero at t = 0, 0.5 and 1, so those points are unchanged; at t = 0.25, x ≈
		// 0.159 and the result is ≈ 0.091.
		float x = (float)(Math.sin(2 * t * Math.PI) / (Math.PI * 2));
		
		return t - x;
	}
	
}
