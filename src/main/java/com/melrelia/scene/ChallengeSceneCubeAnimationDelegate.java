/*
 * Callback for when ChallengeScene finishes moving a touched cube back.
 */
package com.melrelia.scene;

public interface ChallengeSceneCubeAnimationDelegate {
	public void didAnimateCubeBackToMat();
}
