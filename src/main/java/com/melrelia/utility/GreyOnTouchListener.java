/*
 * Tints a Button or ImageButton grey while it is held and calls a supplied click listener only
 * when the finger lifts inside the view's visible on-screen rectangle. The listener replaces the
 * view's own click handling with this check.
 */
package com.melrelia.utility;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class GreyOnTouchListener implements View.OnTouchListener {

	private View.OnClickListener onClickListener = null;
	
	public GreyOnTouchListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean touchCompleted = true;
		ImageButton imageButton = null;
		Button button = null;
		// Any view that is not an ImageButton is cast to Button, so the listener must only be
		// attached to those two types.
		if (ImageButton.class.isInstance(view)) {
			imageButton = (ImageButton)view;
		}
		else {
			button = (Button)view;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Grey out the button while it is pressed
			int greyVal = Color.argb(255, 200, 200, 200);
			// MULTIPLY by 200 out of 255 scales each colour channel to about 78%, which darkens
			// the image.
			ColorFilter filter = new PorterDuffColorFilter(greyVal,  PorterDuff.Mode.MULTIPLY);
			if (imageButton != null) {
				imageButton.setColorFilter(filter);
			}
			else {
				// Plain buttons tint their background drawable and need invalidate to redraw it.
				button.getBackground().setColorFilter(filter);
				button.invalidate();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP 
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Clear the colour filter so that image buttons return
			// to their states
			if (imageButton != null) {
				imageButton.clearColorFilter();
			}
			else {
				button.getBackground().clearColorFilter();
				button.invalidate();
			}
			
			// Fire the click listener if the touch was released inside the view
			if (event.getAction() == MotionEvent.ACTION_UP 
					&& this.onClickListener != null) {
				// Raw coordinates are screen coordinates, matching the global rectangle. The
				// strict comparisons reject a release exactly on an edge.
				int x = (int)event.getRawX();
				int y = (int)event.getRawY();
				Rect rect = new Rect();
			    boolean viewGlobalVisible = view.getGlobalVisibleRect(rect);
			    if(viewGlobalVisible && x > rect.left && x < rect.right
			    		&& y > rect.top && y < rect.bottom) {
			    	this.onClickListener.onClick(view);
			    }
			}
		}
		else {
			// Returning true for ACTION_DOWN is what keeps the later events of the gesture coming
			// to this listener; ACTION_CANCEL clears the tint but never fires a click.
			touchCompleted = false;
		}
  
		return touchCompleted;
	}

}
