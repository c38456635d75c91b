/*
 * Callbacks a challenge screen uses to ask its owner to open the gallery or the profile, to report
 * that its fade-out finished, and to show or hide a gradient.
 */
package com.melrelia.screen.challenge;

public interface ChallengeViewControllerDelegate {

	// NAVIGATIONS
	public void navigateToGalleryFromChallengeViewController(ChallengeViewController cvc);
	public void navigateToProfileFromChallengeViewController(ChallengeViewController cvc);

	// ANIMATIONS
	public void didFadeOutChallengeViewController(ChallengeViewController cvc);
	
	// GRADIENTS
	public void showGradientForChallengeViewController(ChallengeViewController cvc);
	public void hideGradientForChallengeViewController(ChallengeViewController cvc);
}
