/*
 * Runs a one-shot inactivity countdown that calls a callback once the set number of seconds passes
 * with no didEvent call, since each didEvent restarts the count. Notification-center events hold
 * the countdown while an audio track plays or the app goes to the background or exits, and restart
 * it when the track ends or the app resumes. holdEvents and resumeEvents share the paused flag
 * with didEvent, so while held no restart schedules anything. invalidate ends the instance for
 * good by dropping the callback and unregistering every listener. The callback runs on the Timer's
 * own background thread, not the caller's.
 */
package com.melrelia.utility;

import android.os.PowerManager;

import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;

import java.util.Timer;
import java.util.TimerTask;

public class TimeOuter 
{
	/**
	 * Turned into milliseconds only when scheduling, e.g. 30 becomes a 30000 ms delay.
	 */
	int timeoutSeconds;
	Runnable timeoutBlock;
	Timer timer;
	boolean invalidated;
	boolean paused;
	
	public TimeOuter(int timeoutInSeconds, Runnable onTimeout)
	{
		this.timeoutBlock = onTimeout;
		this.timeoutSeconds = timeoutInSeconds;
		// Called before the listeners are added, so the countdown is already running when the
		// constructor returns.
		this.didEvent();
		
		NotificationCenter.getDefaultCenter().addListener(this, "resumeEvents", "2B_AUDIO_MANAGER_FINISHED_PLAYING_TRACK");
		NotificationCenter.getDefaultCenter().addListener(this, "holdEvents", "2B_AUDIO_MANAGER_BEGAN_PLAYING_TRACK");
		
		NotificationCenter.getDefaultCenter().addListener(this, "holdEvents", "2B_APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND");
		NotificationCenter.getDefaultCenter().addListener(this, "holdEvents", "2B_APPLICATION_WILL_EXIT");
		NotificationCenter.getDefaultCenter().addListener(this, "resumeEvents", "2B_APPLICATION_WAS_RESUMED_FROM_BACKGROUND");
	}
	
	public void resumeEvents()
	{
		PowerManager powerManager = (PowerManager)cGlobal.getApplicationContext().getSystemService(android.content.Context.POWER_SERVICE);
		// With the screen off, paused stays true and no didEvent call can restart the count until
		// a later resume finds the screen on.
		if (powerManager.isScreenOn()) {
			paused = false;
			this.didEvent();
		}
	}
	
	public void holdEvents()
	{
		// Set before cancelling so that any didEvent call while held cancels but schedules
		// nothing.
		paused = true;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	public void invalidate()
	{
		// Nothing resets this flag, so after invalidate no didEvent call schedules again.
		this.invalidated = true;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		this.timeoutBlock = null;
		NotificationCenter.getDefaultCenter().removeListener(this, "2B_AUDIO_MANAGER_BEGAN_PLAYING_TRACK");
		NotificationCenter.getDefaultCenter().removeListener(this, "2B_AUDIO_MANAGER_FINISHED_PLAYING_TRACK");
		NotificationCenter.getDefaultCenter().removeListener(this, "2B_APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND");
		NotificationCenter.getDefaultCenter().removeListener(this, "2B_APPLICATION_WILL_EXIT");
		NotificationCenter.getDefaultCenter().removeListener(this, "2B_APPLICATION_WAS_RESUMED_FROM_BACKGROUND");
	}
	
	public void didEvent()
	{
		// A cancelled Timer cannot take new tasks, so every restart cancels the old one (ending
		// its thread) and builds a fresh Timer.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (!this.invalidated && !this.paused)
		{
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {                
	            @Override
	            public void run() {
	            	timeout();
				}
	        }, this.timeoutSeconds*1000);
		}
	}
	
	public void timeout()
	{
		// Read once each: invalidate or holdEvents may clear them on another thread meanwhile.
		Timer currentTimer = this.timer;
		Runnable block = this.timeoutBlock;
		if (currentTimer != null)
		{
			// Cancelling after the task has fired lets the Timer's background thread end.
			currentTimer.cancel();
			if (!this.invalidated && block != null)
			{
				block.run();
			}
		}
	}
}
