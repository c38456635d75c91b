/*
 * Callbacks from the challenge-complete screen: take a picture, challenge not finished yet, or the
 * screen finished animating out.
 */
package com.melrelia.screen.challenge;

public interface ChallengeCompleteViewControllerDelegate {
	public void takePictureInChallengeCompleteViewController(ChallengeCompleteViewController cvc);
	public void notFinishedInChallengeCompleteViewController(ChallengeCompleteViewController cvc);
	
	public void didAnimateOutChallengeCompleteViewController(ChallengeCompleteViewController cvc);
}
