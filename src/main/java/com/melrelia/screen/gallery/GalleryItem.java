/*
 * Marker interface with no members, so it requires nothing of implementers.
 */
package com.melrelia.screen.gallery;

public interface GalleryItem {
}
