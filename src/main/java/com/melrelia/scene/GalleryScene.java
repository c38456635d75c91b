/*
 * Builds a single wall from one model, with separate materials for its skirting-board and wall
 * groups, as the scene's only child.
 */
package com.melrelia.scene;

import android.content.Context;

import com.melrelia.R;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.math.cMath;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.iTexture;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

public class GalleryScene extends SesameSceneNode3D {

	public GalleryScene(Context context) {
		iModel mightyWallObject = new iModel(context, "mighty_wall.obj");
		iModelNode mightyWall = new iModelNode(mightyWallObject);
		
		iMaterial skirtingMat = new iMaterial(new iTexture(context, R.drawable.wall_bottom_texture), new Color4(0.99f, 0.99f, 1.0f, 1.0f));
		skirtingMat.usesSpecularOrEmissive = true;
		// Each material's base color is overwritten with black and its emissive color set near
		// white, so what shows comes from emission rather than the base color.
		skirtingMat.color = new Color4(0, 0, 0, 1);
		skirtingMat.emissiveColor = new Color4(0.9f, 0.9f, 0.9f, 1.0f);
		iMaterial wallMat = new iMaterial(null, new Color4(0.99f, 0.99f, 0.99f, 1.0f));
		wallMat.usesSpecularOrEmissive = true;
		wallMat.color = new Color4(0, 0, 0, 1);
		wallMat.emissiveColor = new Color4(0.99f, 0.99f, 0.99f, 1.0f);
		
		mightyWall.setMaterialForGroup(skirtingMat, "SkirtingBoards");
		mightyWall.setMaterialForGroup(wallMat, "Wall");
		
		mightyWall.position = new Vector3(0, 0, 0);
		// A quarter turn about j, then scale (2, 1, 1) doubles the wall along its own x axis.
		mightyWall.orientation = new Quaternion(Vector3.j(), cMath.HALF_PI);
		mightyWall.scale = new Vector3(2, 1, 1);
		
		this.children = new iSceneNode3D[]{mightyWall};
	}

}
