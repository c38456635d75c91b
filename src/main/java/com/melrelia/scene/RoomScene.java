/*
 * Assembles the room from a large tiled floor plus the gallery, profile and challenge sub-scenes,
 * each placed at its own offset and exposed through getters. The floor can be taken out with
 * unloadFloor and rebuilt with reloadFloor, and teardown skips it when absent.
 */
package com.melrelia.scene;

import android.content.Context;

import com.melrelia.R;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.math.cMath;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.iTextureProperties;
import com.evrator.jimmersion.scene.iSceneNode;
import com.evrator.jimmersion.scene3d.iBillboard;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.util.ArrayList;
import java.util.Arrays;

public class RoomScene extends SesameSceneNode3D {

	private iBillboard floor;
	private GalleryScene gallery;
	public ChallengeScene challenge;
	private ProfileScene profile;
	
	public RoomScene(Context context) {
		this.loadChildren(context);
	}
	
	public iBillboard getFloor() {
		return floor;
	}

	public GalleryScene getGallery() {
		return gallery;
	}

	public ProfileScene getProfile() {
		return profile;
	}
	
	public ChallengeScene getChallenge() {
		return challenge;
	}

	private void loadChildren(Context context) {
		this.loadFloor(context);
		this.loadGallery(context);
		this.loadProfile(context);
		this.loadChallenge(context);
		
		this.children = new iSceneNode3D[]{floor, challenge, profile, gallery};
	}

	private void loadChallenge(Context context) {
		this.challenge = new ChallengeScene(context);
		challenge.position = new Vector3(0, 0.04f, 6.55f);
		// Turned half a turn about j, unlike the unrotated profile and gallery.
		challenge.orientation = new Quaternion(Vector3.j(), cMath.PI);
	}

	private void loadGallery(Context context) {
		this.gallery = new GalleryScene(context);
		gallery.position = new Vector3(0, 0, -2);
	}

	private void loadProfile(Context context) {
		this.profile = new ProfileScene(context);
		profile.position = new Vector3(0, 0.04f, 0);
	}

	/**
	 * Removes the floor node from a copy of the children and nulls the field. A second call finds
	 * nothing to remove and changes nothing.
	 */
	public void unloadFloor() {
		ArrayList<iSceneNode> kids = new ArrayList<iSceneNode>(Arrays.asList(this.children));
		kids.remove(this.floor);
		this.floor = null;
		this.children = kids.toArray(new iSceneNode3D[kids.size()]);
	}

	private void loadFloor(Context context) {
		float floorWidth = 54f;
		float floorHeight = 54f;	
		iTextureProperties tProps = new iTextureProperties();
		tProps.repeats = 40;
		iTexture texture = new iTexture(context, R.drawable.parquet_texture512, tProps);
		// Builds a 54 × 54 billboard with its texture repeated 40 times, turned a quarter turn
		// about i and placed at z = 54/2 − 2 = 25.
		this.floor = new iBillboard(texture, floorWidth, floorHeight);
		floor.orientation = new Quaternion(Vector3.i(), cMath.HALF_PI);
		floor.position = new Vector3(0, 0, floorHeight/2.0f - 2.0f);
	}

	public void reloadFloor(Context context) {
		this.loadFloor(context);
		// Rebuilds the children from the four fields alone, in a different order from
		// loadChildren, so any other child added since is dropped.
		this.children = new iSceneNode3D[]{floor, gallery, profile, challenge};
	}
	
	@Override
	public void sceneWillBeDestroyed() {
		super.sceneWillBeDestroyed();
		// the floor may already have been removed by unloadFloor()
		if (this.floor != null) {
			this.floor.sceneWillBeDestroyed();
		}
	}

}
