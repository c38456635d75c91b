/*
 * Callbacks from ProfileListViewController: one when a card is tapped, with the centred profile,
 * and one when its fade-out ends.
 */
package com.melrelia.screen.profile;

import com.melrelia.model.Profile;

public interface ProfileListViewControllerDelegate {

	public abstract void didSelectProfileInProfileList(
			ProfileListViewController profileListViewController, Profile currentlyCenteredProfile);

	public abstract void didFadeOutProfileListViewController(
			ProfileListViewController profileListViewController);

}
