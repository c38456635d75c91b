/*
 * Callback told when an Exploderer's timed explosion ends and its particles are cleared.
 */
package com.melrelia.scene;

public interface ExplodererDelegate {
	public void doneExplodering(Exploderer exploderer);
}
