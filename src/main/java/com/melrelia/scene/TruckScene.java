/*
 * Builds a truck as a scene node with one chassis and four tyre nodes, all created in
 * loadChildren, which the constructor calls. The four tyres share one tyre model and one material
 * map read once from its .mtl file. Each tyre node takes its position and orientation from two
 * parallel arrays, and the chassis is added last.
 */
package com.melrelia.scene;

import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.lighting.iMaterialReader;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TruckScene extends iSceneNode3D{
    iModel chasisModel;
    iModel tyreModel;

    public TruckScene(){
        loadChildren();
    }

    /**
     * Each call loads both models again and replaces children with a new set of five nodes.
     */
    public void loadChildren(){
        List<iModelNode> childrenList = new ArrayList<iModelNode>();

        chasisModel = new iModel(cGlobal.getApplicationContext(), "truck_chasis.obj");
        tyreModel = new iModel(cGlobal.getApplicationContext(), "truck_tyre.obj");

        Vector3[] tyrePositions =
                {
                        new Vector3(2.386f, 1.14f, -0.600f),
                        new Vector3(2.386f, 1.14f, 6.123f),
                        new Vector3(-2.386f, 1.14f, -0.600f),
                        new Vector3(-2.386f, 1.14f, 6.123f),
                };

        // Matches tyrePositions by index. The two tyres at x = 2.386 get an angle of π about
        // Vector3.j(), and the two at x = -2.386 get an angle of 0.
        Quaternion[] orientations =
                {
                        new Quaternion(Vector3.j(), (float) Math.PI),
                        new Quaternion(Vector3.j(), (float) Math.PI),
                        new Quaternion(Vector3.j(), 0f),
                        new Quaternion(Vector3.j(), 0f),
                };

        //i is needed to go through the orientation list
        int i = 0;
        Map<String, iMaterial> tyreMats = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "truck_tyre.mtl");
        for(Vector3 pos : tyrePositions)
        {
            iModelNode tyre = new iModelNode(tyreModel);
            tyre.position = pos;
            tyre.orientation = orientations[i++];
            // Materials are applied to each node here rather than to the shared tyre model, using
            // the map read once above.
            iMaterialReader.setMaterialOnModelNode(tyreMats, tyre);
            childrenList.add(tyre);
        }

        Map<String, iMaterial> chasisMats = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "truck_chasis.mtl");
        iModelNode chasis = new iModelNode(chasisModel);
        iMaterialReader.setMaterialOnModelNode(chasisMats, chasis);
        childrenList.add(chasis);
        iSceneNode3D[] children = new iSceneNode3D[childrenList.size()];
        childrenList.toArray(children);
        this.children = children;
    }

}
