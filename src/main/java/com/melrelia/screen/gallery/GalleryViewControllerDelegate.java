/*
 * Callbacks GalleryViewController sends its owner: go to challenges, fade-out done, and before
 * zooming to or from the wall.
 */
package com.melrelia.screen.gallery;

public interface GalleryViewControllerDelegate
{
	void navigateTOChallengesFromGalleryViewController(GalleryViewController fromController); 
	void didFadeOutGalleryViewController(GalleryViewController fromController);
	void willZoomToWallGalleryViewController(GalleryViewController fromController);
	void willZoomFromWallGalleryViewController(GalleryViewController fromController);
}
