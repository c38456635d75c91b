package com.melrelia.scene;

/**
 * A delegate that is notified when the world is finished navigating from one major scene to another
 * (e.g., from the Profile scene to the Challenge scene).
 */
public interface WorldNavigationDelegate {
    /**
     * Names the transition that just finished, set when that camera animation started.
     */
    public enum WorldNavigationType {
        PROFILE_TO_CHALLENGE,
        CHALLENGE_TO_PROFILE,
        CHALLENGE_TO_GALLERY,
        GALLERY_TO_CHALLENGE,
        GALLERY_ZOOMED_IN_TO_ZOOMED_OUT,
        GALLERY_ZOOMED_OUT_TO_ZOOMED_IN,
    }

    /**
     * Receives the type that was recorded when the navigation began, not when it ended.
     */
    public void didNavigateWorldNavigationDelegate(WorldNavigationType navigationType);
}
