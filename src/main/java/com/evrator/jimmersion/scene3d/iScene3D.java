/*
 * Extends the base scene with a perspective camera, up to eight fixed-function lights, fog and
 * color-picking touch handling. Each visit applies the camera transform, then the lights, then
 * fog, while the picking visit applies only the camera. Touch events go to the base scene and the
 * camera first; the scene then maps each touch's picking color to a node through the shared
 * picking color manager, remembers the node hit on touch down and on touch up fires that node's
 * up-inside, up-outside and tap blocks.
 */
package com.evrator.jimmersion.scene3d;

import android.content.Context;
import android.opengl.GLU;
import android.util.AttributeSet;

import com.evrator.jimmersion.camera.iCamera;
import com.evrator.jimmersion.lighting.iLight;
import com.evrator.jimmersion.scene.iPickingColorManager;
import com.evrator.jimmersion.scene.iScene;
import com.evrator.jimmersion.scene.iSceneTouch;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class iScene3D extends iScene {

    enum ScenePickingMethod {
        COLOR_PICKING
    }

    // Camera
    public iCamera camera;

    // Lighting
    public boolean lightingEnabled;
    /**
     * A light's position in this list picks its GL light slot, and lights past the eighth are
     * ignored.
     */
    private List<iLight> lights = new ArrayList<iLight>();

    // Fog
    public boolean fogEnabled;

    // Picking
    public ScenePickingMethod pickingMethod = ScenePickingMethod.COLOR_PICKING;

    // View Clipping
    public float farClippingDistance = 5000f;
    public float nearClippingDistance = 0.1f;

    // Picking
    protected iSceneNode3D currentlyTouchedNode = null;

    public iScene3D(Context context) {
        super(context);
    }

    public iScene3D(Context context, AttributeSet set) {
        super(context, set);
    }

    public List<iLight> getLights() { return lights; }

    /**
     * Adding a light already in the list does nothing, so one light never takes two slots.
     */
    public void addLight(iLight light) {
        if (!lights.contains(light)) {
            lights.add(light);
        }
    }

    public void removeLight(iLight light) {
        lights.remove(light);
    }

    /* Overriding */

    @Override
    protected void setProjection(GL10 gl) {
        // Aspect is the backing surface width over height, e.g. 1080 by 1920 gives 0.5625.
        GLU.gluPerspective(gl, camera.fieldOfView, (float)backingWidth/(float)backingHeight, nearClippingDistance, farClippingDistance);
    }

    protected void setCamera(GL10 gl) {
        camera.applyTransform(gl);
    }

    @Override
    protected void tick(float delta) {
        camera.tick(delta);
    }

    @Override
    public void visit(GL10 gl) {
        // Camera first: GL transforms a light's GL_POSITION by the modelview matrix current at the
        // call, so lights set after the camera stay fixed in the world.
        setCamera(gl);
        setLighting(gl);
        setFog(gl);
    }

    @Override
    protected void visitForPicking(GL10 gl) {
        setCamera(gl);
    }

    /* Touch */

    @Override
    public void touchBegan(iSceneTouch touch) {
        super.touchBegan(touch);
        camera.touchBegan(touch);
        if (pickingMethod == ScenePickingMethod.COLOR_PICKING) {
            // Maps the color under the touch to a node; null when nothing pickable lies there.
            iSceneNode3D node = (iSceneNode3D)iPickingColorManager.sharedInstance().nodeForColor(touch.pickingColor);
            if (node != null && node.onTouchDownBlock != null) {
                node.onTouchDownBlock.invoke();
            }
            // Stored even when null, so touchEnded can tell whether the finger lifts over the same
            // node.
            this.currentlyTouchedNode = node;
        }
    }

    @Override
    public void touchEnded(iSceneTouch touch) {
        super.touchEnded(touch);
        camera.touchEnded(touch);
        if (pickingMethod == ScenePickingMethod.COLOR_PICKING) {
            // E.g. down on A and up on B fires A's up-outside block and, for a single tap, B's tap
            // block; lifting over empty space fires none of these.
            iSceneNode3D node = (iSceneNode3D)iPickingColorManager.sharedInstance().nodeForColor(touch.pickingColor);
            if (node != null) {
                if (node == currentlyTouchedNode && node.onTouchUpInsideBlock != null) {
                    node.onTouchUpInsideBlock.invoke();
                }
                if (node != currentlyTouchedNode && this.currentlyTouchedNode != null && currentlyTouchedNode.onTouchUpOutsideBlock != null) {
                    currentlyTouchedNode.onTouchUpOutsideBlock.invoke();
                }
                if (touch.tapCount == 1 && node.onTapBlock != null) {
                    node.onTapBlock.invoke();
                }
            }
            // Cleared on every end so the next touch starts fresh.
            currentlyTouchedNode = null;
        }
    }

    @Override
    public void touchMoved(iSceneTouch touch) {
        super.touchMoved(touch);
        camera.touchMoved(touch);
    }

    /* Lighting */

    public void setLighting(GL10 gl) {

        // Light Handles
        final int[] lightConstants = {
                GL10.GL_LIGHT0,
                GL10.GL_LIGHT1,
                GL10.GL_LIGHT2,
                GL10.GL_LIGHT3,
                GL10.GL_LIGHT4,
                GL10.GL_LIGHT5,
                GL10.GL_LIGHT6,
                GL10.GL_LIGHT7
        };

        // Enable Lighting
        if (lightingEnabled) {

            // Smooth shading
            gl.glShadeModel(GL10.GL_SMOOTH);

            // Global lighting
            gl.glEnable(GL10.GL_LIGHTING);
        } else {
            gl.glDisable(GL10.GL_LIGHTING);
        }

        // i is both the list position and the GL slot, so a disabled light still occupies its slot
        // and switches it off.
        int i = 0;
        for (iLight light : lights) {
            if (i > (lightConstants.length-1)) {
                break;
            }
            if (light.enabled) {
                int lightConstant = lightConstants[i];
                // OpenGL treats a w of 0 as a direction toward the light and any other w as a
                // position.
                iLight.LightVector lv = light.getLightVector();

                // Material properties
                float[] ambient = new float[]{light.ambient.red, light.ambient.green, light.ambient.blue, light.ambient.alpha};
                float[] diffuse = new float[]{light.diffuse.red, light.diffuse.green, light.diffuse.blue, light.diffuse.alpha};
                float[] specular = new float[]{light.specular.red, light.specular.green, light.specular.blue, light.specular.alpha};
                float[] lightVector = new float[]{lv.x, lv.y, lv.z, lv.w};

                // Convert to fb
                FloatBuffer ambientFb = FloatBuffer.wrap(ambient);
                ((Buffer) ambientFb).position(0);
                FloatBuffer diffuseFb = FloatBuffer.wrap(diffuse);
                ((Buffer) diffuseFb).position(0);
                FloatBuffer specularFb = FloatBuffer.wrap(specular);
                ((Buffer) specularFb).position(0);
                FloatBuffer lightVectorFb = FloatBuffer.wrap(lightVector);
                ((Buffer) lightVectorFb).position(0);

                // Draw the light
                gl.glEnable(lightConstant);

                // Set the lighting materials
                gl.glLightfv(lightConstant, GL10.GL_AMBIENT, ambientFb);
                gl.glLightfv(lightConstant, GL10.GL_DIFFUSE, diffuseFb);
                gl.glLightfv(lightConstant, GL10.GL_SPECULAR, specularFb);
                gl.glLightfv(lightConstant, GL10.GL_POSITION, lightVectorFb);
            } else {
                gl.glDisable(lightConstants[i]);
            }
            i++;
        }
        // Slots past the last light are switched off, so a removed light stops lighting the scene.
        for (; i < lightConstants.length; i++) {
            gl.glDisable(lightConstants[i]);
        }
    }

    // Fog
    public void setFog(GL10 gl) {
        FloatBuffer fogColorFb = FloatBuffer.wrap(new float[] {0.5f, 0.5f, 0.5f, 1.0f}); // light gray
        ((Buffer) fogColorFb).position(0);
        if (fogEnabled) {
            // With GL_EXP the fog factor is exp(-density * distance), e.g. 0.35 at distance 2
            // gives exp(-0.7), about 0.50 of the fragment's own color; GL_FOG_START and GL_FOG_END
            // only affect GL_LINEAR mode.
            gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_EXP);                 // fog mode
            gl.glFogfv(GL10.GL_FOG_COLOR, fogColorFb);                // fog color
            gl.glFogf(GL10.GL_FOG_DENSITY, 0.35f);                    // fog density
            gl.glHint(GL10.GL_FOG_HINT, GL10.GL_DONT_CARE);            // GL10.GL_DONT_CARE, GL10.GL_NICEST, or GL10.GL_FASTEST
            gl.glFogf(GL10.GL_FOG_START, 2.0f);                        // should be "between the near and far clipping distances"
            gl.glFogf(GL10.GL_FOG_END, 10.0f);                        // should be "between the near and far clipping distances"
            gl.glEnable(GL10.GL_FOG);
        } else {
            gl.glDisable(GL10.GL_FOG);
        }
    }
}
