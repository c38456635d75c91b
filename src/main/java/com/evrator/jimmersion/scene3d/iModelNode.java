/*
 * Draws a shared parsed model as a scene node with per-node material overrides. Drawing binds the
 * model's vertex, normal and texture-coordinate buffers as its vertex format allows, then draws
 * each group's indexed triangles after applying the group's material, found first in this node's
 * map, then in the model's, else the default material. A picking pass draws the same triangles in
 * the node's flat picking color, and scene teardown asks the node's textures to be recreated on
 * the next frame.
 */
package com.evrator.jimmersion.scene3d;

import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iMaterial;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class iModelNode extends iSceneNode3D {
    public iModel model;

    public iMaterial defaultMaterial;
    /**
     * Per-node overrides keyed by group name; consulted before the model's own materials, so one
     * model can be drawn by several nodes with different looks.
     */
    protected HashMap<String, iMaterial> materials = new HashMap<String, iMaterial>();

    public iModelNode(iModel model) {
        this.defaultMaterial = new iMaterial(null);
        this.model = model;
    }

    public void setTextureForGroup(iTexture texture, String groupName) {
        iMaterial material = materials.get(groupName);
        if (material == null) {
            material = new iMaterial(texture);
        }
        materials.put(groupName, material);
    }

    public void setMaterialForGroup(iMaterial material, String groupName) {
        materials.put(groupName, material);
    }

    @Override
    public void drawForPicking(GL10 gl) {
        if (getUsesColorPicking()) {

            // Vertices
            ((Buffer) model.verticesBuffer).position(0);
            // Stride 3 * 4 = 12 bytes is one tightly packed position.
            gl.glVertexPointer(3, GL10.GL_FLOAT, 3 * 4, model.verticesBuffer);

            // Light the picking color
            FloatBuffer emissiveColorArrayFb = FloatBuffer.wrap(new float[] {0f,0f,0f,1f});
            // Black emission plus GL_COLOR_MATERIAL makes the current color drive the material, so
            // the picking color comes from glColor4f, whose 0..255 channels are scaled to 0..1
            // here, e.g. 128 becomes about 0.502.
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, emissiveColorArrayFb);
            gl.glColor4f(pickingColor.r / 255f, pickingColor.g / 255f, pickingColor.b / 255f, 1f);
            gl.glEnable(GL10.GL_COLOR_MATERIAL);

            // Draw all groups
            Set set = model.groups.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                iModel.ModelObjGroup g = model.groups.get(key);
                gl.glDrawElements(GL10.GL_TRIANGLES, g.numFaces * 3, GL10.GL_UNSIGNED_SHORT, g.indicesBuffer);
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Vertices
        ((Buffer) model.verticesBuffer).position(0);
        // GL_NORMALIZE rescales normals to unit length after the modelview transform, keeping
        // lighting right under scaling.
        gl.glEnable(GL10.GL_NORMALIZE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 3 * 4, model.verticesBuffer);  // 4 = float

        // Normals
        if (model.vertexFormat == iModel.VertexFormat.V3N3T2) {
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            ((Buffer) model.normalsBuffer).position(0);
            gl.glNormalPointer(GL10.GL_FLOAT, 3 * 4, model.normalsBuffer);
        }

        // Textures
        if (model.vertexFormat == iModel.VertexFormat.V3N3T2 || model.vertexFormat == iModel.VertexFormat.V3T2) {
            // Textured formats turn off color material so the applied material, not the last
            // glColor, sets surface colors.
            gl.glDisable(GL10.GL_COLOR_MATERIAL);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            ((Buffer) model.uvBuffer).position(0);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 2 * 4, model.uvBuffer);
        }

        // Draw all groups
        Set set = model.groups.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Lookup order: this node's override, then the model's material, then defaultMaterial,
            // which has no texture.
            iMaterial material = materials.get(key);
            if (material == null) {
                material = model.materials.get(key);
            }
            if (material == null) {
                material = defaultMaterial;
            }
            iModel.ModelObjGroup g = model.groups.get(key);
            material.apply(gl);
            gl.glDrawElements(GL10.GL_TRIANGLES, g.numFaces * 3, GL10.GL_UNSIGNED_SHORT, g.indicesBuffer);
        }

        // Disables the client arrays that were enabled above for this format.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        if (model.vertexFormat == iModel.VertexFormat.V3T2) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        } else if (model.vertexFormat == iModel.VertexFormat.V3N3T2) {
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    @Override
    public void sceneWillBeDestroyed() {
        super.sceneWillBeDestroyed();
        Set set = this.materials.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            iMaterial aMaterial = this.materials.get(key);
            if (aMaterial != null) {
                iTexture aTexture = aMaterial.texture;
                if (aTexture != null) {
                    aTexture.recreateTextureNextFrame();
                }
            }
        }
        if (this.defaultMaterial != null && this.defaultMaterial.texture != null) {
            this.defaultMaterial.texture.recreateTextureNextFrame();
        }
    }

    public void update(float delta) {}
}
