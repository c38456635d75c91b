/*
 * Computes view centers and distances both in parent-relative coordinates (getLeft, getRight,
 * getTop, getBottom) and in screen coordinates (getLocationOnScreen), tests whether a point falls
 * outside a view, and builds scale and rotation animation sets that the view starts at a given
 * start time. The animation builders share one listener factory that runs an optional Runnable
 * when an animation ends, and the short pulse and wiggle overloads forward to the full versions
 * with fixed defaults.
 */
package com.evrator.jcube;

import android.util.FloatMath;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class CViewUtil {
    public static int centerX(View aView) {
        // Integer division truncates: left 10 and right 15 give 12.
        return (aView.getLeft() + aView.getRight()) / 2;
    }

    public static int centerY(View aView) {
        return (aView.getTop() + aView.getBottom()) / 2;
    }

    public static float distance(float x, float y, View aView) {
        float x1 = x - centerX(aView);
        float y1 = y - centerY(aView);
        // Both the point and the center must be in the parent's coordinates; a center of (12, 20)
        // and a point of (15, 24) give 3 and 4, so the distance is 5.
        return FloatMath.sqrt(x1 * x1 + y1 * y1);
    }

    public static int rawCenterX(View aView) {
        int[] location = new int[2];
        // Index 0 receives the screen x and index 1 the screen y; the center is the left edge plus
        // half the width, truncated.
        aView.getLocationOnScreen(location);
        int left = location[0];
        int right = left + aView.getWidth();
        
        return (left + right) / 2;
    }
    
    public static int rawCenterY(View aView) {
        int[] location = new int[2];
        aView.getLocationOnScreen(location);
        int top = location[1];
        int bottom = top + aView.getHeight();
        
        return (top + bottom) / 2;
    }
    
    public static float rawDistance(float rawX, float rawY, View aView) {
        // Same as distance, but the point must be in screen coordinates, because the center comes
        // from getLocationOnScreen.
        float x = rawX - CViewUtil.rawCenterX(aView);
        float y = rawY - CViewUtil.rawCenterY(aView);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    public static float centerXToLeft(float centorXPos, View aView) {
        // Half the width is an integer division done before the subtraction: width 25 and center
        // 100 give 88.
        return centorXPos - (aView.getWidth() / 2);
    }

    public static float centerYToTop(float centorYPos, View aView) {
        return centorYPos - (aView.getHeight() / 2);
    }
    
    /** Detect if a point is outside a view's rect. */
    public static boolean pointIsOutsideViewsRect(float rawX, float rawY, View aView) {
        // The point is compared with getLeft, getTop, getRight and getBottom, which are in the
        // parent's coordinates, so it must be given in those coordinates; a point lying exactly on
        // an edge counts as inside.
        boolean result = false;
    
        // Check Y
        if (rawY > aView.getBottom() || rawY < aView.getTop())
            result = true;
    
        // Check X
        if (rawX < aView.getLeft() || rawX > aView.getRight())
            result = true;
    
        return result;
    }
    
    public static boolean pointIsOutsideViewsBounds(float rawX, float rawY, View aView, float borderSize) {
        // The bounds run from 0 to the width and height, inset by borderSize, so the point is in
        // the view's own coordinates; with height 100 and border 10, y 95 and y 5 are both
        // outside.
        boolean result = false;
    
        // Check Y
        if (rawY > aView.getHeight() - borderSize || rawY < borderSize) {
            result = true;
        }
    
        // Check X
        if (rawX < borderSize || rawX > aView.getWidth() - borderSize) {
            result = true;
        }
        return result;
    }
    
    // A listener that runs the block, if any, when the animation ends.
    private static Animation.AnimationListener runWhenEnded(final Runnable block) {
        // The start and repeat callbacks do nothing, and a null block is allowed, so callers may
        // pass null.
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (block != null) {
                    block.run();
                }
            }
        };
    }

    public static void pulseView(final View aView, final float scaleFactor, long startTime, final Runnable inBetween, final Runnable completion) {
        // false means each child keeps its own interpolator instead of sharing the set's.
        AnimationSet animSet = new AnimationSet(false);
        
        // Scales from scaleFactor back to full size around the view's center.
        ScaleAnimation anim1 = new ScaleAnimation(scaleFactor, 1.0f, scaleFactor, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        
        final Animation.AnimationListener finishedListener = runWhenEnded(completion);

        anim1.setAnimationListener(finishedListener);
        // Scales from full size up to scaleFactor around the same center.
        ScaleAnimation anim2 = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        
        final Animation.AnimationListener finishedListener2 = runWhenEnded(inBetween);
        anim2.setAnimationListener(finishedListener2);
        animSet.setStartTime(startTime);
        // The 250 ms duration is set on the set, which covers both scale animations.
        animSet.setDuration(250);
        animSet.addAnimation(anim2);
        animSet.addAnimation(anim1);
        aView.startAnimation(animSet);
    }
    
    public static void bouncePulseView(View aView, float scaleFactor, long startTime, final Runnable inBetween, final Runnable completion) {
        CViewUtil.pulseView(aView, scaleFactor, startTime, inBetween, completion);
    }
    
    public static void bouncePulseView(View aView, float scaleFactor, long startTime, final Runnable completion) {
        // A null inBetween is passed on, and runWhenEnded accepts it.
        CViewUtil.pulseView(aView, scaleFactor, startTime, null, completion);
    }
    
    /**
     * wiggleRads is passed unchanged as the RotateAnimation angle. Swings alternate between the
     * two ends, with half-length moves out of rest at the start and back to rest at the end. Each
     * move starts when the one before it ends and turns by the difference, since the set adds up
     * the turns of all its moves.
     */
    public static void wiggleView(final View aView, final float wiggleRads, long startTime, final Runnable completion, 
            int numWiggles, float wigglesPerSecond, boolean pivotIsWiggleEnd) {
        // setup things
        float wiggleStartRads = -wiggleRads;
        // With pivotIsWiggleEnd the far end is the rest angle 0, so the swings go between
        // -wiggleRads and 0.
        float wiggleEndRads = wiggleRads;
        if (pivotIsWiggleEnd) 
            wiggleEndRads = 0;

            
        // setup one wiggle
        int wiggleDurationMilis = (int) (1000.0f / wigglesPerSecond);        
        
        // Create a animation set
        AnimationSet animationSet = new AnimationSet(true);
        // The set was built with true, so this linear interpolator is shared and every move turns
        // at a constant speed.
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setStartTime(startTime);
        // Holds the angle reached by the moves so far; the move out of rest goes to wiggleEndRads.
        float startRads = wiggleEndRads;

        
        // Move buttons to initial start angle
        RotateAnimation preRotateAnim = new RotateAnimation(0, startRads, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        preRotateAnim.setDuration(wiggleDurationMilis / 2);
        animationSet.addAnimation(preRotateAnim);
        

        // numWiggles 
        for (int ii = 0; ii < numWiggles; ii++) {
            // Even passes go to wiggleStartRads and odd ones to wiggleEndRads; with wiggleRads 10
            // and three wiggles, the moves turn +10, -20, +20, -20 and then +10 back, a total of
            // 0.
            float endRads = (ii % 2 == 1)? wiggleEndRads : wiggleStartRads; // alternate Left/Right 
            RotateAnimation rotate = new RotateAnimation(0, endRads - startRads, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(wiggleDurationMilis);
            // At 5 wiggles per second each swing lasts 200 ms: the move out of rest runs 0 to 100,
            // the swings start at 100, 300 and 500, and the move back starts at 700 and ends at
            // 800.
            rotate.setStartOffset(wiggleDurationMilis / 2 + ii * wiggleDurationMilis);
            animationSet.addAnimation(rotate);
            startRads = endRads;
        }
        
        // residual angle back to resting place
        RotateAnimation postRotateAnim = new RotateAnimation(0, -startRads, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        postRotateAnim.setDuration(wiggleDurationMilis / 2);
        postRotateAnim.setStartOffset(wiggleDurationMilis / 2 + numWiggles * wiggleDurationMilis);
        animationSet.addAnimation(postRotateAnim);
        
        // completion runs when the whole set ends
        animationSet.setAnimationListener(runWhenEnded(completion));
        
        // start wiggle
        aView.startAnimation(animationSet);
    }



    public static void wiggleView(final View aView, final float wiggleRads, long startTime, final Runnable completion) {
        // The defaults give three 200 ms swings on both sides of rest.
        int numWiggles = 3;
        float wigglesPerSecond = 5;
        boolean pivotIsWiggleEnd = false;
        CViewUtil.wiggleView(aView, wiggleRads, startTime, completion, numWiggles, wigglesPerSecond, pivotIsWiggleEnd) ;
        

        
    }   
}
