package com.melrelia.screen;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melrelia.utility.TimeOuter;

// The base class for sesame views
public abstract class SesameViewController
{
	/**
	 * Subclasses read this in viewDidLoad, so set it before loadView.
	 */
	public Activity sesameParentContext;
	// default value
	public int inactivityTimeForTimeout = 30;
	
	private View view;
	
	// load and inflate the given view
	public void loadView(Activity activity, ViewGroup parentView)
	{
		// The parent only supplies layout params; the caller adds the view.
		this.view = activity.getLayoutInflater().inflate(getViewId(), parentView, false);
		viewDidLoad();
	}
	
	// accessor for the view
	public View getView()
	{
		return this.view;
	}
	
	// called after loadView is called
	public abstract void viewDidLoad();
	public abstract int getViewId();
	
	public void onResume(){}
	public void onPause(){}
	
	// Code that should execute for the given OS activity result.
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
	//used to make sure random audio confirmations don't happen once we've transitioned to a new view.
	protected TimeOuter mTimeOuterForAudio;
	
	// sets a new time outer, invalidating the previous one
	public void setTimeOuterForAudio(TimeOuter newTimeOuter)
	{
		// At most one audio TimeOuter stays valid. Passing null invalidates the current one and
		// leaves none.
		if (mTimeOuterForAudio != null)
		{
			// if there's an old TimeOuter Object, invalidate it.
			mTimeOuterForAudio.invalidate();
		}
		
		mTimeOuterForAudio = newTimeOuter;
	}

	public void playTimeOutAudio()
	{
		// only logs here, more specific classes should override this to play a purpose specific sound
		Log.w("", "failed to playtimeout audio");
	}
	
	public void enableTimeOutAudio()
	{
		// Each call replaces the previous timer and uses inactivityTimeForTimeout as it is at call
		// time.
		setTimeOuterForAudio(new TimeOuter(inactivityTimeForTimeout, new Runnable()
		{
			public void run()
			{ 
				playTimeOutAudio();
			}
		}));
	}

}
