/*
 * Shows the profiles as a Gallery of prebuilt cards and passes the user's choices on: two buttons
 * open the custom challenge list or ProfileDetailsActivity for the centred profile, and tapping a
 * card tells the delegate which profile was chosen. ProfileAdapter builds each card once, and
 * onResume refreshes names and thumbnails so edits made elsewhere show on return. Voice-over clips
 * are chosen by play count from the shared Game, in playInitialVO when the view loads and in the
 * playTimeOutAudio override.
 */
package com.melrelia.screen.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.BackgroundAudioManager;
import com.melrelia.utility.FontUtility;
import com.melrelia.utility.GreyOnTouchListener;
import com.evrator.jcube.ArrayUtil;
import com.evrator.jcube.cGlobal;

import java.util.Timer;
import java.util.TimerTask;

public class ProfileListViewController extends SesameViewController {

	/**
	 * Must be set before a card is tapped or fadeOut ends; both call it without a null check.
	 */
	public ProfileListViewControllerDelegate delegate;
	
	private Gallery galleryView;
	/**
	 * True until the first playInitialVO call, so 002, 002Alt and 003 are considered only once per
	 * controller.
	 */
	private boolean haveJustReturnedToProfileList = true;
	
	@Override
	public int getViewId() {
		return R.layout.profilelistlayout;
	}
	
	@Override
	public void viewDidLoad() {
		// Custom Challenges button
		ImageButton customChallengeButton = (ImageButton) this.getView().findViewById(R.id.editCustomChallengesButton);
		
		// Edit Profiles button
		ImageButton editProfileButton = (ImageButton) this.getView().findViewById(R.id.editProfileButton);
		
		customChallengeButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before leaving, both buttons pass null to setTimeOuterForAudio and clear audio
				// requested by this controller.
				setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ProfileListViewController.this);
				
