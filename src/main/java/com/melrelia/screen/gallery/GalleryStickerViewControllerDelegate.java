/*
 * Lets the sticker screen tell its owner the user chose return.
 */
package com.melrelia.screen.gallery;

public interface GalleryStickerViewControllerDelegate {
    /**
     * Called by the back button's handler, after timeout audio is stopped and cleared.
     */
    public abstract void didChooseReturnFromGalleryStickerViewController(GalleryStickerViewController galleryStickerVC);
}
