package com.evrator.jcube.math;

/**
 * Vector2 class.
 */
public class Vector2
{
    /**
     * Instantiate a vector with supplied values.
     * @param xx value x
     * @param yy value y
     */
    public Vector2(float xx, float yy)
    {
        x = xx;
        y = yy;
    }

    /**
     * Copy constructor.
     * @param v Vector2 to copy values from.
     */
    public Vector2(Vector2 v)
    {
        x = v.x;
        y = v.y;
    }

    /**
     * Return the i unit Vector2.
     * @return Unit Vector2 aligned with the x vector.
     */
    public static Vector2 i()
    {
        return new Vector2(1, 0);
    }

    /**
     * Return the j unit Vector2.
     * @return Unit Vector2 aligned with the y vector.
     */
    public static Vector2 j()
    {
        return new Vector2(0, 1);
    }

    /**
     * Return the zero Vector2.
     * @return Vector2 with x, and y components set to 0.
     */
    public static Vector2 zero()
    {
        return new Vector2(0, 0);
    }

    /**
     * Returns whether the supplied Vector2 equals this vector.
     * @param v The Vector2 we are comparing equality to this Vector.
     * @return Boolean indicating whether or not Vector2's are equal.
     */
    public boolean isEqual(Vector2 v)
    {
        return (x == v.x && y == v.y);
    }

    /**
     * Add the Vector2 given as a parameter to this Vector2, modifying this Vector2.
     * This modifies this Vector2.
     * @param v The Vectors to add to this one.
     */
    public void add(Vector2 v)
    {
        x += v.x;
        y += v.y;
    }

    /**
     * Return a new Vector2 representing the result of this Vector2 added with the supplied Vector2.
     *
     * This does not modify this Vector2.
     * @param v The Vector to add to this one.
     * @return A new Vector2 representing this Vector2 + the supplied Vector2.
     */
    public Vector2 addedWith(Vector2 v)
    {
        return new Vector2(x + v.x, y + v.y);
    }

    /**
     * Subtract the supplied Vector2 from this Vector2, modifying this Vector2.
     * @param v The Vector to subtract from this one.
     */
    public void subtract(Vector2 v)
    {
        x -= v.x;
        y -= v.y;
    }

    /**
     * Return a new Vector2 representing the result of this Vector2 subtracted by the supplied Vector2.
     *
     * This does not modify this Vector2.
     * @param v The Vector to subtract from this one.
     * @return A new Vector2 representing this Vector2 - the supplied Vector2.
     */
    public Vector2 subtractedBy(Vector2 v)
    {
        return new Vector2(x - v.x, y - v.y);
    }

    /**
     * Multiply this vector by a scalar.
     * @param scalar The scalar to multiply this vector by.
     */
    public void multiplyBy(float scalar)
    {
        x *= scalar;
        y *= scalar;
    }

    /**
     * Return a new vector representing the result of this vector multipled by a supplied scalar.
     *
     * This does not modify this vector
     * @param scalar The scalar to multiply this vector by.
     * @return a new vector representing the result.
     */
    public Vector2 multipliedBy(float scalar)
    {
        return new Vector2(x * scalar, y * scalar);
    }

    /**
     * Divide this vector by a scalar.
     * @param scalar The scalar to divide by.
     */
    public void divideBy(float scalar)
    {
        // A zero divisor sets both components to positive Float.MAX_VALUE, losing their sign;
        // dividedBy behaves the same way.
        if (scalar == 0)
        {
            x = Float.MAX_VALUE;
            y = Float.MAX_VALUE;
        }
        else
        {
            x /= scalar;
            y /= scalar;
        }
    }

    /**
     * Return a new vector representing the result of this vector divided by a supplied scalar.
     *
     * This does not modify this vector
     * @param scalar the scalar to divide by
     * @return a new vector representing the result.
     */
    public Vector2 dividedBy(float scalar)
    {
        Vector2 copy = new Vector2(this);
        copy.divideBy(scalar);

        return copy;
    }

    /**
     * Return the dot product of this vector with a supplied Vector2.
     * @param v the Vector2 to dot product with.
     * @return The dot product.
     */
    public float dot(Vector2 v)
    {
        return x * v.x + y * v.y;
    }

    /**
     * Get the length of this vector.
     * @return The length.
     */
    public float length()
    {
        return (float) Math.sqrt(lengthSquared());
    }

    /**
     * Get the length of this vector squared.
     * @return The length squared.
     */
    public float lengthSquared()
    {
        return (x * x) + (y * y);
    }

    /**
     * Normalize this Vector.
     * @return Previous length of vector.
     */
    public float normalize()
    {
        float length = length();

        // A length of 1e-06 or less becomes the zero vector and returns 0, so normalized() of a
        // tiny or zero vector is not unit length.
        if (length > 1e-06f)
        {
            x /= length;
            y /= length;
        }
        else
        {
            length = 0;

            x = 0;
            y = 0;
        }

        return length;
    }

    /**
     * Return a normalized version of this vector.
     * @return Normalized version of this Vector.
     */
    public Vector2 normalized()
    {
        Vector2 copy = new Vector2(this);
        copy.normalize();

        return copy;
    }

    /**
     * Negate this vector in place.
     */
    public void negate()
    {
        x = -x;
        y = -y;

    }

    /**
     * Return a new Vector as the negated version of this vector.
     * @return A new vector, directionally opposite to the source vector.
     */
    public Vector2 negated()
    {
        return new Vector2(-x, -y);
    }

    /**
     * Get the angle in radians between two Vector2's.
     * @param v the Vector2 to get the angle to.
     * @return Angle in radians between the Vector2's.
     */
    public float angleTo(Vector2 v)
    {
        // Signed angle from this vector to v, positive counter-clockwise, in [-pi, pi]. Example:
        // from (1, 0) to (0, 1) gives pi/2, and the reverse gives -pi/2. atan2(0, 0) is 0, so a
        // zero vector counts as pointing along +x.
        float aRadians = (float) Math.atan2(v.y, v.x);
        float bRadians = (float) Math.atan2(y, x);

        float diff = aRadians - bRadians;

        // Each atan2 lies in (-pi, pi], so the difference lies in (-2pi, 2pi) and each loop runs
        // at most once.
        while (diff > Math.PI)
        {
            diff -= 2.0 * Math.PI;
        }

        while (diff < -Math.PI)
        {
            diff += 2.0 * Math.PI;
        }

        return diff;
    }

    /**
     * Create a human readable description of this Vector2.
     * @return A human readable description of this Vector2.
     */
    public String description()
    {
        return String.format("Vector2 (%f, %f)", x, y);
    }

    /** The vector x value */
    public float x;
    /** The vector y value */
    public float y;
}
