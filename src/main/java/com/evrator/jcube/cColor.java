/*
 * Holds red, green, blue and alpha as separate ints and packs them into one 32-bit int in ABGR,
 * ARGB or RGBA byte order.
 */
package com.evrator.jcube;

public class cColor {
    
    public int r;
    public int g;
    public int b;
    public int a;
    
    public cColor(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public static cColor whiteColor() {
        return new cColor(255,255,255,255);
    }

    public static cColor blackColor() {
        return new cColor(0,0,0,255);
    }

    public static cColor redColor() {
        return new cColor(255,0,0,255);
    }

    public static cColor greenColor() {
        return new cColor(0,255,0,255);
    }
    public static cColor blueColor() {
        return new cColor(0,0,255,255);
    }
    
    public int asAbgrInt(){
      // No channel is masked, so each must be 0 to 255 or it spills into the next byte; redColor
      // gives 0xFF0000FF here.
      return (a << 24) | (b << 16) | (g << 8) | r;
    }
    
    public int asArgbInt(){
      return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    public int asRgbaInt(){
      // Red sits in the top byte, so any red of 128 or more makes the result negative.
      return (r << 24) | (g << 16) | (b << 8) | a;
    }
    
    public boolean isEqualTo(cColor color) {
        // All four channels must match; a null argument throws NullPointerException.
        return (this.r == color.r && this.g == color.g && this.b == color.b && this.a == color.a);
    }
    
    public String description() {
        return String.format("cColor (r:%d, g:%d, b:%d, a:%d)",
                                r, g, b, a);
    }
}
