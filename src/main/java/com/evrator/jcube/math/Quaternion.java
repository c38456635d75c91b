package com.evrator.jcube.math;

import java.nio.FloatBuffer;

/**
 * Class representing a Quaternion.
 */
public class Quaternion
{
    /**
     * Instantiate a quaternion with supplied values.
     * @param ww value w
     * @param xx value x
     * @param yy value y
     * @param zz value z
     */
    public Quaternion(float ww, float xx, float yy, float zz)
    {
        w = ww;
        x = xx;
        y = yy;
        z = zz;
    }

    /**
     * Copy quaternion to this one.
     * @param q quaternion to copy values from.
     */
    public Quaternion(Quaternion q)
    {
        x = q.x;
        y = q.y;
        z = q.z;
        w = q.w;
    }

    /**
     * Instantiate a quaternion with supplied rotation axis/angle.
     * @param axis axis to rotate 3d about
     * @param angle radians to rotate about axis
     */
    public Quaternion(Vector3 axis, float angle)
    {
        // Uses the half angle, as a rotation quaternion requires. The axis is not normalized here,
        // so the result is unit length only for a unit axis. Example: axis (0, 0, 1) with angle pi
        // gives about (w=0, 0, 0, 1).
        float sinTheta = (float) Math.sin(angle * 0.5);
        float cosTheta = (float) Math.cos(angle * 0.5);

        x = axis.x * sinTheta;
        y = axis.y * sinTheta;
        z = axis.z * sinTheta;
        w = cosTheta;
    }

    /**
     * Create a new identity quaternion.
     * @return Identity quaternion (w = 1, x = 0, y = 0, z = 0).
     */
    public static Quaternion identity()
    {
        return new Quaternion(1, 0, 0, 0);
    }

    /**
     * Create a new zero quaternion.
     * @return Zero quaternion (w = 0, x = 0, y = 0, z = 0).
     */
    public static Quaternion zero()
    {
        return new Quaternion(0, 0, 0, 0);
    }

    /**
     * Check for equality with a supplied quaternion.
     * @param q the quaternion to check equality with.
     * @return Boolean value.
     */
    public boolean isEqual(Quaternion q)
    {
        // Exact float comparison. 0 and -0 compare equal, and a NaN component never compares
        // equal, not even to itself.
        return (x == q.x && y == q.y && z == q.z && w == q.w);
    }

    /**
     * Add a quaternion to this quaternion.
     * @param q the quaternion to add to this quaternion.
     */
    public void add(Quaternion q)
    {
        w += q.w;
        x += q.x;
        y += q.y;
        z += q.z;
    }

    /**
     * Create a new quaternion which is this quaternion added with a supplied quaternion.
     *
     * This quaternion is not modified.
     * @param q the quaternion to add to this quaternion.
     * @return Quaternion representing this quaternion + supplied quaternion.
     */
    public Quaternion addedWith(Quaternion q)
    {
        return new Quaternion(w + q.w, x + q.x, y + q.y, z + q.z);
    }

    /**
     * Subtract a quaternion from this quaternion.
     * @param q the quaternion to subtract from this quaternion.
     */
    public void subtract(Quaternion q)
    {
        w -= q.w;
        x -= q.x;
        y -= q.y;
        z -= q.z;
    }

    /**
     * Create a new quaternion which is this quaternion minus a supplied quaternion.
     *
     * This quaternion is not modified.
     * @param q the quaternion to subtract from this quaternion.
     * @return Quaternion representing this quaternion - supplied quaternion.
     */
    public Quaternion subtractedBy(Quaternion q)
    {
        return new Quaternion(w - q.w, x - q.x, y - q.y, z - q.z);
    }

    /**
     * Multiply this quaternion by a scalar.
     * @param scalar the scalar to multiply this quaternion by.
     */
    public void multiplyBy(float scalar)
    {
        w *= scalar;
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }

