/*
 * Holds an RGBA colour as four public float fields, set by the constructor in red, green, blue,
 * alpha order.
 */
package com.evrator.jimmersion;

/**
 * RGBA colour with float components, alpha last.
 */
public class Color4 {

    public float red;
    public float green;
    public float blue;
    public float alpha;

    public Color4(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
