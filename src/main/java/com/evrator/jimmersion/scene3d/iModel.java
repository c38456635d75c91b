/*
 * Parses Wavefront OBJ text lines into direct buffers ready for OpenGL ES indexed drawing. The
 * constructor makes one pass collecting positions, normals, texture coordinates and faces, filing
 * faces under the name from the last usemtl line; each distinct face-vertex token such as 1/2/3
 * becomes one output vertex with its own index. A second pass copies the referenced data into
 * per-vertex arrays, picks a vertex format and wraps everything in native-order buffers, then each
 * group gets a short index buffer of its faces.
 */
package com.evrator.jimmersion.scene3d;

import android.content.Context;

import com.evrator.jcube.media.FileIO;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iMaterial;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class iModel {

    /**
     * Layout of the built buffers: positions always, plus texture coordinates and normals when the
     * file provides them.
     */
    enum VertexFormat {
        V3N3T2,
        V3T2,
        V3
    }

    public VertexFormat vertexFormat;

    public FloatBuffer verticesBuffer; // 3 floats per vertice
    public FloatBuffer normalsBuffer; // 3 floats per vertice (optional)
    public FloatBuffer uvBuffer; // 2 floats per vertice (optional)

    /**
     * Keyed by usemtl name; faces that come before any usemtl line sit under a null key.
     */
    public HashMap<String, ModelObjGroup> groups = new HashMap<String, ModelObjGroup>();
    public HashMap<String, iMaterial> materials = new HashMap<String, iMaterial>();

    /**
     * Maps a face token string to its output vertex index, kept as a decimal string; its size is
     * also the next free index.
     */
    private HashMap<String, String> uniqueVerticesToIndex = new HashMap<String, String>(); // temporary use to construct indices array

    class ModelObjGroup {
        String name;
        /**
         * Filled and rewound by the constructor; holds numFaces * 3 indices.
         */
        ShortBuffer indicesBuffer; // 3 shorts per face
        int numFaces;
    }

    class ObjFace {
        short v1;
        short v2;
        short v3;
    }

    public iModel(Context context, String filename) {
        this(FileIO.LoadAssetToStringArray(filename, context.getAssets()));
    }

    public iModel(String[] lines) {
        // Rules
        // 1. For every vertice specified, there must be mapping with optional texture & normal
        // 2. Lines containing 2 forward slashes means that texture is omitted, and uv are omitted for that vertex pair

        float[] fileVertices = new float[lines.length * 3];
        float[] fileNormals = new float[lines.length * 3];
        float[] fileUv = new float[lines.length * 3];
        int numNormals = 0;
        int numUV = 0;

        ModelObjGroup currentGroup = new ModelObjGroup();
        int vertexIndex = 0;
        int normalIndex = 0;
        int uvIndex = 0;

        HashMap<String, ArrayList<ObjFace>> groupData = new HashMap<String, ArrayList<ObjFace>>();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("usemtl ")) { // Material definition has changed
                // A repeated usemtl name gets a fresh group object that replaces the stored one,
                // but its faces keep accumulating in the same groupData list, so the last object
                // ends up with all of them.
                currentGroup = new ModelObjGroup();
                currentGroup.name = line.substring(7, line.length());
                ArrayList<ObjFace> data = groupData.get(currentGroup.name);
                if (data == null) { // Add the group if needed
                    ArrayList<ObjFace> faceData = new ArrayList<ObjFace>();
                    groupData.put(currentGroup.name, faceData);
                }
                groups.put(currentGroup.name, currentGroup);
                continue;
            } else if (line.startsWith("v ")) { // Vertex
                // Splitting on runs of spaces makes tokens[0] the keyword; only the next three
                // numbers are read and any extra token is ignored.
                String[] tokens = line.split("[ ]+");
                fileVertices[vertexIndex] = Float.parseFloat(tokens[1]);
                fileVertices[vertexIndex + 1] = Float.parseFloat(tokens[2]);
                fileVertices[vertexIndex + 2] = Float.parseFloat(tokens[3]);
                vertexIndex += 3;
            } else if (line.startsWith("vn ")) { // Vertex normal (optional)
                String[] tokens = line.split("[ ]+");
                fileNormals[normalIndex] = Float.parseFloat(tokens[1]);
                fileNormals[normalIndex + 1] = Float.parseFloat(tokens[2]);
                fileNormals[normalIndex + 2] = Float.parseFloat(tokens[3]);
                normalIndex += 3;
                numNormals++;
            } else if (line.startsWith("vt ")) { // Texture coord (optional)
                String[] tokens = line.split("[ ]+");
                fileUv[uvIndex] = Float.parseFloat(tokens[1]);
                fileUv[uvIndex + 1] = Float.parseFloat(tokens[2]);
                uvIndex += 2;
                numUV++;
            } else if (line.startsWith("f ")) { // Face defined by 3 vertex mappings
                // Only the first three vertex tokens are read, so a face with more corners keeps
                // just its first triangle.
                String[] tokens = line.split("[ ]+");
                ArrayList<ObjFace> faceData = groupData.get(currentGroup.name);
                if (faceData == null) { // Faces before any usemtl go to a group with no name
                    faceData = new ArrayList<ObjFace>();
                    groupData.put(currentGroup.name, faceData);
                    groups.put(currentGroup.name, currentGroup);
                }
                ObjFace face = new ObjFace();
                // Identical tokens share an index: f 1/1/1 2/2/1 3/3/1 yields 0, 1, 2, and a later
                // f 1/1/1 3/3/1 4/4/1 yields 0, 2, 3.
                face.v1 = indexForUniqueVertex(tokens[1]);
                face.v2 = indexForUniqueVertex(tokens[2]);
                face.v3 = indexForUniqueVertex(tokens[3]);
                faceData.add(face);
            }
        }

        // Output arrays have one slot per distinct token; normals and texture coordinates are
        // built only when the file had any.
        float[] vertices = new float[uniqueVerticesToIndex.size() * 3];
        float[] normals = numNormals > 0 ? new float[uniqueVerticesToIndex.size() * 3] : null;
        float[] uvs = numUV > 0 ? new float[uniqueVerticesToIndex.size() * 2] : null;

        Iterator<Map.Entry<String, String>> it = uniqueVerticesToIndex.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            // A token 5/2/7 names position 5, texture coordinate 2 and normal 7; a token like 5//7
            // leaves tokens[1] empty, and that slot is only parsed when the file has vt lines.
            String[] tokens = pair.getKey().split("/");
            int index = Integer.parseInt(pair.getValue());
            // Each output vertex lands at its own index, e.g. index 4 fills positions 12..14,
            // coordinates 8..9 and normals 12..14.
            int vi = index * 3;
            int ti = index * 2;
            int ni = index * 3;
            // OBJ numbers from 1, so position 5 starts at (5-1)*3 = 12 in the scratch array.
            int token0 = (Integer.parseInt(tokens[0])-1) * 3; // fix zero-based indexing, and convert to x3 position
            vertices[vi++] = fileVertices[token0];
            vertices[vi++] = fileVertices[token0+1];
            vertices[vi++] = fileVertices[token0+2];
            if (numUV > 0) {
                int token1 = (Integer.parseInt(tokens[1])-1) * 2; // fix zero-based indexing, and convert to x2 position
                uvs[ti++] = fileUv[token1];
                uvs[ti++] = fileUv[token1+1];
            }
            if (numNormals > 0) {
                int token2 = (Integer.parseInt(tokens[2]) - 1) * 3; // fix zero-based indexing, and convert to x3 position
                normals[ni++] = fileNormals[token2];
                normals[ni++] = fileNormals[token2+1];
                normals[ni++] = fileNormals[token2+2];
            }
        }

        // Normals without texture coordinates still yield V3, since the normal check sits inside
        // the texture one.
        vertexFormat = VertexFormat.V3;
        if (numUV > 0) {
            vertexFormat = VertexFormat.V3T2;
            if (numNormals > 0) {
                vertexFormat = VertexFormat.V3N3T2;
            }
        }

        // Direct native-order memory lets GL read the floats in place; each buffer is rewound
        // after the put so reads start at the first value.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4); // 4 = float
        byteBuffer.order(ByteOrder.nativeOrder());
        verticesBuffer = byteBuffer.asFloatBuffer();
        verticesBuffer.put(vertices);
        ((Buffer) verticesBuffer).position(0);
        if (numNormals > 0) {
            byteBuffer = ByteBuffer.allocateDirect(normals.length * 4); // 4 = float
            byteBuffer.order(ByteOrder.nativeOrder());
            normalsBuffer = byteBuffer.asFloatBuffer();
            normalsBuffer.put(normals);
            ((Buffer) normalsBuffer).position(0);
        }
        if (numUV > 0) {
            byteBuffer = ByteBuffer.allocateDirect(uvs.length * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            uvBuffer = byteBuffer.asFloatBuffer();
            uvBuffer.put(uvs);
            ((Buffer) uvBuffer).position(0);
        }

        Set set = groups.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            ModelObjGroup group = groups.get(key);
            ArrayList<ObjFace> faceData = groupData.get(key);
            // Every group key has a face list, because usemtl lines and unnamed faces both add
            // one.
            group.numFaces = faceData.size();

            // E.g. 2 faces take 2 * 3 * 2 = 12 bytes.
            int numBytes = group.numFaces * 3 * 2; // numFaces * 3 indices * 2 bytes per short
            ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(numBytes);
            indexByteBuffer.order(ByteOrder.nativeOrder());
            group.indicesBuffer = indexByteBuffer.asShortBuffer();

            Iterator<ObjFace> itface = faceData.iterator();
            while (itface.hasNext()) {
                ObjFace face = itface.next();
                group.indicesBuffer.put(face.v1);
                group.indicesBuffer.put(face.v2);
                group.indicesBuffer.put(face.v3);
            }
            ((Buffer) group.indicesBuffer).position(0);
        }
    }

    /**
     * Returns the stored index for a token or assigns the next one, so indices run 0, 1, 2 in
     * first-seen order; Short.parseShort throws NumberFormatException once an index passes 32767.
     */
    private short indexForUniqueVertex(String vertexKey) {
        String index = uniqueVerticesToIndex.get(vertexKey);
        if (index == null) {
            index = String.valueOf(uniqueVerticesToIndex.size());
            uniqueVerticesToIndex.put(vertexKey, index);
        }
        return Short.parseShort(index);
    }

    /**
     * The entry for the group name is written back either way, and a material around the texture
     * is created when the group had none.
     */
    public void setTextureForGroup(iTexture texture, String groupName) {
        // Reuse the material if one already exists
        iMaterial material = materials.get(groupName);
        if (material == null) {  // Create if material does not exist for group
            material = new iMaterial(texture);
        }
        materials.put(groupName, material);
    }

    public void setMaterialForGroup(iMaterial material, String groupName) {
        materials.put(groupName, material);
    }
}
