/*
 * Callbacks a gallery item uses to report that it was selected, with one overload for videos and
 * one for completions.
 */
package com.melrelia.screen.gallery;

import com.melrelia.model.Completion;
import com.melrelia.model.Video;

public interface GalleryItemViewControllerDelegate {
	
	// NAVIGATION
	public void galleryItemViewControllerSelected(GalleryItemViewController ivc, Video v);
	public void galleryItemViewControllerSelected(GalleryItemViewController ivc, Completion c);

}
