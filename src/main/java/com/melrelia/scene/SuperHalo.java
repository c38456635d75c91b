/*
 * Rings an existing model node with a given number of star nodes that orbit it in its local x–z
 * plane at radius 0.5, one full orbit per 5 seconds of accumulated delta. The constructor appends
 * the stars after the node's existing children and places them. Tick advances the orbit only while
 * the public animating flag is true.
 */
package com.melrelia.scene;

import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.math.cMath;
import com.evrator.jimmersion.Color4;
import com.evrator.jimmersion.lighting.iMaterial;
import com.evrator.jimmersion.scene3d.iModel;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.evrator.jimmersion.scene3d.iSceneNode3D;

import java.util.ArrayList;
import java.util.List;

public class SuperHalo {
	private iModel starModel;
	private iModelNode[] stars;
	private float radius = 0.5f;
	private float period = 5.f;
	private float elapsed = 0.f;
	public boolean animating;
	private iModelNode modelNode;

	public SuperHalo(iModelNode modelNode, Color4 starColor, int numberOfStars) {
		this.modelNode = modelNode;
		
		iMaterial mat = new iMaterial(null, starColor);
		this.starModel = new iModel(cGlobal.getApplicationContext(), "rough_star_normals.obj");
		this.starModel.setMaterialForGroup(mat, "Star");
		float uniformScale = 0.05f;
		Vector3 starScale = new Vector3(uniformScale, uniformScale, uniformScale);
		
		List<iModelNode> initialStars = new ArrayList<iModelNode>();
		
		for(int i=0; i<numberOfStars; i++) {
			iModelNode newStar = new iModelNode(this.starModel);
			initialStars.add(newStar);
			newStar.scale = starScale;
		}
		
		this.stars = new iModelNode[initialStars.size()];
		initialStars.toArray(this.stars);
		
		List<iSceneNode3D> children = new ArrayList<iSceneNode3D>();
		if(this.modelNode.children != null) {
			for(iSceneNode3D child : this.modelNode.children) {
				children.add(child);
			}
		}
		for(iModelNode star : this.stars) {
			children.add(star);
		}
		
		this.modelNode.children = new iSceneNode3D[children.size()];
		children.toArray(this.modelNode.children);
		
		this.repositionStars();
	}
	
	public boolean tick(float delta) {
		if(this.animating) {
			elapsed += delta;
			this.repositionStars();
		}
		return false;
	}

	private void repositionStars() {
		// elapsed % period keeps the angle within one orbit. E.g. four stars at elapsed 1.25 give
		// rootAngle π/2, so star 0 sits at (0, 0, 0.5) and star 1 at (−0.5, 0, 0).
		float fractionOfOrbit = (elapsed % period)/period;
		float rootAngle = fractionOfOrbit * cMath.TWO_PI;
		// With zero stars this float division gives infinity, but the loop below never runs.
		float fractionAngle = cMath.TWO_PI / this.stars.length;
		for (int i=0; i<this.stars.length; i++) {
			float angle = (i*fractionAngle) + rootAngle;
			iModelNode star = this.stars[i];
			star.position.x = radius * (float)Math.cos(angle);
			star.position.y = 0f;
			star.position.z = radius * (float)Math.sin(angle);
			star.orientation = new Quaternion(Vector3.j(), angle);
		}
	}
}
