package com.evrator.jimmersion;

/**
 * Log tags used by the Java, JNI and OpenGL code.
 */
public class Global {

    /**
     * Debug text for the Java side
     */
    public static final String TAG_DEBUG = "2B_DEBUG";

    /**
     * Debug text for the JNI
     */
    public static final String TAG_JNI = "2B_JNI";

    /**
     * Debug text for GL
     */
    public static final String TAG_OPENGL = "2B_GL";
}
