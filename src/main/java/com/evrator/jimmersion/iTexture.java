package com.evrator.jimmersion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

/**
 * <p>
 * iTexture is a simple wrapper to hold texture data, e.g. gl texture name, size and texture coordinates.
 * </p>
 * <p>
 * iTexture offers three ways of providing the bitmap representing a texture -
 * <p>
 * <ul>
 * <li>From a bitmap resource it can find in its package, identified by resource ID. Bitmap data will be lazy loaded as required by GL.</li>
 * <li>From a bitmap in its package's asset directory, identified by asset name. Bitmap data will be lazy loaded as required by GL.</li>
 * <li>From a bitmap on filesystem.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Note: iTexture handles loading the bitmaps, and manages their memory itself. Once an iTexture is garbage collected, its texture name is registered
 * with iTextureGarbageCollector for deletion, so keep the instance in scope for as long as the texture is needed.
 * </p>
 */
public class iTexture {

    /** Returns the next nearest power of two above aDimension. aDimension itself is returned if it is already a power of two. */
    public static int getTextureDimension(int aDimension) {
        // Smears the highest set bit of aDimension - 1 into every lower bit, then adds one: 100
        // becomes 99 (0b1100011), smears to 127, returns 128, while 64 becomes 63 and returns 64.
        // Zero or negative input returns 0, and inputs above 2^30 overflow.
        aDimension--;
        aDimension |= aDimension >> 1;
        aDimension |= aDimension >> 2;
        aDimension |= aDimension >> 4;
        aDimension |= aDimension >> 8;
        aDimension |= aDimension >> 16;
        return aDimension + 1;
    }

    /** The opengl name of this texture. */
    protected int             name;
    /** The width of the bitmap associated with this texture. */
    protected int             imageWidth;
    /** The height of the bitmap associated with this texture. */
    protected int             imageHeight;
    /** The width of this texture. */
    protected int             width;                       // The width of the bitmap, padded out to a POT.
    /** The height of this texture. */
    protected int             height;                      // The height of the bitmap, padded out to a POT.
    /** The texture coords to be used for this texture. */
    protected float[]         coords                 = null;
    /** The application's current context. */
    protected Context         context                = null;
    /** The resource id that this texture was instantiated with. */
    protected int             resourceId             = 0;
    /** The external filesystem path that this texture was instantiated with. */
    protected String          externalResourcePath   = null;
    /** The asset filename used to load this file. */
    protected String          assetFilename          = null;
    /** The properties to associate with this texture. */
    protected iTextureProperties properties;
    /** Whether this texture is flipped horizontally. */
    protected boolean            flippedHorizontally;

    /** @private Handles resource, asset path and filesystem path constructors. */
    private iTexture(GL10 gl, Bitmap aBitmap, Context aContext, int aResourceId, String aResourcePath, String anAssetPath, iTextureProperties aProperties) {
        // The public constructors always pass a null gl, so construction only records the source,
        // and the bitmap is decoded and uploaded on the first ensureTextureIsLoadedIntoVideoMemory
        // call.
        properties = aProperties;
        context = aContext;
        resourceId = aResourceId;
        externalResourcePath = aResourcePath;
        assetFilename = anAssetPath;

        // Note: Only load textures into VRAM if GL is available.
        if (gl != null) {
            // With a GL passed, a null bitmap throws an AssertionFailedError rather than uploading
            // nothing.
            Assert.assertNotNull("Bitmap was null when creating instance of iTexture", aBitmap);
            loadTextureIntoVideoMemory(gl, aBitmap);
        }
    }

    /** Get the opengl name for this texture. */
    public int getName() {
        return name;
    }

    /** Get the width of the original image that this texture contains (not the texture dimensions, which will be a POT). */
    public int getImageWidth() {
        return imageWidth;
    }

    /** Get the height of the original image that this texture contains (not the texture dimensions, which will be a POT). */
    public int getImageHeight() {
        return imageHeight;
    }

    /** Return the width of the actual POT texture, as loaded into VRAM. */
    public int getWidth() {
        return width;
    }

    /** Return the height of the actual POT texture, as loaded into VRAM. */
    public int getHeight() {
        return height;
    }

    /** A convenience method to get the texture coords for this texture. */
    public float[] getCoords() {
        return coords;
    }

    /** Returns whether this texture is flipped horizontally. */
    public boolean getFlippedHorizontally() {
        return flippedHorizontally;
    }

