/*
 * Draws a textured rectangle of a given size as a scene node, by default sized to its texture's
 * image in pixels. Each draw builds the quad's corners and the texture's coordinates into
 * native-order direct buffers, loads the texture into video memory when needed, applies the
 * material and draws the four corners as a triangle fan. When the scene is torn down it asks the
 * texture to be recreated on the next frame.
 */
package com.evrator.jimmersion.scene3d;

import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iMaterial;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class iBillboard extends iSceneNode3D {
    public iMaterial material;

    public boolean doubleSided;
    protected float width;
    protected float height;

    public iBillboard(iTexture texture) {
        this(texture, texture.getImageWidth(), texture.getImageHeight());
    }

    public iBillboard(iTexture texture, float width, float height) {
        this.material = new iMaterial(texture);
        this.width = width;
        this.height = height;
        this.alpha = 1f;
        // Anchor sits at the quad's center, e.g. a 64 by 32 billboard gets (32, 16, 0).
        this.anchor = new Vector3(width / 2f, height / 2f, 0f);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public void tick(float delta) {
        super.tick(delta);
    }

    @Override
    public void draw(GL10 gl) {
        // Corners run counter-clockwise from the origin, so the fan below forms triangles 0-1-2
        // and 0-2-3; the array is rebuilt on each draw, so width and height changes show at once.
        float[] vertices = new float[] {
                0f, 0f, 0f,    // 0
                width, 0f, 0f, // 1
                width, height, 0f, // 2
                0f, height, 0f // 3
        };

        ByteBuffer vFb = ByteBuffer.allocateDirect(vertices.length * (Float.SIZE / 8));
        vFb.order(ByteOrder.nativeOrder());
        FloatBuffer vfFb = vFb.asFloatBuffer();
        vfFb.put(vertices);
        ((Buffer) vfFb).position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vfFb);

        if (material.texture != null) {
            material.texture.ensureTextureIsLoadedIntoVideoMemory(gl);
            // GL reads two floats per corner here, so the coordinates must hold at least eight
            // values.
            float[] tCoords = material.texture.getCoords();
            ByteBuffer cFb = ByteBuffer.allocateDirect(tCoords.length * (Float.SIZE / 8));
            cFb.order(ByteOrder.nativeOrder());
            FloatBuffer cfFb = cFb.asFloatBuffer();
            cfFb.put(tCoords);
            ((Buffer) cfFb).position(0);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, cfFb);
        }

        material.apply(gl);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }

    @Override
    public void drawForPicking(GL10 gl) {
        // TODO: Make color-picking aware (see iModelNode for template)
    }

    @Override
    public void sceneWillBeDestroyed() {
        super.sceneWillBeDestroyed();
        if (this.material.texture != null) {
            this.material.texture.recreateTextureNextFrame();
        }
    }
}
