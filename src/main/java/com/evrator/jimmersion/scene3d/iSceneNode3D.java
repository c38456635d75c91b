/*
 * A 3D scene-graph node with position, scale, orientation and anchor, plus child nodes that it
 * ticks, draws, picks and tears down recursively. Both visit methods save the GL matrix, apply
 * transform, draw this node, recurse into children and then restore the matrix, so children are
 * placed relative to their parent. Color picking counts as on whenever pickingColor is not black.
 */
package com.evrator.jimmersion.scene3d;

import com.evrator.jcube.cColor;
import com.evrator.jcube.math.Quaternion;
import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.scene.iPickingColorManager;
import com.evrator.jimmersion.scene.iSceneNode;

import javax.microedition.khronos.opengles.GL10;

public class iSceneNode3D extends iSceneNode {
	protected static int currentNodeId = 0;

	public Vector3 scale = new Vector3(1, 1, 1);
	public Vector3 position = Vector3.zero();
	public Quaternion orientation = Quaternion.identity();
	public Vector3 anchor = Vector3.zero();

	public float alpha;

	protected cColor pickingColor = cColor.blackColor();
	
	public iSceneNode3D[] children = new iSceneNode3D[0];

	public iSceneNode3D() {
		// Each construction takes the next counter value, giving iSceneNode3D0, iSceneNode3D1 and
		// so on.
		identifier = String.format("iSceneNode3D%d", currentNodeId++);
	}

	public boolean getUsesColorPicking() {
		return pickingColor.isEqualTo(cColor.blackColor()) == false;
	}

	public void setUsesColorPicking(boolean value) {
		// Only a change of state touches the shared manager, so repeated calls with the same value
		// neither add nor remove the node twice.
		if (getUsesColorPicking() != value) {
			if (value) {
				pickingColor = iPickingColorManager.sharedInstance().addNode(this);
			}
			else {
				iPickingColorManager.sharedInstance().removeNode(this);
				pickingColor = cColor.blackColor();
			}
		}
	}
	
	public cColor getPickingColor() {
		return pickingColor;
	}

	public void tick(float delta) {
		super.tick(delta);
		for (iSceneNode child : children) {
			child.tick(delta);
		}
	}

	public void draw(GL10 gl) {}
	public void drawForPicking(GL10 gl) {}

	/**
	 * GL applies these to vertices in reverse, so a vertex at anchor ends up at position after
	 * rotation and scale.
	 */
	public void transform(GL10 gl) {
		gl.glTranslatef(position.x, position.y, position.z);
		gl.glScalef(scale.x, scale.y, scale.z);
		gl.glMultMatrixf(orientation.openGlMatrixFb());
		gl.glTranslatef(-anchor.x, -anchor.y, -anchor.z);
	}

	public void visit(GL10 gl) {
		gl.glPushMatrix();

		transform(gl);
		draw(gl);

		for( iSceneNode child : children) {
			child.visit(gl);
		}

		// Restoring here keeps this node's transform from reaching its siblings.
		gl.glPopMatrix();
	}

	public void visitForPicking(GL10 gl) {
		gl.glPushMatrix();

		transform(gl);
		drawForPicking(gl);

		for( iSceneNode child : children) {
			child.visitForPicking(gl);
		}

		gl.glPopMatrix();
	}

	public void uniformScale(float uniformScale) {
		scale = new Vector3(uniformScale, uniformScale, uniformScale);
	}

	public void sceneWillBeDestroyed() {
		super.sceneWillBeDestroyed();
		for (iSceneNode node : children) {
			node.sceneWillBeDestroyed();
		}
	}
	
	@Override
	public String description() {
		return identifier;
	}
}
