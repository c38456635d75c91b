package com.evrator.jcube.math;

/**
 * Simple maths helpers.
 */
public class cMath
{

    public static float PI = 3.14159265359f;
    public static float HALF_PI = PI / 2.0f;
    public static float TWO_PI = PI * 2.0f;

    /**
     * Random float in a range.
     * @param lower Lower bound.
     * @param upper Upper bound.
     * @return Return the random float.
     */
    public static float randFloatInRange(float lower, float upper)
	{
		// Math.random() is in [0, 1), so the result is in [lower, upper). If upper < lower, it
		// lies in (upper, lower].
		float range = (float) (Math.random() * (upper - lower));
		
		return lower + range;
	}

    /**
     * Random int in a range.
     * @param lower Lower bound.
     * @param upper Upper bound.
     * @return Random integer in the range (including lower, upper).
     */
    public static int randIntInRange(int lower, int upper)
    {
        // The +1 makes both bounds reachable. Example: 1..6 gives random*6 in [0, 6), truncated to
        // 0..5, then shifted to 1..6. upper - lower + 1 must fit in an int.
        int range = (int) (Math.random() * (upper - lower + 1));
        return lower + range;
    }

    public static float toDegrees(float radians)
	{
		return (radians * 180.0f) / PI;
	}
	
	public static float toRadians(float degrees)
	{
		return (degrees * PI) / 180.0f;
	}

    public static float minf( float a, float b )      { return ( a <= b ) ? a : b;        }
    public static float maxf( float a, float b )      { return ( a >= b ) ? a : b;        }

    /**
     * If lowerBound > upperBound, the result is always lowerBound.
     */
    public static float clamp( float val, float lowerBound, float upperBound )
    {
        float minVal = minf( val,             upperBound );
        return       maxf( minVal,            lowerBound );
    }

    /**
     * Returns a linear interpolation of min and max by alpha.
     * @param a min
     * @param b max
     * @param alpha interpolation factor
     * @return the linear interpolation.
     */
    public static float lerp(float a, float b, float alpha)
    {
        // alpha is not clamped: 0 gives a, 1 gives b, and values outside [0, 1] extrapolate.
        return (alpha * (b - a)) + a;
    }
}
