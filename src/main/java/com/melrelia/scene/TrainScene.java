/*
 * Builds a fixed toy-train layout as a scene node. The constructor first loads six models, each
 * paired with a material file of the same base name, then creates model nodes that reuse those
 * models at hard-coded positions. One train, six coloured poles, three scaled logs, three
 * forward-facing and four back-facing couples, and sixteen wheels are collected in that order and
 * installed as this node's children. loadModels must run before loadChildren, because every node
 * is built from a model field that loadModels sets.
 */
package com.melrelia.scene;

import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.lighting.iMaterialReader;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrainScene extends iSceneNode3D {

    /**
     * Each model is loaded once and shared by every node built from it, so several nodes reference
     * the same instance.
     */
    private iModel wheelModel;
    private iModel poleModel;
    private iModel logModel;
    private iModel forwardFacingCoupleModel;
    private iModel backFacingCoupleModel;
    private iModel trainModel;

    public TrainScene() {
        loadModels();
        loadChildren();
    }

    private void loadModels() {
        Map<String, iMaterial> materials;

        // Each block follows the same three steps: load the mesh, read its .mtl file, then apply
        // those materials to the shared model, so every node made from it starts with them.
        wheelModel = new iModel(cGlobal.getApplicationContext(), "train_wheel.obj");
        materials = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "train_wheel.mtl");
        iMaterialReader.setMaterialOnModel(materials, wheelModel);

        poleModel = new iModel(cGlobal.getApplicationContext(), "train_pole.obj");
        materials = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "train_pole.mtl");
        iMaterialReader.setMaterialOnModel(materials, poleModel);

        logModel = new iModel(cGlobal.getApplicationContext(), "train_log.obj");
        materials = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "train_log.mtl");
        iMaterialReader.setMaterialOnModel(materials, logModel);

        forwardFacingCoupleModel = new iModel(cGlobal.getApplicationContext(), "train_forward_facing_couple.obj");
        materials = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "train_forward_facing_couple.mtl");
        iMaterialReader.setMaterialOnModel(materials, forwardFacingCoupleModel);

        backFacingCoupleModel = new iModel(cGlobal.getApplicationContext(), "train_back_facing_couple.obj");
        materials = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "train_back_facing_couple.mtl");
        iMaterialReader.setMaterialOnModel(materials, backFacingCoupleModel);

        trainModel = new iModel(cGlobal.getApplicationContext(), "train.obj");
        materials = iMaterialReader.readMaterialsFromFile(cGlobal.getApplicationContext(), "train.mtl");
        iMaterialReader.setMaterialOnModel(materials, trainModel);
    }

    private void loadChildren() {
        // Nodes are kept in the order they are added, and that order becomes the order of the
        // children array.
        List<iSceneNode3D> childrenList = new ArrayList<iSceneNode3D>();

        // Train
        iModelNode train = new iModelNode(trainModel);
        childrenList.add(train);


        // Poles of Color
        Vector3[] polePositions = {
                new Vector3(0f, 0f, 0f), //white
                new Vector3(0.95f, 0f, 0f), //green
                new Vector3(1.8f, 0f, 0f), //cyan
                new Vector3(0f, 0f, 1.3f), //blue
                new Vector3(0.95f, 0f, 1.3f), //yellow
                new Vector3(1.8f, 0f, 1.3f) //red
        };
        // Parallel to polePositions: entry i colours the pole at polePositions[i]. The loop is
        // bounded only by polePositions, so both arrays must keep the same length.
        Color4[] poleColors = {
                new Color4(1f, 1f, 1f, 1f), //white
                new Color4(0f, 1f, 0f, 1f), //green
                new Color4(0f, 1f, 1f, 1f), //cyan
                new Color4(0f, 0f, 1f, 1f), //blue
                new Color4(1f, 1f, 0f, 1f), //yellow
                new Color4(1f, 0f, 0f, 1f) //red
        };

        for (int i = 0; i < polePositions.length; i++) {
            iModelNode pole = new iModelNode(poleModel);
            pole.position = polePositions[i];
            // Each pole gets its own material because all six poles share poleModel. Only the
            // group named ToyTrain_PaintA receives it, so pole 5 at (1.8, 0, 1.3) gets the red
            // colour (1, 0, 0, 1) there.
            iMaterial poleMat = new iMaterial(null, poleColors[i]);
            poleMat.specularColor = new Color4(0.9f, 0.9f, 0.9f, 0.9f);
            poleMat.usesSpecularOrEmissive = true;
            pole.setMaterialForGroup(poleMat, "ToyTrain_PaintA");
            childrenList.add(pole);
        }

        // Logs
        Vector3[] logPositions = {
                new Vector3(0.91f, 1.48f, 0.2f),
                new Vector3(0.91f, 2f, -0.24f),
                new Vector3(0.91f, 2.124f, 0.314f),
        };
        // Parallel to logPositions and indexed by the same i, so it needs at least as many
        // entries. The second log, for example, sits at (0.91, 2, -0.24) with scale (1, 0.8, 0.8).
        Vector3[] logScales = {
                new Vector3(1f, 1f, 1f),
                new Vector3(1f, 0.8f, 0.8f),
                new Vector3(1f, 0.7f, 0.7f)
        };
        for (int i = 0; i < logPositions.length; i++) {
            iModelNode log = new iModelNode(logModel);
            log.position = logPositions[i];
            log.scale = logScales[i];
            childrenList.add(log);
        }

        // Forward-facing couple models
        Vector3[] forwardPositions = {
                new Vector3(-4.4f, 0.802f, 0f),
                new Vector3(-0.905f, 0.802f, 0f),
                new Vector3(2.564f, 0.802f, 0f),
        };
        for (int i = 0; i < forwardPositions.length; i++) {
            iModelNode forward = new iModelNode(forwardFacingCoupleModel);
            forward.position = forwardPositions[i];
            childrenList.add(forward);
        }

        // Back-facing couple models
        Vector3[] backPositions = {
                new Vector3(-4.58f, 0.79f, 0f),
                new Vector3(-1.147f, 0.79f, 0f),
                new Vector3(2.342f, 0.79f, 0f),
                new Vector3(5.809f, 0.79f, 0f),
        };
        for (int i = 0; i < backPositions.length; i++) {
            iModelNode back = new iModelNode(backFacingCoupleModel);
            back.position = backPositions[i];
            childrenList.add(back);
        }

        // Wheels
        Vector3[] wheelPositions = {
                new Vector3(-6.9f, 0.5f, 0.858f),
                new Vector3(-5.4f, 0.5f, 0.858f),
                new Vector3(-3.5f, 0.5f, 0.970f),
                new Vector3(-2f, 0.5f, 0.970f),
                new Vector3(0f, 0.5f, 0.970f),
                new Vector3(1.5f, 0.5f, 0.970f),
                new Vector3(3.5f, 0.5f, 0.970f),
                new Vector3(4.9f, 0.5f, 0.970f),
                new Vector3(-6.9f, 0.5f, -0.858f),
                new Vector3(-5.4f, 0.5f, -0.858f),
                new Vector3(-3.5f, 0.5f, -0.970f),
                new Vector3(-2f, 0.5f, -0.970f),
                new Vector3(0f, 0.5f, -0.970f),
                new Vector3(1.5f, 0.5f, -0.970f),
                new Vector3(3.5f, 0.5f, -0.970f),
                new Vector3(4.9f, 0.5f, -0.970f),
        };

        // The loops hard-code 2 sides of 8 wheels, so wheelPositions needs at least 16 entries,
        // with the positive-z side first. Index j * 8 + i picks them: j = 1, i = 3 gives entry 11,
        // (-2, 0.5, -0.970).
        for (int j = 0; j < 2; j++) {
            // Built from Vector3.j() and an angle of π, but applied only when j is 1. As a result,
            // just the eight wheels at negative z are turned, and they share this one Quaternion
            // instance.
            Quaternion wOrient = new Quaternion(Vector3.j(), (float) Math.PI);
            for (int i = 0; i < 8; i++) {
                iModelNode wheel = new iModelNode(wheelModel);
                wheel.position = wheelPositions[j * 8 + i];
                if (j == 1) {
                    wheel.orientation = wOrient;
                }
                childrenList.add(wheel);
            }
        }

        // Copies the list into an array and replaces the inherited children field, dropping any
        // children set before; the result holds 33 nodes.
        iSceneNode3D[] children = new iSceneNode3D[childrenList.size()];
        childrenList.toArray(children);
        this.children = children;
    }
}
