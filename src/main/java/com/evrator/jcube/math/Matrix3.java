package com.evrator.jcube.math;

/**
 * A class representing a 3D matrix.
 */
public class Matrix3
{
    /**
     * Create a Matrix3 with the supplied values.
     * @param mm11 Matrix element 1,1
     * @param mm12 Matrix element 1,2
     * @param mm13 Matrix element 1,3
     * @param mm21 Matrix element 2,1
     * @param mm22 Matrix element 2,2
     * @param mm23 Matrix element 2,3
     * @param mm31 Matrix element 3,1
     * @param mm32 Matrix element 3,2
     * @param mm33 Matrix element 3,3
     */
    public Matrix3(float mm11, float mm12, float mm13,
                   float mm21, float mm22, float mm23,
                   float mm31, float mm32, float mm33)
    {
        m11 = mm11;
        m12 = mm12;
        m13 = mm13;
        m21 = mm21;
        m22 = mm22;
        m23 = mm23;
        m31 = mm31;
        m32 = mm32;
        m33 = mm33;
    }

    /**
     * Copy constructor.
     * @param m Matrix to copy values from.
     */
    public Matrix3(Matrix3 m)
    {
        m11 = m.m11;
        m12 = m.m12;
        m13 = m.m13;
        m21 = m.m21;
        m22 = m.m22;
        m23 = m.m23;
        m31 = m.m31;
        m32 = m.m32;
        m33 = m.m33;
    }

    /**
     * Create an identity matrix.
     * @return Identity matrix.
     */
    public static Matrix3 identity()
    {
        return new Matrix3(
                1, 0, 0,
                0, 1, 0,
                0, 0, 1);
    }

    /**
     * Create a zero matrix.
     * @return Zero matrix.
     */
    public static Matrix3 zero()
    {
        return new Matrix3(
                0, 0, 0,
                0, 0, 0,
                0, 0, 0);
    }

    /**
     * Multiply this matrix by the supplied Matrix3.  This matrix becomes the matrix product.
     * @param multiplicand This is the matrix to multiple this matrix by.
     */
    public void multiplyBy(Matrix3 multiplicand)
    {
        // All nine results are kept in locals before any field is written. Each row reads this
        // row's old values several times, and the multiplicand may be this matrix itself, so
        // writing early would mix old and new values. The result is this * multiplicand, with the
        // multiplicand on the right.
        float mm11 = m11 * multiplicand.m11 + m12 * multiplicand.m21 + m13 * multiplicand.m31;
        float mm12 = m11 * multiplicand.m12 + m12 * multiplicand.m22 + m13 * multiplicand.m32;
        float mm13 = m11 * multiplicand.m13 + m12 * multiplicand.m23 + m13 * multiplicand.m33;
        float mm21 = m21 * multiplicand.m11 + m22 * multiplicand.m21 + m23 * multiplicand.m31;
        float mm22 = m21 * multiplicand.m12 + m22 * multiplicand.m22 + m23 * multiplicand.m32;
        float mm23 = m21 * multiplicand.m13 + m22 * multiplicand.m23 + m23 * multiplicand.m33;
        float mm31 = m31 * multiplicand.m11 + m32 * multiplicand.m21 + m33 * multiplicand.m31;
        float mm32 = m31 * multiplicand.m12 + m32 * multiplicand.m22 + m33 * multiplicand.m32;
        float mm33 = m31 * multiplicand.m13 + m32 * multiplicand.m23 + m33 * multiplicand.m33;

        m11 = mm11;
        m12 = mm12;
        m13 = mm13;

        m21 = mm21;
        m22 = mm22;
        m23 = mm23;

        m31 = mm31;
        m32 = mm32;
        m33 = mm33;
    }

    /**
     * Add Translation (as a column major matrix) to the current translation with the supplied Vector2.
     * The translation should only be used with Vector3 vectors with last component (w, homogeneous component) = 1.
     * @param translation Amount to translate left by.
     */
    public void addTranslation(Vector2 translation)
    {
        // Translation sits in the third column, so points are column vectors whose third component
        // is 1. Example: identity then addTranslation(2, 3) maps (1, 1, 1) to (3, 4, 1). Because
        // multiplyBy puts m on the right, a later add* call acts on the point before the earlier
        // ones.
        Matrix3 m = Matrix3.identity();
        m.m13 = translation.x;
        m.m23 = translation.y;

        multiplyBy(m);
    }

    /**
     * Add Scale (as a column major matrix) to the current scale with the supplied scale Vector2.
     * @param scale Scale with which to scale along each axis.
     */
    public void addScale(Vector2 scale)
    {
        // The scale is on the diagonal. After addTranslation(t) then addScale(s), a point is
        // scaled first and translated second.
        Matrix3 m = Matrix3.identity();
        m.m11 = scale.x;
        m.m22 = scale.y;

        multiplyBy(m);
    }

    /**
     * Add Rotation angle (in radians) (as a column major matrix) to the current rotation.
     * @param radians Radians to rotate by, counter clockwise in the x/y plane.
     */
    public void addRotation(float radians)
    {
        Matrix3 m = Matrix3.identity();

        // Counter-clockwise for column vectors: for pi/2 the block is [0 -1; 1 0], which maps (1,
        // 0) to (0, 1). The third row and column stay identity, so the homogeneous component is
        // untouched.
        m.m11 = (float) Math.cos(radians); // x y plane rotation
        m.m12 = (float) -Math.sin(radians); // x y plane rotation
        m.m21 = (float) Math.sin(radians); // x y plane rotation
        m.m22 = (float) Math.cos(radians); // x y plane rotation

        multiplyBy(m);
    }

    /**
     * Get a human readable description of this matrix.
     * @return Human readable description of this matrix.
     */
    public String description()
    {
        return String.format("Matrix3\n%f %f %f\n%f %f %f\n%f %f %f",
                m11, m12, m13,
                m21, m22, m23,
                m31, m32, m33);
    }

    /** Matrix element m11 */
    public float m11;
    /** Matrix element m12 */
    public float m12;
    /** Matrix element m13 */
    public float m13;
    /** Matrix element m21 */
    public float m21;
    /** Matrix element m22 */
    public float m22;
    /** Matrix element m23 */
    public float m23;
    /** Matrix element m31 */
    public float m31;
    /** Matrix element m32 */
    public float m32;
    /** Matrix element m33 */
    public float m33;
}
