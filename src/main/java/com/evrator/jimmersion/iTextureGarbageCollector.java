package com.evrator.jimmersion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * iTextureGarbageCollector manages garbage collecting textures.
 * 
 * <p>
 * When a texture is garbage collected, it will simply flag that texture for deletion. Then, this garbage collector will delete those textures when
 * called upon to do so.
 * </p>
 */
public class iTextureGarbageCollector {

    /** The single shared instance of this class. */
    private static iTextureGarbageCollector sharedInstance   = null;
    /** Holds the OpenGL texture name of any textures that should be garbage collected. */
    private List<Integer>                   textureNamesToDelete = new ArrayList<Integer>();
    
    /** @private */
    private iTextureGarbageCollector() {}
    
    /** Returns the single shared instance of this class. */
    public static synchronized iTextureGarbageCollector getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new iTextureGarbageCollector();
        }
        return sharedInstance;
    }

    /** Registers this texture for cleanup. */
    public void registerTextureNameForDeletion(int aTextureName) {
        // Finalizer threads add names while the GL thread removes or deletes them, so every access
        // to the list locks on it.
        synchronized (textureNamesToDelete) {
            textureNamesToDelete.add(new Integer(aTextureName));
        }
    }

    /**
     * Called to indicate that some textures were cleared elsewhere, so their names in the "to be deleted" list should be completely cleared.
     */
    public void texturesWereClearedElsewhere() {
        synchronized (textureNamesToDelete) {
            // Drops the pending names without calling glDeleteTextures.
            textureNamesToDelete.clear();
        }
    }

    /** Removes aTextureName from the garbage collector's list of textures to be deleted. */
    public void textureNameWasClearedElsewhere(int aTextureName) {
        synchronized (textureNamesToDelete) {
            // Passing an Integer selects List.remove(Object); an int would remove by index. Only
            // the first matching entry is removed if a name was registered twice.
            textureNamesToDelete.remove(new Integer(aTextureName));
        }
    }

    /** Forces the garbage collector to delete any textures registered with it for deletion. */
    public void cleanUpTextures(GL10 gl) {
        // Must run on the thread that owns the current GL context. Holding the lock keeps
        // finalizers from adding names between the loop and clear().
        synchronized (textureNamesToDelete) {
            // Iterate over our list and delete the textures that have to be deleted.
            for (Integer name : textureNamesToDelete) {
                IntBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
                buffer.put(0, name.intValue());
                gl.glDeleteTextures(1, buffer);
            }

            // Clear the list now.
            textureNamesToDelete.clear();
        }
    }

}