				// Set up the Intent for the next screen and use it to start the Activity
				Intent customChallengeIntent = new Intent(sesameParentContext, CustomChallengeListActivity.class);
				sesameParentContext.startActivity(customChallengeIntent);
			}
		}));

		editProfileButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ProfileListViewController.this);
				
				// Get the centred profile
				Intent profileDetailsIntent = new Intent(cGlobal.getApplicationContext(), ProfileDetailsActivity.class);

				Bundle bundle = new Bundle();
				// The identity is what ProfileDetailsActivity matches against Profile.identity.
				bundle.putInt(ProfileDetailsActivity.PROFILE_KEY, currentlyCenteredProfile().identity);
				profileDetailsIntent.putExtras(bundle);
				
				sesameParentContext.startActivity(profileDetailsIntent);
			}
		}));
		
		this.galleryView = (Gallery) this.getView().findViewById(R.id.galleryView);
		ProfileAdapter profileAdapter = new ProfileAdapter(sesameParentContext, Game.getSharedInstance().getAllProfiles());
		this.galleryView.setAdapter(profileAdapter);
		
		this.galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// One flag per listener: the first tap acts, and every later tap on any card is
			// ignored, so the delegate is called at most once.
			boolean hasBeenClicked = false;
			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!hasBeenClicked) {
					setTimeOuterForAudio(null);
					AudioManager.getSharedInstance().clearAudioForObject(ProfileListViewController.this);
					
					ImageView viewToDarken = (ImageView) v.findViewById(R.id.singleProfileImage);
					// MULTIPLY with grey 200 scales each colour channel by 200/255, so a white
					// pixel of 255 becomes 200, about 78% brightness.
					int color = Color.argb(255, 200, 200, 200);
			        ColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			        viewToDarken.setColorFilter(cf);
					
					// The delegate waits 200 ms so the darkened card is seen; Timer runs its task
					// on a background thread, hence runOnUiThread.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							sesameParentContext.runOnUiThread(new Runnable() {
								public void run() {
									// Passes the centred profile, not one looked up from the
									// tapped position.
									delegate.didSelectProfileInProfileList(ProfileListViewController.this, currentlyCenteredProfile());
								}
							});
						}
					}, 200);
				}
				
				hasBeenClicked = true;
			}
		});
		
		sesameParentContext.registerForContextMenu(this.galleryView);
		
		// Timeout audio is enabled first; the opening voice-over plays only if the screen is on at
		// load.
		this.enableTimeOutAudio();
		PowerManager pm = (PowerManager) cGlobal.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			playInitialVO();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ProfileAdapter adapter = (ProfileAdapter) this.galleryView.getAdapter();
		// Re-reads names and thumbnail files into the existing cards, so a rename or picture saved
		// in ProfileDetailsActivity shows on return.
		adapter.updateProfiles();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	private int currentlyCenteredProfileIndex() {
		return this.galleryView.getSelectedItemPosition();
	}
	
	private Profile currentlyCenteredProfile() {
		return ((ProfileAdapter) this.galleryView.getAdapter()).getProfileAtPosition(this.currentlyCenteredProfileIndex());
	}

	public void fadeIn() {
		Animation animation = AnimationUtils.loadAnimation(sesameParentContext, R.anim.fade_in);
		this.getView().startAnimation(animation);
	}
	
	public void fadeOut() {
		Animation animation = AnimationUtils.loadAnimation(sesameParentContext, R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				delegate.didFadeOutProfileListViewController(ProfileListViewController.this);
			}
		});
		
		this.getView().startAnimation(animation);
	}
	
	private void playInitialVO() {
		BackgroundAudioManager.getSharedInstance().resumeBackground();
		
		AudioResource audio = null;
		
		// With the intro flag set, 001 plays while unplayed and the least played of its three
		// alternates after that; otherwise only the first call picks from the 002 set.
		if (Game.getSharedInstance().gameState.wantsToPromptIntroduction) {
			audio = Game.getSharedInstance().audioResourceForIdentifier("001");
			
			if (audio.playCount >= 1) {
				audio = Game.getSharedInstance().leastPlayedResourceOf(new String[] { "001Alt1", "001Alt2", "001Alt3" });
			}
		} else {
			if (haveJustReturnedToProfileList) {
				audio = Game.getSharedInstance().leastPlayedResourceOf(new String[] { "002", "002Alt", "003" });
			}
		}
		
		final AudioResource firstAudio = audio;
		if (audio != null) {
			AudioManager.getSharedInstance().playAudio(audio.getUrl(), new AudioManager.AudioBlock() {
				public void invoke() {
					firstAudio.didPlay();
				}
			}, this);
		}
		
		audio = Game.getSharedInstance().audioResourceForIdentifier("005");
		
		// 005 and 006 are requested together only while 005 has never played. Example: with the
		// intro flag set and 001 and 005 unplayed, the requests are 001, 005, 006.
		if (audio.playCount < 1) {
			final AudioResource audio005 = audio;
			AudioManager.getSharedInstance().playAudio(audio.getUrl(), new AudioManager.AudioBlock() {
				public void invoke() {
					audio005.didPlay();
				}
			}, this);
			
			audio = Game.getSharedInstance().audioResourceForIdentifier("006");
			final AudioResource audio006 = audio;
			AudioManager.getSharedInstance().playAudio(audio.getUrl(), new AudioManager.AudioBlock() {
				public void invoke() {
					audio006.didPlay();
				}
			}, this);
		}
		
		// Both flags are cleared whatever played, so neither branch above is taken again.
		Game.getSharedInstance().gameState.wantsToPromptIntroduction = false;
		haveJustReturnedToProfileList = false;
	}
	
	@Override
	public void playTimeOutAudio() {
		String[] possibleStartTracks = null;
		int numberOfCustomisedProfiles = Game.getSharedInstance().numberOfCustomisedProfiles();
		
		// The pool depends on the number of customised profiles: 0 gives 007Alt, 008, 005; 1 gives
		// the four 010 clips; 2 or more adds 013 and 014. 015, 016 and 017 are always appended, so
		// pools hold 6, 7 or 9 clips.
		if (numberOfCustomisedProfiles == 0) {
			possibleStartTracks = new String[] { "007Alt", "008", "005" };
		} else {
			possibleStartTracks = new String[] { "010", "010Alt1", "010Alt2", "010Alt3"};
			
			if (numberOfCustomisedProfiles > 1) {
				possibleStartTracks = ArrayUtil.arrayByAddingArray(possibleStartTracks, new String[] { "013", "014" });
				
				AudioResource multipleProfiles = Game.getSharedInstance().audioResourceForIdentifier("013");
				// When 013 and 014 first join, their counts are seeded from 010's count minus one,
				// floored at 0, so least-played selection does not favour them over clips already
				// heard. Example: 010 played 4 times gives both a count of 3. This repeats while
				// 013 stays at 0.
				if (multipleProfiles.playCount == 0) {
					AudioResource howToStart = Game.getSharedInstance().audioResourceForIdentifier("010");
					multipleProfiles.playCount = (howToStart.playCount > 0) ? howToStart.playCount - 1 : 0;
					
					AudioResource resource014 = Game.getSharedInstance().audioResourceForIdentifier("014");
					resource014.playCount = multipleProfiles.playCount;
				}
			}
		}
		
		possibleStartTracks = ArrayUtil.arrayByAddingArray(possibleStartTracks, new String[] { "015", "016", "017" });
		
		AudioResource leastPlayedAudio = Game.getSharedInstance().randomLeastPlayedResourceOf(possibleStartTracks);
		// The callback records the play, then reports an event to mTimeOuterForAudio.
		AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {
			public void invoke() {
				leastPlayedAudio.didPlay();
				mTimeOuterForAudio.didEvent();
			}
		}, this);
	}
	
	
	
	public class ProfileAdapter extends BaseAdapter {
		/**
		 * Fixed at five cards: the constructor fills one slot per profile, while getCount,
		 * updateProfiles and getView use all five, so the profile array must hold exactly five.
		 */
		private RelativeLayout[] mSingleProfiles = new RelativeLayout[5];
		/**
		 * Holds the array passed in, so updateProfiles reads current names and paths from those
		 * Profile objects.
		 */
		private Profile[] mProfiles;
		
		public ProfileAdapter(Context c, Profile[] profiles) {
			for (int i = 0; i < profiles.length; i++) {
				int resId = profiles[i].getBackgroundImageId();
				RelativeLayout singleProfile = makeSingleProfile(resId);
				this.mSingleProfiles[i] = singleProfile;
			}
			mProfiles = profiles;
			
			this.updateProfiles();
		}
		
		public void updateProfiles() {
			for (int i = 0; i < this.mSingleProfiles.length; i++) {
				RelativeLayout aSingleProfile = this.mSingleProfiles[i];
				Profile aProfile = this.getProfileAtPosition(i);
				
				TextView playerText = (TextView) aSingleProfile.findViewById(R.id.playerNameTextView);
				playerText.setText(aProfile.name);
				
				ImageView profileUserImageView = (ImageView) aSingleProfile.findViewById(R.id.singleProfileUserImageView);				
				String profileImagePath = aProfile.thumbnailPath();
				
				// A missing or undecodable thumbnail yields null and falls back to the camera
				// drawable.
				Bitmap profileBitmap = BitmapFactory.decodeFile(profileImagePath);				
				if(profileBitmap == null){
					profileUserImageView.setImageResource(R.drawable.camera);
				}else{
					profileUserImageView.setImageBitmap(profileBitmap);
				}
			}
		}
		
		public Profile getProfileAtPosition(int position) {
			return this.mProfiles[position];
		}

		public int getCount() {
			return this.mSingleProfiles.length;
		}

		public Object getItem(int position) {
			// Items are known by position alone; getItem returns the boxed position, so use
			// getProfileAtPosition for the Profile.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		
		private RelativeLayout makeSingleProfile(int resId) {
			RelativeLayout singleProfile = (RelativeLayout) sesameParentContext.getLayoutInflater().inflate(R.layout.singleprofilelayout, null, false);

			ImageView profileImage = (ImageView) singleProfile.findViewById(R.id.singleProfileImage);
			profileImage.setImageResource(resId);
			
			ImageView paperView = (ImageView) singleProfile.findViewById(R.id.singleProfilePaperView);
			
			ImageView profileUserImageView = (ImageView) singleProfile.findViewById(R.id.singleProfileUserImageView);
			
			// A zero-duration rotation filled before and after holds the paper at -11 degrees and
			// the photo at -13, pivoting on pixel (1, 1).
			RotateAnimation rotateAnimation = new RotateAnimation(-11, -11, 1, 1);
			rotateAnimation.setDuration(0);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setFillBefore(true);
			paperView.startAnimation(rotateAnimation);
			
			RotateAnimation rotateAnimation2 = new RotateAnimation(-13, -13, 1, 1);
			rotateAnimation2.setDuration(0);
			rotateAnimation2.setFillAfter(true);
			rotateAnimation2.setFillBefore(true);
			profileUserImageView.startAnimation(rotateAnimation2);
			
			TextView playerTextView = (TextView) singleProfile.findViewById(R.id.playerNameTextView);
			FontUtility.loadChalkdusterFont(sesameParentContext, playerTextView);
			
			return singleProfile;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Ignores convertView, so each position always gets its own prebuilt card.
			return this.mSingleProfiles[position];
		}
	}

}
