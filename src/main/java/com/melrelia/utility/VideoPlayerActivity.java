/*
 * Plays one local video file, whose path comes from the launching intent's VIDEO_PATH extra, with
 * standard on-screen controls. It broadcasts the playback state through the notification center
 * under VIDEO_PLAYBACK_STATE_DID_CHANGE, with a Boolean under MEDIA_STATE_IS_PLAYING_KEY. That
 * value is true right after playback is asked to start, and false when the video completes (the
 * activity then closes) or the back key is pressed.
 */
package com.melrelia.utility;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melrelia.R;
import com.melrelia.screen.SesameActivity;
import com.evrator.jcube.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayerActivity extends SesameActivity {
	public static final String VIDEO_PATH = "video_path";
	public static final String MEDIA_STATE_IS_PLAYING_KEY = "media_state_key";
	public static final String VIDEO_PLAYBACK_STATE_DID_CHANGE = "2B_VIDEO_PLAYBACK_STATE_DID_CHANGE";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_activity_layout);
		
		// The launching intent must carry extras that hold VIDEO_PATH.
		Bundle bundle = getIntent().getExtras();
		
		VideoView theVideoView = (VideoView) findViewById(R.id.video_player_activity_videoView);
		theVideoView.setMediaController(new MediaController(this));
		
		theVideoView.setVideoPath(bundle.getString(VIDEO_PATH));
		theVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Posted before finish so listeners hear that playback ended before the activity
				// closes.
				postPlaybackNotification(false);
				finish();
			}
		});
		
		theVideoView.requestFocus();
		theVideoView.start();
		// Sent right after start is requested, before the video has loaded.
		postPlaybackNotification(true);
	}
	
	private void postPlaybackNotification(boolean isPlaying) {
		Map<Object, Object> userInfo = new HashMap<Object, Object>();
		userInfo.put(MEDIA_STATE_IS_PLAYING_KEY, new Boolean(isPlaying));
		NotificationCenter.getDefaultCenter().postNotification(VIDEO_PLAYBACK_STATE_DID_CHANGE, userInfo);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			VideoView theVideoView = (VideoView) findViewById(R.id.video_player_activity_videoView);
			theVideoView.stopPlayback();
			postPlaybackNotification(false);
		}
		// The back key still goes to the default handling after playback is stopped and false is
		// posted.
		return super.onKeyDown(keyCode, event);
	}
}