    /** Create an instance of this class with the passed bitmap resource aResourceId. */
    public iTexture(Context aContext, int aResourceId) {
        this(aContext, aResourceId, new iTextureProperties());
    }

    /** Create an instance of this class with the passed asset with filename aFilename. */
    public iTexture(Context aContext, String aFilename) {
        this(aContext, aFilename, new iTextureProperties());
    }

    /** Create an instance of this class with the passed bitmap resource on the filesystem at aFilename. */
    public iTexture(String aFilename) {
        this(aFilename, new iTextureProperties());
    }

    /** Create an instance of this class with the passed asset with filename aFilename, repeating as defined in aProperties */
    public iTexture(Context aContext, String aFilename, iTextureProperties aProperties) {
        this(null, null, aContext, 0, null, aFilename, aProperties);
    }

    /** Create an instance of this class with the passed bitmap resource id aResourceId, repeating as defined in aProperties */
    public iTexture(Context aContext, int aResourceId, iTextureProperties aProperties) {
        this(null, null, aContext, aResourceId, null, null, aProperties);
    }

    /** Create an instance of this class with the passed bitmap aPath, repeating as defined in aProperties */
    public iTexture(String aPath, iTextureProperties aProperties) {
        this(null, null, null, 0, aPath, null, aProperties);
    }

    /**
     * Loads the texture into video memory, if it isn't already, based on whether 'coords' is null. (Coords only gets filled after the texture is created.)
     */
    public void ensureTextureIsLoadedIntoVideoMemory(GL10 gl) {
        // A null coords array is the only "not loaded" flag; loadTextureIntoVideoMemory sets it,
        // and deleteTextureFromVideoMemory and recreateTextureNextFrame clear it.
        if (coords == null) {
            // Source precedence: with a context, an asset filename wins over the resource id, and
            // a resource id of 0 is still tried; the file path is used only when there is no
            // context.
            if (context != null) {
                if (assetFilename != null) {
                    // Load the bitmap from assets.
                    InputStream is;
                    try {
                        is = context.getAssets().open(assetFilename);
                        // Bitmaps store the top row first and texImage2D puts the first row at t =
                        // 0, so the flip puts the image's bottom edge at t = 0, where coords
                        // starts.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        // Flip vertically.
                        Bitmap flipped = verticallyFlipBitmap(bitmap);
                        // Texture it!
                        loadTextureIntoVideoMemory(gl, flipped);
                        // Recycle both bitmaps.
                        flipped.recycle();
                        // Both bitmaps can be recycled because texImage2D has already copied the
                        // pixels into GL.
                        bitmap.recycle();
                    } catch (IOException e) {
                        // coords stays null here, so the assertion at the end of this method
                        // throws after the log line.
                        Log.e("", String.format("Error creating bitmap from asset %s", this.assetFilename));
                    }
                } else {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                    Assert.assertNotNull(String.format("Error creating bitmap from resourceId %d", resourceId), bitmap);
                    // Flip vertically.
                    Bitmap flipped = verticallyFlipBitmap(bitmap);
                    // Texture it!
                    loadTextureIntoVideoMemory(gl, flipped);
                    // Recycle both bitmaps.
                    flipped.recycle();
                    bitmap.recycle();
                }
            } else if (externalResourcePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(externalResourcePath);
                if (bitmap == null) {
                    Assert.assertNotNull(String.format("Error loading bitmap from file %s", externalResourcePath), bitmap);
                }
                // Flip vertically.
                Bitmap flipped = verticallyFlipBitmap(bitmap);
                // Texture it!
                loadTextureIntoVideoMemory(gl, flipped);
                // Recycle both bitmaps.
                flipped.recycle();
                bitmap.recycle();
            }
            // Also fails when the texture has neither a context nor a file path, since no branch
            // ran.
            Assert.assertNotNull("Could not ensure texture is loaded into video memory", coords);
        }
    }

    /** @private Creates a flipped version of the passed bitmap. */
    private Bitmap verticallyFlipBitmap(Bitmap aBitmap) {
        Matrix matrix = new Matrix();
        // Mirrors y; createBitmap shifts the mirrored result back into positive bounds, so the
        // output has the source's width and height.
        matrix.postScale(1, -1);
        return Bitmap.createBitmap(aBitmap, 0, 0, aBitmap.getWidth(), aBitmap.getHeight(), matrix, true);
    }