    /**
     * Create a new quaternion which is this quaternion * a supplied scalar.
     *
     * This quaternion is not modified.
     * @param scalar the scalar to multiply this quaternion by.
     * @return Quaternion representing this quaternion * supplied scalar.
     */
    public Quaternion multipliedBy(float scalar)
    {
        return new Quaternion(w * scalar, x * scalar, y * scalar, z * scalar);
    }

    /**
     * Divide this quaternion by a scalar.
     * @param scalar the scalar to divide this quaternion by.
     */
    public void divideBy(float scalar)
    {
        // A zero divisor sets every component to positive Float.MAX_VALUE instead of infinity or
        // NaN, so the sign of the original components is lost.
        if (scalar == 0)
        {
            w = Float.MAX_VALUE;
            x = Float.MAX_VALUE;
            y = Float.MAX_VALUE;
            z = Float.MAX_VALUE;
        }
        else
        {
            w /= scalar;
            x /= scalar;
            y /= scalar;
            z /= scalar;
        }
    }

    /**
     * Create a new quaternion which is this quaternion / a supplied scalar.
     *
     * This quaternion is not modified.
     * @param scalar the scalar to divide this quaternion by.
     * @return Quaternion representing this quaternion / supplied scalar.
     */
    public Quaternion dividedBy(float scalar)
    {
        Quaternion copy = new Quaternion(this);
        copy.divideBy(scalar);

        return copy;
    }

    /**
     * Create the quaternion product of this quaternion with a suppied quaternion.
     * @param q the quaternion to multiple this quaternion by.
     */
    public Quaternion productWith(Quaternion q)
    {
        // Hamilton product this * q, which is not commutative. Example: i * j, with this=(0,1,0,0)
        // and q=(0,0,1,0), gives k=(0,0,0,1).
        float productW = w * q.w - x * q.x - y * q.y - z * q.z;
        float productX = w * q.x + x * q.w + y * q.z - z * q.y;
        float productY = w * q.y + y * q.w + z * q.x - x * q.z;
        float productZ = w * q.z + z * q.w + x * q.y - y * q.x;

        return new Quaternion(productW, productX, productY, productZ);
    }

    /**
     * Get the length of this quaternion.
     * @return The length of this quaternion.
     */
    public float length()
    {
        return (float) Math.sqrt(lengthSquared());
    }

    /**
     * Get the length of this quaternion squared.
     * @return The length of this quaternion squared.
     */
    public float lengthSquared()
    {
        return (w * w) + (x * x) + (y * y) + (z * z);
    }

    /**
     * Normalize this quaternion.
     * @return Previous length of quaternion.
     */
    public float normalize()
    {
        float length = length();

        // A length of 1e-06 or less resets to the identity and returns 0. Callers can test for 0
        // to detect degenerate input. Vector2 instead resets to zero in this case.
        if (length > 1e-06f)
        {
            w /= length;
            x /= length;
            y /= length;
            z /= length;
        }
        else
        {
            length = 0;

            w = 1;
            x = 0;
            y = 0;
            z = 0;
        }

        return length;
    }

    /**
     * Return a normalized version of this quaternion.
     * @return A normalized version of this quaternion.
     */
    public Quaternion normalized()
    {
        Quaternion copy = new Quaternion(this);
        copy.normalize();

        return copy;
    }

    /**
     * Return the conjugate of this quaternion.
     * @return A conjugate version of this quaternion.
     */
    public Quaternion conjugate()
    {
        // Equals the inverse only for a unit quaternion.
        return new Quaternion(w, -x, -y, -z);
    }

    /**
     * Rotate a Vector3 with this quaternion.
     * @param vector Vector3 to rotate.
     */
    public Vector3 rotateVector(Vector3 vector)
    {
        // Computes q * v * conjugate(q), with v as a pure quaternion (w = 0). The conjugate stands
        // in for the inverse, so a non-unit quaternion also scales the vector by its squared
        // length. Example: a pi/2 turn about z maps (1, 0, 0) to (0, 1, 0).
        Quaternion rotPt = this.productWith(new Quaternion(0, vector.x, vector.y, vector.z));
        rotPt = rotPt.productWith(conjugate());
        return new Vector3(rotPt.x, rotPt.y, rotPt.z);
    }

