/*
 * Base for the app's scene nodes, whose setChildren stores an empty array in place of null.
 */
package com.melrelia.scene;

import com.evrator.jimmersion.scene3d.iSceneNode3D;

public abstract class SesameSceneNode3D extends iSceneNode3D {
	
	public void setChildren(final iSceneNode3D[] children) {
		 if (children == null) {
			 this.children = new iSceneNode3D[0];			 
		 } else {
			 this.children = children;
		 }
	}

}
