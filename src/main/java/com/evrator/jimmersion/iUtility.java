package com.evrator.jimmersion;

import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * iUtility contains a collection of useful utility functions used by other classes.
 * 
 * @private
 */
public class iUtility {

    /** Holds the value of the last GL error. */
    public static int lastGlError = 0;

    /** Checks if the current GL context supports framebuffer objects. */
    public static boolean checkIfContextSupportsFrameBufferObject(GL10 gl) {
        return checkIfContextSupportsExtension(gl, "GL_OES_framebuffer_object");
    }

    /** Checks whether the current GL context supports the given extension named aName. */
    public static boolean checkIfContextSupportsExtension(GL10 gl, String aName) {
        // Padding both the list and the name with spaces makes only whole space-separated names
        // match, not one that is a prefix of a longer extension.
        String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
        return (extensions.indexOf(" " + aName + " ") >= 0);
    }

    /** Checks that there is no GL error, and if there is, throws a RuntimeException describing it. */
    public static void checkGLError(GL aGl) {
        // glGetError returns one error flag and clears it. lastGlError is overwritten on every
        // call, including with GL_NO_ERROR. aGl must be a GL10, or the cast throws.
        lastGlError = ((GL10) aGl).glGetError();
        if (lastGlError != GL10.GL_NO_ERROR) {
            // The hex form carries no leading zeros, so GL_INVALID_ENUM reads as "GLError 0x500
            // (GL_INVALID_ENUM)".
            String error = String.format("GLError 0x%s (%s)", Integer.toHexString(lastGlError), glErrorCodeForError(lastGlError));
            throw new RuntimeException(error);
        }
    }

    /** Translate an error code into the name of its GL constant. */
    public static String glErrorCodeForError(int anError) {
        String erroString;
        switch (anError) {
        case GL10.GL_INVALID_ENUM:
            erroString = "GL_INVALID_ENUM";
            break;
        case GL10.GL_INVALID_VALUE:
            erroString = "GL_INVALID_VALUE";
            break;
        case GL10.GL_INVALID_OPERATION:
            erroString = "GL_INVALID_OPERATION";
            break;
        case GL10.GL_STACK_OVERFLOW:
            erroString = "GL_STACK_OVERFLOW";
            break;
        case GL10.GL_STACK_UNDERFLOW:
            erroString = "GL_STACK_UNDERFLOW";
            break;
        case GL10.GL_OUT_OF_MEMORY:
            erroString = "GL_OUT_OF_MEMORY";
            break;
        default:
            // Also returned for GL_NO_ERROR.
            erroString = "Unknown error code";
            break;
        }
        return erroString;
    }

    /**
     * Create and set up a frame buffer.
     * 
     * Returns the name of the newly created framebuffer.
     */
    public static int createFrameBuffer(GL10 aGl, int aWidth, int aHeight, Integer aTargetTexture) {
        // The cast fails on contexts without GL11ExtensionPack;
        // checkIfContextSupportsFrameBufferObject tells whether the OES framebuffer calls are
        // available.
        GL11ExtensionPack gl = (GL11ExtensionPack) aGl;

        // Create a framebuffer to render to and bind to it.
        int[] frameBuffers = new int[1];
        gl.glGenFramebuffersOES(1, frameBuffers, 0);
        int frameBuffer = frameBuffers[0];
        gl.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, frameBuffer);

        // Create a depth buffer and bind our dimensions to it.
        int[] depth = new int[1];
        gl.glGenRenderbuffersOES(1, depth, 0);
        int depthbuffer = depth[0];
        gl.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);
        // aWidth and aHeight should match the target texture's size, since OES framebuffer
        // completeness requires all attachments to have the same dimensions.
        gl.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, GL11ExtensionPack.GL_DEPTH_COMPONENT16, aWidth, aHeight);

        // Attach the depth buffer we created to the framebuffer.
        gl.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES,
                GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);

        // Attach the color texture to the framebuffer if specified,
        if (aTargetTexture != null) {
            // aTargetTexture is auto-unboxed here, and its mip level 0 is attached.
            gl.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D,
                    aTargetTexture, 0);
        }

        // Check to see if it worked,
        int status = gl.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
        if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
            // On failure the framebuffer stays bound and neither it nor the depth renderbuffer is
            // deleted.
            throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
        }

        // Unbind the framebuffer before we leave.
        gl.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

        // The depth renderbuffer stays bound and its name is not returned to the caller.
        return frameBuffer;
    }
    
    /** Prints out detailed information about a motion event, including historical information, to the log. */
    public static void printMotionEvent(MotionEvent anEvent) {
        final int historySize = anEvent.getHistorySize();
        final int pointerCount = anEvent.getPointerCount();
        // Historical samples are oldest first and are printed before the current sample; p is a
        // pointer index, and getPointerId maps it to the stable pointer id.
        for (int h = 0; h < historySize; h++) {
            Log.e("2B_DEBUG", String.format("At time %d:", anEvent.getHistoricalEventTime(h)));
            for (int p = 0; p < pointerCount; p++) {
                Log.e("2B_DEBUG", String.format("    pointer %d: (%f, %f)", anEvent.getPointerId(p), anEvent.getHistoricalX(p, h), anEvent
                        .getHistoricalY(p, h)));
            }
        }
        for (int p = 0; p < pointerCount; p++) {
            Log.e("2B_DEBUG", String.format("At time %d:    pointer %d: (%f, %f)", anEvent.getEventTime(), anEvent.getPointerId(p), anEvent.getX(p),
                    anEvent.getY(p)));
        }
    }
    
}
