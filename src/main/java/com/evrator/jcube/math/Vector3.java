package com.evrator.jcube.math;

/**
 * Vector3 class.
 */
public class Vector3
{
    /**
     * Instantiate a vector with supplied values.
     * @param xx value x
     * @param yy value y
     * @param zz value z
     */
    public Vector3(float xx, float yy, float zz)
    {
        x = xx;
        y = yy;
        z = zz;
    }

    /**
     * Copy constructor.
     * @param v Vector3 to copy values from.
     */
    public Vector3(Vector3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * Return the i unit Vector3.
     * @return Unit Vector3 aligned with the x vector.
     */
    public static Vector3 i()
    {
        return new Vector3(1, 0, 0);
    }

    /**
     * Return the j unit Vector3.
     * @return Unit Vector3 aligned with the y vector.
     */
    public static Vector3 j()
    {
        return new Vector3(0, 1, 0);
    }

    /**
     * Return the k unit Vector3.
     * @return Unit Vector3 aligned with the z vector.
     */
    public static Vector3 k()
    {
        return new Vector3(0, 0, 1);
    }

    /**
     * Return the zero Vector3, a new instance on each call.
     * @return Vector3 with x, y and z components set to 0.
     */
    public static Vector3 zero()
    {
        return new Vector3(0, 0, 0);
    }

    /**
     * Linear interpolation between two vectors, not clamped: t outside 0..1 extrapolates.
     * Neither a nor b is modified.
     * @param a Vector3 at t = 0.
     * @param b Vector3 at t = 1.
     * @param t Interpolation parameter.
     * @return A new Vector3 a + t * (b - a).
     */
    public static Vector3 lerp(Vector3 a, Vector3 b, float t)
    {
        return new Vector3(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    /**
     * Copy the components of the supplied Vector3 into this Vector3.
     * @param v The Vector3 to copy from.
     */
    public void setTo(Vector3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * Add the Vector3 given as a parameter to this Vector3, modifying this Vector3.
     * @param v The Vector3 to add to this one.
     */
    public void add(Vector3 v)
    {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    /**
     * Return a new Vector3 representing this Vector3 added with the supplied Vector3.
     *
     * This does not modify this Vector3.
     * @param v The Vector3 to add to this one.
     * @return A new Vector3 representing this Vector3 + the supplied Vector3.
     */
    public Vector3 addedWith(Vector3 v)
    {
        return new Vector3(x + v.x, y + v.y, z + v.z);
    }

    /**
     * Return a new Vector3 representing this Vector3 subtracted by the supplied Vector3.
     *
     * This does not modify this Vector3.
     * @param v The Vector3 to subtract from this one.
     * @return A new Vector3 representing this Vector3 - the supplied Vector3.
     */
    public Vector3 subtractedBy(Vector3 v)
    {
        return new Vector3(x - v.x, y - v.y, z - v.z);
    }

    /**
     * Return a new vector representing this vector multipled by a supplied scalar.
     *
     * This does not modify this vector
     * @param scalar The scalar to multiply this vector by.
     * @return a new vector representing the result.
     */
    public Vector3 multipliedBy(float scalar)
    {
        return new Vector3(x * scalar, y * scalar, z * scalar);
    }

    /**
     * Get the length of this vector.
     * @return The length.
     */
    public float length()
    {
        return (float) Math.sqrt((x * x) + (y * y) + (z * z));
    }

    /**
     * Normalize this Vector. A length of 1e-06 or less becomes the zero vector, as in Vector2.
     * @return Previous length of vector.
     */
    public float normalize()
    {
        float length = length();

        if (length > 1e-06f)
        {
            x /= length;
            y /= length;
            z /= length;
        }
        else
        {
            length = 0;

            x = 0;
            y = 0;
            z = 0;
        }

        return length;
    }

    /**
     * Return a normalized version of this vector.
     * @return Normalized version of this Vector.
     */
    public Vector3 normalized()
    {
        Vector3 copy = new Vector3(this);
        copy.normalize();

        return copy;
    }

    /**
     * Create a human readable description of this Vector3.
     * @return A human readable description of this Vector3.
     */
    public String description()
    {
        return String.format("Vector3 (%f, %f, %f)", x, y, z);
    }

    /** The vector x value */
    public float x;
    /** The vector y value */
    public float y;
    /** The vector z value */
    public float z;
}
