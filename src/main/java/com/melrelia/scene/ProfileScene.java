/*
 * Builds a small scene of five crayons, one sticker and a truck sub-scene, added to the children
 * in that order. Crayon materials are built once and cached in fields. The crayon nodes, their
 * random spins and the other props are created anew on each load. Assets come through the
 * application context from cGlobal.
 */
package com.melrelia.scene;

import android.content.Context;

import com.melrelia.R;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.math.cMath;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.util.ArrayList;
import java.util.List;

public class ProfileScene extends SesameSceneNode3D {
	
	private iModel crayonModel;
	private List<iMaterial> crayonPaperMaterials;
	private List<iMaterial> crayonWaxMaterials;
	
	public ProfileScene(Context context) {
		loadChildren();
	}

	private void loadChildren() {		
		List<iSceneNode3D> childrenList = new ArrayList<iSceneNode3D>();
		this.loadCrayonsIntoList(childrenList);
		this.loadStickersIntoList(childrenList);
		this.loadTruckIntoList(childrenList);
		
		iSceneNode3D[] children = new iSceneNode3D[childrenList.size()];
		childrenList.toArray(children);
		this.children = children;
	}

	private void loadCrayonsIntoList(List<iSceneNode3D> childrenList) {
		int i;
		// Paper textures and wax colors are paired by index through i, so the two arrays must keep
		// the same length and order.
		if(this.crayonPaperMaterials == null) {		
			this.crayonModel = new iModel(cGlobal.getApplicationContext(), "genericCrayon.obj");
			
			int[] crayonTexs = new int[]{
				R.drawable.crayon_blue,
				R.drawable.crayon_green,
				R.drawable.crayon_orange,
				R.drawable.crayon_purple,
				R.drawable.crayon_red };
			Color4[] colors = new Color4[]{
				new Color4(0.00f, 0.71f, 0.90f, 1.0f),
				new Color4(0.00f, 0.74f, 0.20f, 1.0f),
				new Color4(1.00f, 0.55f, 0.00f, 1.0f),
				new Color4(0.64f, 0.44f, 0.74f, 1.0f),
				new Color4(1.00f, 0.00f, 0.22f, 1.0f) };
			
			this.crayonPaperMaterials = new ArrayList<iMaterial>();
			this.crayonWaxMaterials = new ArrayList<iMaterial>();
			
			i=0;
			for(int tex : crayonTexs) {
				iTexture texture = new iTexture(cGlobal.getApplicationContext(), tex);
				iMaterial material = new iMaterial(texture);
				iMaterial waxMaterial = new iMaterial(null, colors[i++]);
				this.crayonPaperMaterials.add(material);
				this.crayonWaxMaterials.add(waxMaterial);
			}
		}
		float crayonScale = 0.08f;
		float androidXOffset = -0.1f;
		// androidXOffset shifts every crayon by -0.1 in x, e.g. the first lands at x = 0.12.
		Vector3[] crayonPositions = new Vector3[]{
			new Vector3(0.22f + androidXOffset, 0.01f, -0.525f),
			new Vector3(0.16f + androidXOffset, 0.005f, -0.52f),
			new Vector3(-0.07f + androidXOffset, 0.005f, -0.52f),
			new Vector3(-0.7f + androidXOffset, 0.005f, 0.05f),
			new Vector3(-0.76f + androidXOffset, 0.005f, 0.13f) };
		Quaternion upAndRight = new Quaternion(Vector3.j(), -0.2f).productWith(new Quaternion(Vector3.i(), -0.2f));
		// Each crayon combines a fresh random angle from 0 to 2π about k with a fixed tilt, so the
		// crayons' spins differ between loads.
		Quaternion[] orientations = new Quaternion[]{
			new Quaternion(Vector3.k(), cMath.randFloatInRange(0, cMath.TWO_PI)).productWith(upAndRight),
			new Quaternion(Vector3.k(), cMath.randFloatInRange(0, cMath.TWO_PI)).productWith(new Quaternion(Vector3.j(), -2.8f)),
			new Quaternion(Vector3.k(), cMath.randFloatInRange(0, cMath.TWO_PI)).productWith(new Quaternion(Vector3.j(), 1.4f)),
			new Quaternion(Vector3.k(), cMath.randFloatInRange(0, cMath.TWO_PI)).productWith(new Quaternion(Vector3.j(), -0.1f)),
			new Quaternion(Vector3.k(), cMath.randFloatInRange(0, cMath.TWO_PI)).productWith(new Quaternion(Vector3.j(), -0.4f)),
		};
		// Positions, orientations and both material lists are indexed by i, so each must hold at
		// least as many entries as crayonPositions (five here).
		for(i=0; i<crayonPositions.length; i++) {
			iModelNode crayon = new iModelNode(this.crayonModel);
			crayon.scale = new Vector3(crayonScale, crayonScale, crayonScale);
			crayon.setMaterialForGroup(this.crayonPaperMaterials.get(i), "Paper_Texture_Violet.bmp");
			crayon.setMaterialForGroup(this.crayonWaxMaterials.get(i), "Wax_Colour");
			crayon.position = crayonPositions[i];
			crayon.orientation = orientations[i];
			
			childrenList.add(crayon);
		}
	}
	
	private void loadStickersIntoList(List<iSceneNode3D> childrenList) {
		iModel stickerModel = new iModel(cGlobal.getApplicationContext(), "sticker.obj");
		iModelNode sticker = new iModelNode(stickerModel);
		iMaterial stickerMat = new iMaterial(new iTexture(cGlobal.getApplicationContext(), R.drawable.sticker_02));
		sticker.setMaterialForGroup(stickerMat, "None_sticker-02.png");
		float stickerScale = 0.05f;
		sticker.scale = new Vector3(stickerScale, stickerScale, stickerScale);
		// Turned 1.33 rad about j and set 0.001 above y = 0.
		sticker.orientation = new Quaternion(Vector3.j(), 1.33f);
		sticker.position = new Vector3(0.5f, 0.001f, -0.4f);
		
		childrenList.add(sticker);
	}
	
	private void loadTruckIntoList(List<iSceneNode3D> childrenList) {
		TruckScene truck = new TruckScene();
		float truckScale = 0.09f;
		truck.scale = new Vector3(truckScale, truckScale, truckScale);
		// HALF_PI × 5/6 = 5π/12 ≈ 1.31 rad, a 75° turn about j. At z = 5 the truck sits far along
		// +z from the crayons near z = -0.5.
		truck.orientation = new Quaternion(Vector3.j(), cMath.HALF_PI * 5.0f/6.0f);
		truck.position = new Vector3(-0.8f, 0.0f, 5.0f);
		
		childrenList.add(truck);
	}
}
