/*
 * Callbacks a bonus payoff screen sends to its owner when the user continues, and again once it
 * has animated out.
 */
package com.melrelia.screen.challenge;

public interface ChallengeBonusPayoffViewControllerDelegate {
	public void didContinueBonusPayoffViewController(ChallengeBonusPayoffViewController bpvc);
	public void didAnimateOutBonusPayoffViewController(ChallengeBonusPayoffViewController bpvc);
}
