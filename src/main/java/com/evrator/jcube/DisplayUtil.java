package com.evrator.jcube;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DisplayUtil {
    /**
     * Converts a dimensional value specified in pixels on 
     * an abstract screen to the actual pixel value displayed 
     * on the current device's screen.
     */
    static public int displayPixelsToPixels(int someDisplayPixels) {
        // abstract pixels to real pixels
        final float scale = cGlobal.getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative input, so 3 at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) ((someDisplayPixels * scale) + 0.5f);
    }

    static public void setImageViewEnabled(ImageView ib, boolean state) {
        if (ib == null)
            return;
        // 100 out of 255 dims the view while it is disabled.
        ib.setAlpha(state ? 255 : 100);
        ib.setEnabled(state);
        ib.invalidate();
    }
    
    static public void setImageViewDrawable(ImageView iv, Drawable newDrawable) {
        if (iv == null)
            return;
        // The old bitmap is recycled before it is replaced, so it must not be shown anywhere else.
        // A null or non-bitmap drawable is simply replaced.
        if (BitmapDrawable.class.isInstance(iv.getDrawable())) {
            Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            bm.recycle();
        }
        
        iv.setImageDrawable(newDrawable);
    }
    
    static public void setImageViewBitmap(ImageView iv, Bitmap newBitmap) {
        Drawable d = new BitmapDrawable(cGlobal.getApplicationContext().getResources(), newBitmap);
        DisplayUtil.setImageViewDrawable(iv, d);
    }
}
