/*
 * Tests iScene3D, iModel and iTexture against a GL10 built as a dynamic proxy, which logs each
 * call by name and first argument into calls and then hands it to PlainGL10. A Robolectric shadow
 * replaces GLUtils.texImage2D so that a texture upload only records the bitmap's size.
 * NoSamplesEGL is a device that offers no multisampled config. The tests assert on which glEnable
 * and glDisable calls appear, the groups of a parsed model, the chosen config, texture coordinates
 * and the asset manager's reference count.
 */
package com.evrator.jimmersion.scene3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iDirectionalLight;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.PlainGL10;

/** The scene engine's GL state, models, textures and config choice, on a GL10 that records its calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneEngineTest.ShadowGLUtils.class)
public class SceneEngineTest {

    /** The upload the GPU would get: only the bitmap's size is kept. */
    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        /**
         * Static, so these hold the size of the latest upload across tests; each test that reads
         * them uploads first.
         */
        static int width, height;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Only the bitmap's size is kept; no pixel data goes anywhere.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    /**
     * A device that offers no multisampled config. A class, not a Proxy: initialising EGL10 needs
     * the device's native EGL.
     */
    static class NoSamplesEGL implements EGL10 {
        /**
         * The single config on offer, compared by identity in the test.
         */
        final EGLConfig plain = new EGLConfig() {};
        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] configs, int size, int[] num) {
            boolean samples = false;
            // The spec is key and value pairs ended by EGL_NONE; any EGL_SAMPLES key with a value
            // above 0 counts as a request for multisampling.
            for (int i = 0; spec[i] != EGL_NONE; i += 2) {
                samples |= spec[i] == EGL_SAMPLES && spec[i + 1] > 0;
            }
            // A request for samples finds nothing, so num is 0 and configs[0] is null; otherwise
            // one config is found. For example, {EGL_SAMPLES, 4, EGL_NONE} gives 0.
            num[0] = samples ? 0 : 1;
            configs[0] = samples ? null : plain;
            return true;
        }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        /**
         * Reports success, while the remaining methods return false or null.
         */
        public int eglGetError() { return EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each call as its name and first argument, e.g. "glDisable 2896". */
    private final List<String> calls = new ArrayList<String>();
    private final PlainGL10 gpu = new PlainGL10();
    /**
     * Each call is logged, then passed with the same proxy and arguments to PlainGL10, whose
     * result goes back to the caller.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                // Methods without arguments get null args and log only their name; others log only
                // args[0], such as the capability given to glEnable.
                calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                return gpu.invoke(proxy, method, args);
            });

    @Test
    public void lightingAndFogTurnedOffAreDisabled() {
        iScene3D scene = new iScene3D(context);
        scene.lightingEnabled = true;
        scene.fogEnabled = true;
        scene.setLighting(gl);
        scene.setFog(gl);
        // contains ignores order, so these checks hold however the scene orders its calls.
        assertTrue(calls.contains("glEnable " + GL10.GL_LIGHTING));
        assertTrue(calls.contains("glEnable " + GL10.GL_FOG));

        scene.lightingEnabled = false;
        scene.fogEnabled = false;
        // Cleared so that only the second pass's calls are checked.
        calls.clear();
        scene.setLighting(gl);
        scene.setFog(gl);
        assertTrue(calls.contains("glDisable " + GL10.GL_LIGHTING));
        assertTrue(calls.contains("glDisable " + GL10.GL_FOG));
    }

    @Test
    public void lightDisabledOrRemovedIsSwitchedOff() {
        iScene3D scene = new iScene3D(context);
        scene.lightingEnabled = true;
        iDirectionalLight light = new iDirectionalLight(new Vector3(-1, 1, -1));
        scene.addLight(light);
        scene.setLighting(gl);
        // The first light added is expected on GL_LIGHT0.
        assertTrue(calls.contains("glEnable " + GL10.GL_LIGHT0));

        light.enabled = false;
        calls.clear();
        scene.setLighting(gl);
        assertTrue(calls.contains("glDisable " + GL10.GL_LIGHT0));

        light.enabled = true;
        // The light is switched on again before removal, so the disable that follows comes from
        // the removal and not from the flag.
        scene.setLighting(gl);
        scene.removeLight(light);
        calls.clear();
        scene.setLighting(gl);
        assertTrue(calls.contains("glDisable " + GL10.GL_LIGHT0));
    }

    @Test
    public void facesBeforeAnyUsemtlFormAGroup() {
        // Three vertices and one face, with no usemtl line anywhere.
        iModel model = new iModel(new String[] { "v 0 0 0", "v 1 0 0", "v 0 1 0", "f 1 2 3" });
        assertEquals(1, model.groups.size());
        // That face lands in the only group.
        assertEquals(1, model.groups.values().iterator().next().numFaces);
    }

    @Test
    public void configWithoutSamplesIsChosenWhenNoneHasFour() {
        NoSamplesEGL egl = new NoSamplesEGL();
        // The display is passed as null, which NoSamplesEGL ignores; since only a request without
        // samples gets a config, the plain one must come from such a request.
        assertSame(egl.plain, new iScene3D(context).chooseConfig(egl, null));
    }

    @Test
    public void textureOfA100x50ImageShowsAllOfIt() throws Exception {
        File file = new File(context.getCacheDir(), "image100x50.png");
        FileOutputStream out = new FileOutputStream(file);
        // A blank 100x50 PNG is written to the cache directory so that iTexture can load it by
        // path.
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        iTexture texture = new iTexture(file.getPath());
        texture.ensureTextureIsLoadedIntoVideoMemory(gl);
        // The coords must reach the image's far edges in the texture as uploaded.
        assertEquals(100f, texture.getCoords()[4] * ShadowGLUtils.width, 0.01f);
        assertEquals(50f, texture.getCoords()[5] * ShadowGLUtils.height, 0.01f);
    }

    @Test
    public void assetTextureClosesItsStream() throws Exception {
        AssetManager assets = context.getAssets();
        // The private field is read by reflection, so it must exist under this name in the
        // framework Robolectric loads.
        Field refs = AssetManager.class.getDeclaredField("mNumRefs");
        refs.setAccessible(true);
        int before = refs.getInt(assets);
        new iTexture(context, "challenge_givejar.png").ensureTextureIsLoadedIntoVideoMemory(gl);
        // Equal counts show that loading the texture left no extra reference open on the asset
        // manager.
        assertEquals(before, refs.getInt(assets));
    }
}
