/*
 * Plays queued audio tracks one at a time through a single MediaPlayer, plus one-shot sound
 * effects outside the queue. playAudio queues an item and calls tryToPlayNext, which starts it
 * only when no player exists and no faked track is pending. stopCurrentAudio releases the player,
 * runs the item's stop callback and calls tryToPlayNext again, so the queue advances on
 * completion, on clearing and on failure. A track whose player can't be prepared is faked: the
 * Handler sends itself a delayed message whose handling ends the track as if it had played.
 */
package com.melrelia.utility;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class AudioManager extends Handler {
	
	/**
	 * Identifies the delayed fake-completion message, so clear() can cancel just that message.
	 */
	private final int messageNum = 1000;
	
	public static final String AUDIO_MANAGER_BEGAN_PLAYING_TRACK = "2B_AUDIO_MANAGER_BEGAN_PLAYING_TRACK";
	public static final String AUDIO_MANAGER_FINISHED_PLAYING_TRACK = "2B_AUDIO_MANAGER_FINISHED_PLAYING_TRACK";
	
	public interface AudioBlock {
		public void invoke();
	}
	
	private class AudioQueue {
		private Queue<AudioQueueItem> queue = new LinkedList<AudioQueueItem>();
		
		public void add(AudioQueueItem item) {
			queue.add(item);
		}
		
		public AudioQueueItem remove() {
			return queue.remove();
		}
		
		public void clear() {
			queue.clear();
		}
		
		public int size() {
			return queue.size();
		}
		
		/**
		 * Matches owners by identity, not equals(), and drops every queued item of that owner.
		 */
		public void removeAudioForObject(Object object) {
			Iterator<AudioQueueItem> iter = queue.iterator();
			while (iter.hasNext()) {
				AudioQueueItem item = iter.next();
				if (item.owner == object) {
					iter.remove();
				}
			}
		}
	}
	
	private class AudioQueueItem {
		public Object owner;
		public AudioBlock startBlock;
		public AudioBlock stoppedBlock;
		public String filename;
	}
	
	private static AudioManager sharedInstance = null;
	private MediaPlayer player = null;
	private AudioQueue audioQueue = new AudioQueue();
	private AudioQueueItem currentAudio = null;
	/**
	 * True while a failed track waits out its 2000 ms delay; it blocks tryToPlayNext so the queue
	 * doesn't skip ahead.
	 */
	private boolean fakingIt;
	
  	/**
  	 * Listeners are registered by method name: going to the background pauses, resuming restarts,
  	 * video changes go to videoPlaybackStateChanged, and exit empties everything.
  	 */
  	private AudioManager() {
		NotificationCenter.getDefaultCenter().addListener(this, "pause", "2B_APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND");
		NotificationCenter.getDefaultCenter().addListener(this, "resume", "2B_APPLICATION_WAS_RESUMED_FROM_BACKGROUND");
		NotificationCenter.getDefaultCenter().addListener(this, "videoPlaybackStateChanged", "2B_VIDEO_PLAYBACK_STATE_DID_CHANGE");
		NotificationCenter.getDefaultCenter().addListener(this, "clearAll", "2B_APPLICATION_WILL_EXIT");
	}
	
	public static AudioManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new AudioManager();
		}
		return sharedInstance;
	}
	
	/**
	 * If a track is already playing or faked, the item waits in FIFO order until stopCurrentAudio
	 * starts it.
	 */
	public void playAudio(String filename, AudioBlock onStart, AudioBlock onStopped, Object owner) {
		AudioQueueItem newItem = new AudioQueueItem();
		newItem.owner = owner;
		newItem.filename = filename;
		newItem.startBlock = onStart;
		newItem.stoppedBlock = onStopped;
		audioQueue.add(newItem);
		tryToPlayNext();
	}
	
	public void playAudio(String filename, AudioBlock onStopped, Object owner) {
		playAudio(filename, null, onStopped, owner);
	}
	
	public void clearAudioForObject(Object object) {
		if (audioQueue != null) {
			audioQueue.removeAudioForObject(object);
		}
		// clear() drops the callbacks, so the owner's stop callback is not run, and then the next
		// queued item starts.
		if (currentAudio != null && currentAudio.owner == object) {
			clear();
		}
	}
	
	public void clear() {
		// Cancelling the pending message keeps a faked track from ending the next item that
		// clear() goes on to start.
		removeMessages(messageNum);
		if (currentAudio != null) {
			currentAudio.startBlock = null;
			currentAudio.stoppedBlock = null;
		}
		stopCurrentAudio();
	}
	
	public void clearAll() {
		// Emptied first so the tryToPlayNext inside clear() finds nothing to start.
		audioQueue.clear();
		clear();
	}
	
	/**
	 * One-shot effect with its own MediaPlayer, neither queued nor held in player;
	 * OnAudioCompletion releases it because it is not the current player.
	 */
	private void playAudio(String fileName) {
		MediaPlayer mp = null;
    	try {
			AssetFileDescriptor fd = cGlobal.getApplicationContext().getAssets().openFd(fileName);
			mp = new MediaPlayer();
			mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mp.prepare();
			mp.start();
			mp.setOnCompletionListener(new OnAudioCompletion());
		} 
		catch (IOException e) {
			e.printStackTrace();
			if (mp != null) {
				mp.release();
			}
		}
	}
	
	public void sliderDing() {
		playAudio("ding_slider.ogg");
	}
	
	public void galleryFlick() {
		playAudio("flick.ogg");
	}
	
	public void playSuperExplode(){
		playAudio("super_explode.ogg");
	}
	public void playNormalExplode(){
		playAudio("normal_explode.ogg");
	}
	
	/**
	 * Runs 2000 ms after a failed track started and finishes it as a real track would: FINISHED
	 * notification, then the stop callback and the next item.
	 */
	@Override
	public void handleMessage(Message msg) {
		fakingIt = false;
		NotificationCenter.getDefaultCenter().postNotification(AUDIO_MANAGER_FINISHED_PLAYING_TRACK);
		Log.v("2B_DEBUG", "Stopping fake audio");
		stopCurrentAudio();
	}
	
	private void tryToPlayNext() {
		if (player == null && audioQueue.size() > 0 && fakingIt == false) {
			currentAudio = audioQueue.remove();
			
			// set up the player
			AssetFileDescriptor fd = null;
			try {
				try {
					// The asset is tried first; if it can't be opened, fd stays null and the
					// filename is used as a path or URL.
					fd = cGlobal.getApplicationContext().getAssets().openFd(currentAudio.filename);
				} catch (IOException e1) {}
					
				try {
					player = new MediaPlayer();
					if (fd == null) {
						player.setDataSource(currentAudio.filename);	// fall back on filename url
					}
					else {
						player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						fd.close();
					}
					player.prepare();
					player.setOnCompletionListener(new OnAudioCompletion());
				} catch (IOException e) {
					player.release();
					player = null;
				}
			}
			catch (Exception e) {	// catch any exception so a broken audio file doesn't crash the app
				if (player != null) {
					player.release();
				}
				player = null;
			}
			// Posted, and the start callback run, even when no player could be made, since the
			// fake path still ends the track.
			NotificationCenter.getDefaultCenter().postNotification(AudioManager.AUDIO_MANAGER_BEGAN_PLAYING_TRACK);
			
            if (currentAudio.startBlock != null) {
                currentAudio.startBlock.invoke();
            }
            if (player != null) {
            	Log.v("2B_DEBUG", "Playing "+currentAudio.filename);
            	player.start();
            }
            else {
            	// no playable audio, pretend it played and finish after a delay
            	fakingIt = true;
            	Log.e("2B_DEBUG", "Audio not working on "+currentAudio.filename);
            	// Example: a missing file leaves player null, so after 2000 ms handleMessage posts
            	// FINISHED and runs the stop callback.
            	sendEmptyMessageDelayed(messageNum, 2000);
            }
		}
	}
	
	private void pause() {
		if (currentAudio != null && player != null) {
			player.pause();
		}
	}
	
	private void resume() {
		if (currentAudio != null && player != null && player.isPlaying() == false) {
			player.start();
		}
	}
	
	private void stopCurrentAudio() {
		if (currentAudio != null) {
			if (player != null && player.isPlaying()) {
				Log.v("2B_DEBUG", "Stopping "+currentAudio.filename);
				player.stop();
			}
			// Released whether it was playing, had finished or was paused for a video.
			if (player != null) {
				player.release();
			}
			// The callback runs while player still holds the released instance, so a track it
			// queues waits for the tryToPlayNext below.
			if (currentAudio.stoppedBlock != null) {
				currentAudio.stoppedBlock.invoke();
			}
		}
		currentAudio = null;
		player = null;
		fakingIt = false;
		tryToPlayNext();
	}
	
	private class OnAudioCompletion implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			NotificationCenter.getDefaultCenter().postNotification(AUDIO_MANAGER_FINISHED_PLAYING_TRACK);
			
			// An effect's player is not the current one, so it is only released and the queue is
			// left alone; FINISHED is posted for both.
			if (mp == player) {
				stopCurrentAudio();
			}
			else {
				mp.release();
			}
		}
	}
	
	/**
	 * Handles pausing/resuming audio when playing a video
	 */
	@SuppressWarnings("unused")
	private void videoPlaybackStateChanged(NotificationCenter.Notification note) {
		// A missing key changes nothing; true pauses, and false resumes only a player that isn't
		// already playing.
		Boolean videoIsPlaying = (Boolean)note.userInfo.get("media_state_key");
		if (videoIsPlaying != null) {
			if (videoIsPlaying)
				pause();
			else
				resume();
		}
	}
	
}