    /**
     * Get a Maxtix3 describing the equivalent rotation.
     * @return Rotational Matrix3 equivalent to that of the source quaternion.
     */
    public Matrix3 matrix()
    {
        // to save on performance the below may have to be precalculated
        // everytime the quaternion changes
        float xx= (x*2.0f) * x;
        float yy= (y*2.0f) * y;
        float zz= (z*2.0f) * z;
        float xy= (x*2.0f) * y;
        float wz= (w*2.0f) * z;
        float zx= (z*2.0f) * x;
        float wy= (w*2.0f) * y;
        float yz= (y*2.0f) * z;
        float wx= (w*2.0f) * x;

        // The formula assumes a unit quaternion; a non-unit one gives a matrix that is not a pure
        // rotation. The doubled products are computed once and shared. The layout is row-major,
        // matching Matrix3's m<row><column> naming.
        Matrix3 matrix = Matrix3.zero();

        matrix.m11 = (1.0f - yy) - zz;
        matrix.m12 = xy - wz;
        matrix.m13 = zx + wy;

        matrix.m21 = xy + wz;
        matrix.m22 = (1.0f -  xx) - zz;
        matrix.m23 = yz - wx;

        matrix.m31 = zx - wy;
        matrix.m32 = yz + wx;
        matrix.m33 = (1.0f - xx) -  yy;

        return matrix;
    }

    /**
     * Get a float array describing the equivalent rotation as a 4x4 matrix.
     * @return Float array describing the equivalent rotation as a 4x4 matrix.
     */
    public float [] openGlMatrix()
    {
        float [] mtx = new float[16];

        float xx= (x*2.0f) * x;
        float yy= (y*2.0f) * y;
        float zz= (z*2.0f) * z;
        float xy= (x*2.0f) * y;
        float wz= (w*2.0f) * z;
        float zx= (z*2.0f) * x;
        float wy= (w*2.0f) * y;
        float yz= (y*2.0f) * z;
        float wx= (w*2.0f) * x;

        // Elements go in the same order as matrix() (mtx[1] is m12), with the translation slots 0
        // and mtx[15] = 1. A consumer that reads the array column-major, as OpenGL does, sees the
        // transpose of matrix().
        mtx[0] = (1.0f - yy) - zz;
        mtx[1] = xy - wz;
        mtx[2] = zx + wy;
        mtx[3] = 0;

        mtx[4] = xy + wz;
        mtx[5] = (1.0f -  xx) - zz;
        mtx[6] = yz - wx;
        mtx[7] = 0;

        mtx[8] = zx - wy;
        mtx[9] = yz + wx;
        mtx[10] = (1.0f - xx) -  yy;
        mtx[11] = 0;

        mtx[12] = 0;
        mtx[13] = 0;
        mtx[14] = 0;
        mtx[15] = 1;
        return mtx;
    }

    /**
     * Get a FloatBuffer describing the equivalent rotation as a 4x4 matrix.
     * @return Float buffer describing the equivalent rotation as a 4x4 matrix.
     */
    public FloatBuffer openGlMatrixFb()
    {
        float [] mtx = openGlMatrix();

        // The buffer is backed by the freshly made array, so nothing else shares its contents.
        FloatBuffer fb = FloatBuffer.wrap(mtx);
        fb.position(0); // rewind to start

        return fb;
    }


    /**
     * Create a human readable description of this quaternion.
     * @return A human readable description of this quaternion.
     */
    public String description()
    {
        return String.format("Quaternion (w=%f, %f, %f, %f)", w, x, y, z);
    }

    /** Quaternion component */
    public float w;
    /** The quaternion x value */
    public float x;
    /** The quaternion y value */
    public float y;
    /** The quaternion z value */
    public float z;

}