    /** Loads aBitmap into video memory and fills in this texture's details. */
    private void loadTextureIntoVideoMemory(GL10 gl, Bitmap aBitmap) {
        // Create texture storage.
        int[] temp = new int[1];
        // Always allocates a new name and never deletes the previous one, so only call this when
        // no current name needs keeping.
        gl.glGenTextures(1, temp, 0);
        name = temp[0];

        // Bind to our texture and set scaling options (nearest for minification, linear for magnification).
        gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
        // Only mip level 0 is uploaded, so the min filter must be a non-mipmap one; GL's default
        // mipmap min filter would leave the texture incomplete.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Repeat if properties is set as such.
        if (properties.repeats > 0) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        } else {
            // Otherwise clamp to edge.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        }

        // Buffer the image. One whose sides are not POTs is padded out to them, the image in the
        // corner that coords cover; a POT image goes up as it is.
        Bitmap padded = aBitmap;
        int potWidth = getTextureDimension(aBitmap.getWidth());
        int potHeight = getTextureDimension(aBitmap.getHeight());
        if (potWidth != aBitmap.getWidth() || potHeight != aBitmap.getHeight()) {
            padded = Bitmap.createBitmap(potWidth, potHeight, Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(aBitmap, 0, 0, null);
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, padded, 0);
        if (padded != aBitmap) {
            padded.recycle();
        }

        // Get texture sizes.
        imageWidth = aBitmap.getWidth();
        imageHeight = aBitmap.getHeight();
        width = getTextureDimension(imageWidth);
        height = getTextureDimension(imageHeight);

        // Set up the texture coords.
        coords = new float[8];
        // For a 100x50 image, width is 128 and height 64, so both ratios are 0.78125. With repeats
        // = 3 and vRepeats = 0, both become 2.34375.
        float repeatsWidth = imageWidth / (float) width;
        float repeatsHeight = imageHeight / (float) height;
        if (properties.repeats > 0) {
            repeatsWidth *= properties.repeats;
            // Default to using repeats for height if no other parameter is set.
            repeatsHeight *= (properties.vRepeats != 0 ? properties.vRepeats : properties.repeats);
        }

        // Corners in order (0,0), (s,0), (s,t), (0,t); flipHorizontal relies on this layout.
        coords[0] = 0;
        coords[1] = 0;
        coords[2] = repeatsWidth;
        coords[3] = 0;
        coords[4] = repeatsWidth;
        coords[5] = repeatsHeight;
        coords[6] = 0;
        coords[7] = repeatsHeight;
    }

    /** Ensure that the texture is recreated the next time it is required. */
    public void recreateTextureNextFrame() {
        // Does not delete the current GL name, so the next ensure call generates a new one.
        coords = null;
    }

    /** Delete the texture from video memory. */
    public void deleteTextureFromVideoMemory(GL10 gl) {
        // The coords check stops a second call from deleting the same name twice.
        if (coords != null) {
            // Note: Calling ensureTextureIsLoadedIntoVideoMemory after coords is cleared causes the texture to completely reload.
            coords = null;
            // The Buffer overload of glDeleteTextures needs a direct buffer in native byte order.
            IntBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            buffer.put(0, name);
            gl.glDeleteTextures(1, buffer);
            // Drops any pending registration of this name so cleanUpTextures does not delete it
            // again; with coords now null, finalize will not register it either.
            iTextureGarbageCollector.getSharedInstance().textureNameWasClearedElsewhere(name);
        }
    }

    /** Flip the texture horizontally */
    public void flipHorizontal() {
        // Requires a loaded texture; coords is null before the first load and after deletion, so
        // this throws a NullPointerException then. Swaps the corners 0 with 1 and 2 with 3, so
        // calling it twice restores the original order.
        float tmp = coords[0];
        float yTmp = coords[1];

        coords[0] = coords[2];
        coords[1] = coords[3];
        coords[2] = tmp;
        coords[3] = yTmp;

        tmp = coords[4];
        yTmp = coords[5];

        coords[4] = coords[6];
        coords[5] = coords[7];
        coords[6] = tmp;
        coords[7] = yTmp;

        flippedHorizontally = !flippedHorizontally;
    }

    /** Overridden to allow the texture's name to be registered for garbage collection. */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Finalizers run on their own thread, where no GL context is current, so the name is
            // only queued; cleanUpTextures on the GL thread does the deletion.
            if (coords != null) {
                iTextureGarbageCollector.getSharedInstance().registerTextureNameForDeletion(name);
            }
        } finally {
            super.finalize();
        }
    }

}
