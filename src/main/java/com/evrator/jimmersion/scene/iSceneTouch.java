/*
 * Holds one touch point in view coordinates, its tap count (starting at 1) and the picking color
 * read under it, with a text form for logging.
 */
package com.evrator.jimmersion.scene;

import com.evrator.jcube.cColor;

public class iSceneTouch {
    public float x;
    public float y;

    public int tapCount = 1;

    public cColor pickingColor;

    public iSceneTouch(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public String description() {
        return String.format("iSceneTouch (%.1f, %.1f) tapCount=%d pickingColor=%s", x, y, tapCount, pickingColor.description());
    }
}
