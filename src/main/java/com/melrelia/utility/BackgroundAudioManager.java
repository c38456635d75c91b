/*
 * Loops one background asset at reduced volume through a lazily created shared instance.
 * Notifications registered by method name pause it when the app goes to the background or a video
 * plays, resume it afterward, and release the player on exit.
 */
package com.melrelia.utility;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;

import java.io.IOException;

public class BackgroundAudioManager {
	
	/**
	 * Applied to both the left and right channels, giving 60% of full volume.
	 */
	private final float VOLUME = 0.6f;
	
	private static BackgroundAudioManager sharedInstance = null;
	private MediaPlayer player;
	
	private BackgroundAudioManager() {
		NotificationCenter.getDefaultCenter().addListener(this, "videoPlaybackStateChanged", "2B_VIDEO_PLAYBACK_STATE_DID_CHANGE");
		NotificationCenter.getDefaultCenter().addListener(this, "pauseBackground", "2B_APPLICATION_WILL_BE_BROUGHT_TO_BACKGROUND");
		NotificationCenter.getDefaultCenter().addListener(this, "resumeBackground", "2B_APPLICATION_WAS_RESUMED_FROM_BACKGROUND");
		NotificationCenter.getDefaultCenter().addListener(this, "clear", "2B_APPLICATION_WILL_EXIT");
	}
	
	public static BackgroundAudioManager getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new BackgroundAudioManager();
		}
		return sharedInstance;
	}
	
	private final String backgroundFilename = "background_loop.ogg";
	
	public void playBackground() {
		// Each call makes a new player; when the asset can't be opened or prepared, the error is
		// logged and nothing plays.
		player = new MediaPlayer();
		try {
			AssetFileDescriptor fd = cGlobal.getApplicationContext().getAssets().openFd(backgroundFilename);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.prepare();
			player.setVolume(VOLUME, VOLUME);
			player.setLooping(true);
			player.start();
		} catch (IOException e) {
			Log.e("2B_DEBUG", "prepare() failed on audio file "+backgroundFilename);
		}
	}
	
	public void pauseBackground() {
		if (player != null) {
			player.pause();
		}
	}
	
	public void resumeBackground() {
		if (player != null) {
			if (player.isPlaying() == false) {
				player.start();
			}
		}
		else {
			// After clear() the player is null, so resuming builds and starts a fresh loop.
			playBackground();
		}
	}
	
	public void clear() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Handles pausing/resuming background audio when playing a video
	 */
	@SuppressWarnings("unused")
	private void videoPlaybackStateChanged(NotificationCenter.Notification note) {
		// A missing key changes nothing; true pauses, and false resumes or restarts the loop.
		Boolean videoIsPlaying = (Boolean)note.userInfo.get("media_state_key");
		if (videoIsPlaying != null) {
			if (videoIsPlaying)
				pauseBackground();
			else
				resumeBackground();
		}
	}
}
