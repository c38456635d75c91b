/*
 * Callbacks a ChallengeAcceptViewController sends through its weak delegate reference when its
 * accept, cancel or complete button is tapped.
 */
package com.melrelia.screen.challenge;

public interface ChallengeAcceptViewControllerDelegate
{
	void acceptChallengeAcceptViewController(ChallengeAcceptViewController challengeViewController);

	void cancelChallengeAcceptViewController(ChallengeAcceptViewController challengeViewController); 

	void completeChallengeAcceptViewController(ChallengeAcceptViewController challengeAcceptViewController);
}
