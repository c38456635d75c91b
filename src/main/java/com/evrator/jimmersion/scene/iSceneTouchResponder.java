package com.evrator.jimmersion.scene;

// This interface can be adopted by any class that has to respond to user touch events
public interface iSceneTouchResponder {

    /**
     * Each handler gets the touch with its coordinates, tap count and picking color.
     */
    public void touchBegan(iSceneTouch touch);
    public void touchEnded(iSceneTouch touch);
    public void touchMoved(iSceneTouch touch);
}
