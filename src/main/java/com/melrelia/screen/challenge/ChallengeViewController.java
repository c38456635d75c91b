/*
 * Runs the challenge screen: a 3D scene shows either four challenge cubes or one super cube, and a
 * tap on a cube starts a modal flow of overlay controllers stacked in modalContainerLayout. The
 * flow goes from an accept card to a confirm card, then a completion card, then a photo chosen
 * through activity results. Once the photo arrives, the completion is recorded, the cube explodes,
 * and a bonus, super or all-done payoff may follow. The acceptingSceneTouches flag and the overlay
 * fields are shared state: the flag gates cube taps, and the overlay fields mark which overlays
 * are live. Voice scripts are picked from the profile's audio resources, either at random or by
 * least play count, and are played through the shared AudioManager.
 */
package com.melrelia.screen.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Challenge;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.model.Video;
import com.melrelia.scene.ChallengeScene;
import com.melrelia.scene.ChallengeSceneCubeAnimationDelegate;
import com.melrelia.screen.SesameViewController;
import com.melrelia.screen.parenttips.ParentTipsListViewActivity;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.ImagePickerActivity;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.SesameNotificationManager;
import com.melrelia.utility.SesamePhotoActivity;
import com.melrelia.utility.SesamePivotCamera;
import com.evrator.jcube.ArrayUtil;
import com.evrator.jcube.CViewUtil;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.math.Vector3;
import com.evrator.jcube.math.cMath;
import com.evrator.jcube.path.Bezier3;
import com.evrator.jimmersion.scene.iSceneNode;
import com.evrator.jimmersion.scene3d.iModelNode;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChallengeViewController extends SesameViewController
	implements ChallengeAcceptViewControllerDelegate, ChallengeSceneCubeAnimationDelegate, ChallengeCompleteViewControllerDelegate,
	ChallengeBonusPayoffViewControllerDelegate, AllDoneViewController.Delegate
	{
	
	/**
	 * Gate for cube taps. selectCubeIndex sets it false. It is set back to true only when the cube
	 * returns to the mat or a completion explodes, so taps made during the modal flow are ignored.
	 */
	private boolean acceptingSceneTouches = true;
	static float CHALLENGE_ACCEPT_FADE_TIME = 0.5f;
	static float kNotificationFireTime = 1800;
	
	
	
	/**
	 * Held weakly. getDelegate returns null when nothing is set or the referent has been cleared.
	 */
	public WeakReference<ChallengeViewControllerDelegate> delegate;
	public Profile profile;
	
	private RelativeLayout challengeView;
	private ImageButton galleryButton;
	public ChallengeScene challengeScene;
	
	private ChallengeAcceptViewController challengeAcceptVC;
	/**
	 * A second accept controller with isCompletionView set. It serves as the confirm card that
	 * flips in after the first card is accepted.
	 */
	private ChallengeAcceptViewController challengeConfirmVC;
	private ChallengeCompleteViewController challengeCompleteVC;
	private AllDoneViewController allDoneVC;
	private ChallengeBonusPayoffViewController challengeBonusVC;
	
	private RelativeLayout modalContainerLayout;
	
	private RelativeLayout menuTray;
	private LinearLayout menuPopoutTrayContentView;
	private ImageButton menuButton, homeButton, tipButton, resetButton,
			menuButtonOpen;
	
	private SeekBar elmoSlider;
	/**
	 * Compared against progress/max. With a max of 100, progress 99 gives 0.99 and passes, while
	 * progress 98 gives 0.98 and does not.
	 */
	static final float ELMO_SLIDER_VALUE_THRESHHOLD = 0.98f;
	/**
	 * Ensures the ding plays once per crossing of the threshold. It is cleared when the value
	 * drops back or the thumb is released.
	 */
	private boolean didNotifyOfAboveSliderThreshhold;

	private ImageView galleryOverlayImageView;
	private TextView galleryStickersLabel;
	
	/**
	 * Set when a challenge cube is tapped, and null when the tapped cube held a completion.
	 * userDidSelectImageForCompletion reads it to record the completion.
	 */
	private Challenge currentChallenge;
	/**
	 * Written by userDidSelectImageForCompletion and read by willCompleteChallenge, which hands it
	 * to the explode animation.
	 */
	private Completion challengeCompletion;

	public SesamePivotCamera camera;
	public Vector3 originalCameraPosition;
	
	public ChallengeViewControllerDelegate getDelegate() {
        return (this.delegate != null) ? this.delegate.get() : null;
	}
    @Override
    public void viewDidLoad()
    {
        // The unit of this timeout value is set by the SesameViewController base class.
        this.inactivityTimeForTimeout = 10;
        this.challengeView = (RelativeLayout)this.getView().findViewById(R.id.challengeView);
    	this.modalContainerLayout = (RelativeLayout)this.getView().findViewById(R.id.challengeModalContainerLayout);
        // Replaced at the end of viewDidLoad by a new Vector3 built from the camera position. The
        // slider offsets the camera from that stored value.
        this.originalCameraPosition = this.camera.position;
        
        this.galleryButton = (ImageButton) this.getView().findViewById(R.id.challengeGalleryButton);
        this.galleryButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Without a delegate the tap does nothing, and the timeout audio keeps running.
        		if (getDelegate() != null) {
					// Passing null to setTimeOuterForAudio stops the inactivity voice before the
					// screen changes. The home, tip and navigation paths below do the same.
					ChallengeViewController.this.setTimeOuterForAudio(null);
    	        	getDelegate().navigateToGalleryFromChallengeViewController(ChallengeViewController.this);
        		}
        	}
        }));
        
        this.galleryOverlayImageView = (ImageView) this.getView().findViewById(R.id.challengeGalleryOverlayImageView);
        this.galleryStickersLabel = (TextView) this.getView().findViewById(R.id.challengeStickersLabel);
        
        this.menuTray = (RelativeLayout)this.getView().findViewById(R.id.challengeMenuView);
        this.menuPopoutTrayContentView = (LinearLayout)this.getView().findViewById(R.id.challengeMenuPopoutTrayContentView);
        this.menuButton = (ImageButton)this.getView().findViewById(R.id.challengeMenuButton);
        this.menuButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ChallengeViewController.this.toggleMenuVisibility();
            }
        }));
        this.menuButtonOpen = (ImageButton)this.getView().findViewById(R.id.challengeMenuButtonOpen);
        this.menuButtonOpen.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) { 
            	ChallengeViewController.this.toggleMenuVisibility();
            }
        }));
        this.homeButton = (ImageButton)this.getView().findViewById(R.id.challengeHomeButton);
        this.homeButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
				ChallengeViewController.this.setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ChallengeViewController.this);

				if (getDelegate() != null) {
        			getDelegate().navigateToProfileFromChallengeViewController(ChallengeViewController.this);
				}

        	}
        }));
        this.tipButton = (ImageButton)this.getView().findViewById(R.id.challengeTipButton);
        this.tipButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {

				ChallengeViewController.this.setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ChallengeViewController.this);

        		Intent intent = new Intent(ChallengeViewController.this.sesameParentContext, ParentTipsListViewActivity.class);
        		Bundle bundle = new Bundle();
                // The tips activity receives the profile's identity under the "profile" extra.
                bundle.putInt("profile", ChallengeViewController.this.profile.identity);
                intent.putExtras(bundle);
                ChallengeViewController.this.sesameParentContext.startActivity(intent);
        	}
        }));
        this.resetButton = (ImageButton)this.getView().findViewById(R.id.challengeResetButton);
        this.resetButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
            public void onClick(View v) {

            	AlertDialog.Builder builder = new AlertDialog.Builder(ChallengeViewController.this.sesameParentContext);
            	builder.setMessage("Do you want to reset the currently completed challenges?")
            	       .setCancelable(true)
            	       .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            	           @Override
            	           public void onClick(DialogInterface dialog, int id) {
		            		   // Touch blocks are removed before the scene rebuilds its cubes,
		            		   // then attached again to whatever cube nodes the scene holds after
		            		   // setChallenges or setSuperChallenge.
		            		   ChallengeViewController.this.unregisterForCubeTouches();
		           				ChallengeViewController.this.profile.resetCurrentChallenges();
		           				if (ChallengeViewController.this.profile.isSuperChallenge()) {
		           					// In super mode the scene takes only the first current
		           					// challenge. continueAllDoneViewController takes the last one
		           					// instead.
		           					ChallengeViewController.this.challengeScene.setSuperChallenge((Challenge)ChallengeViewController.this.profile.getCurrentChallenges().get(0), ChallengeViewController.this.sesameParentContext);
		           				}
		           				else {
		           					ChallengeViewController.this.challengeScene.setChallenges(ChallengeViewController.this.profile.getCurrentChallenges(), ChallengeViewController.this.sesameParentContext);
		           				}
		           				ChallengeViewController.this.registerForCubeTouches();
		           				
		           				
		           				// Closes the menu tray, on the UI thread, 400 ms after the reset is confirmed.
		           				Timer timer = new Timer();	
		           				timer.schedule(new TimerTask() {
		           					@Override
		           					public void run() {
		           	        			ChallengeViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
		           	        				public void run() {
		           	        					ChallengeViewController.this.toggleMenuVisibility();
		           	        				}
		           	        			});
		           	        		}
		           				}, 400);
            	           }
            	       })
            	       .setNegativeButton("Don't Reset", new DialogInterface.OnClickListener() {
            	           @Override
            	           public void onClick(DialogInterface dialog, int id) {
            	                 // do nothing
            	           }
            	       });
            	AlertDialog alert = builder.create();
            	alert.show();

            }
        }));
        
        this.elmoSlider = (SeekBar)this.getView().findViewById(R.id.challengeElmoSlider);
        this.elmoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	// Set while the thumb slides back, so the programmatic setProgress calls don't move
        	// the camera or ring the ding in onProgressChanged.
        	boolean animatingSeekBar = false;
        	@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
        	@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
        		animatingSeekBar = true;
				
				// Normalises the thumb to the range 0..1. For example, progress 50 of a max of 100
				// gives 0.5.
				float value = ((float)seekBar.getProgress())/((float)seekBar.getMax());
				
				ChallengeViewController.this.unregisterForCubeTouches();
				// Pulling the thumb nearly to the end refreshes the current challenges, so the
				// scene is rebuilt with a new set. A release below the threshold only re-registers
				// the touches.
				if (value > ELMO_SLIDER_VALUE_THRESHHOLD) {
					ChallengeViewController.this.profile.refreshCurrentChallenges();
					if (ChallengeViewController.this.profile.isSuperChallenge()) {
					  List<Object> currentChallenges = ChallengeViewController.this.profile.getCurrentChallenges(); 
   					  ChallengeViewController.this.challengeScene.setSuperChallenge((Challenge)currentChallenges.get(0), ChallengeViewController.this.sesameParentContext);
   					}
   					else {
   					  ChallengeViewController.this.challengeScene.setChallenges(ChallengeViewController.this.profile.getCurrentChallenges(), ChallengeViewController.this.sesameParentContext);
   				    }
				}
				ChallengeViewController.this.registerForCubeTouches();

                // The thumb slides back from the progress at release.
                final int releasedProgress = seekBar.getProgress();

				final Timer timer = new Timer();
				
				// slide the thumb back to zero in a few steps
				TimerTask timerTask = new TimerTask() {
					// The task ticks at 0, 50, 100 and 150 ms. Ticks 1 to 3 set the progress to
					// released − (tick/4)·released, so a release at 100 yields 75, 50 and 25. Tick
					// 4 sets the progress to 0, clears the animating flag and cancels the timer.
					int elapseTime = 0;
					int elapseTarget = 4;
					
					@Override
					public void run() {
						elapseTime++;
						if (elapseTime == elapseTarget) {
							seekBar.setProgress(0);
							animatingSeekBar = false;
							timer.cancel();
						}
						else {
							int newProgress = releasedProgress-(int)(((float)elapseTime/(float)elapseTarget)*releasedProgress);
							seekBar.setProgress(newProgress);
						}
					}
				};
				timer.scheduleAtFixedRate(timerTask, 0, 50);
				
				// A straight path from wherever the slider left the camera back to its stored
				// position.
				Bezier3 returnPath = Bezier3.linearBezier(ChallengeViewController.this.camera.position, ChallengeViewController.this.originalCameraPosition);
				ChallengeViewController.this.camera.beginAnimatingLookPath(0.18f, returnPath, null, null);
				didNotifyOfAboveSliderThreshhold = false;
        	}
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (animatingSeekBar) return;
				float value = ((float)progress)/((float)seekBar.getMax());

				// The camera slides only along x. At value 0.5 it sits 0.455 units right of the
				// stored position, and at value 1 it sits 0.91 units right.
				Vector3 cameraOffsetPosition = new Vector3(0.91f,0,0);
				
				ChallengeViewController.this.camera.position = originalCameraPosition.addedWith(cameraOffsetPosition.multipliedBy(value));
				
				if (value > ELMO_SLIDER_VALUE_THRESHHOLD) {
					if (!didNotifyOfAboveSliderThreshhold) {
						AudioManager.getSharedInstance().sliderDing();
						didNotifyOfAboveSliderThreshhold = true;
					}
				}
				else {
					didNotifyOfAboveSliderThreshhold = false;
				}

        	}
        });
        this.registerForCubeTouches();
        // Stores the camera position after setup. The slider's offsets and the return path are
        // both measured from this value.
        this.originalCameraPosition = new Vector3(this.camera.position);
    }
    @Override
    public int getViewId() {
    	return R.layout.challengelayout;
    }
    
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // The first stage of the photo flow. The picker reports which source the user chose, and
        // each source is started with its own request code, which comes back here later.
        if (requestCode == ImagePickerActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                int returnValue = data.getExtras().getInt(ImagePickerActivity.RESULT_CODE);

                if (returnValue == ImagePickerActivity.CHOOSE_OWN_PHOTO) {

                	Intent intent = new Intent(this.sesameParentContext, SesamePhotoActivity.class);

                	// The photo activity is given both target paths up front. For TAKEN_OWN_PHOTO,
                	// no image is saved in this method.
                	intent.putExtra(SesamePhotoActivity.PHOTO_ACTIVITY_TYPE_KEY, SesamePhotoActivity.PhotoActivityType.CompletionPhotoActivity.ordinal());
                	intent.putExtra(SesamePhotoActivity.PROFILE_ID, this.profile.getNumId());
                	intent.putExtra(SesamePhotoActivity.FILEPATH_KEY,this.profile.createNextGalleryImagePath());
                	intent.putExtra(SesamePhotoActivity.FILEPATH_KEY2,this.profile.createNext3dImagePath());

                	this.sesameParentContext.startActivityForResult(intent, ImagePickerActivity.TAKEN_OWN_PHOTO);

                } else if (returnValue == ImagePickerActivity.CHOOSE_MY_PHOTOS) {
                	Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    this.sesameParentContext.startActivityForResult(Intent.createChooser(intent, "Select Picture"), ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY);
                } else if (returnValue == ImagePickerActivity.CHOOSE_SESAME_GALLERY) {

                	Intent intent = new Intent(this.sesameParentContext, SesameGalleryActivity.class);
                	this.sesameParentContext.startActivityForResult(intent, ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY);

                }
            }
        } else if (requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY || requestCode == ImagePickerActivity.TAKEN_OWN_PHOTO || requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY) {
        	if (resultCode == Activity.RESULT_OK) {
            	
                if (requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY) {

            		 Uri selectedImage = data.getData();
            	        try {
            	               
							// A system-picker result is a content Uri, so the image is read
							// through the ContentResolver and decoded before it is saved to both
							// paths.
							InputStream imageStream = this.sesameParentContext.getContentResolver().openInputStream(selectedImage);
	            	        Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
	            	        
							SesamePhotoActivity.saveCompletionPhotos(this.sesameParentContext, yourSelectedImage, this.profile.createNextGalleryImagePath(),this.profile.createNext3dImagePath());

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
            		
                } else if (requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY) {

                	// The in-app gallery returns a drawable resource id, which is decoded from the
                	// app's resources.
                	int rId = data.getExtras().getInt(SesameGalleryActivity.CHOSEN_RESOURCE_KEY);
            	
                	Bitmap theBitmap = BitmapFactory.decodeResource(this.sesameParentContext.getResources(), rId);
                	SesamePhotoActivity.saveCompletionPhotos(this.sesameParentContext, theBitmap, this.profile.createNextGalleryImagePath(),this.profile.createNext3dImagePath());

            	} 
                
                this.userDidSelectImageForCompletion();
            }
        }
    }
    
	/**
	 * The scene invokes this callback when the cube has returned to the mat. View changes are
	 * posted to the UI thread. The callback hides the overlay container, restarts the idle and
	 * explanation audio, and reopens cube taps.
	 */
	@Override
	public void didAnimateCubeBackToMat() {
		this.sesameParentContext.runOnUiThread(new Runnable() {
			public void run() {
				ChallengeViewController.this.modalContainerLayout.setVisibility(View.INVISIBLE);
				ChallengeViewController.this.enableTimeOutAudio();
				ChallengeViewController.this.playChallengeExplanation();
				ChallengeViewController.this.acceptingSceneTouches = true;
			}
		});
		
	}
	
	/**
	 * Runs after the explode animation. It re-enables the buttons that
	 * userDidSelectImageForCompletion disabled and picks what comes next. A super challenge goes
	 * to the super payoff, a fully completed set goes to the bonus payoff, and otherwise the
	 * cards' container is hidden, the gradient shown, and the sticker script and timeout audio play.
	 */
	private void didExplodeChallengeWithCompletion(Completion theCompletion) {
		Log.d(null,"didExplode challenge in challengeviewcontroller");
		this.galleryButton.setEnabled(true);
		this.menuButton.setEnabled(true);

		// Touch blocks are reattached because the explode may have changed the scene's cubes. Each
		// payoff branch leaves the modal container visible with its own overlay.
		this.registerForCubeTouches();
		if (this.profile.isSuperChallenge()) {
			this.showSuperBonusPayoff();
		}
		else if (this.profile.currentChallengesAllCompleted()) {
			this.showBonusPayoff();
		}
		else {
			this.modalContainerLayout.setVisibility(View.INVISIBLE);
			this.getDelegate().showGradientForChallengeViewController(this);
			this.playFinishedChallengeExplanation();
			this.enableTimeOutAudio();
		}
		
		this.updateStickerCount();
		
		this.acceptingSceneTouches = true;
	}

	/**
	 * The delegate hears of the fade only after the animation ends. Audio owned by this controller
	 * is cleared at the start of the fade.
	 */
	public void fadeOut() {
        AudioManager.getSharedInstance().clearAudioForObject(this);
		Animation animation = AnimationUtils.loadAnimation(this.sesameParentContext, R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
		  @Override public void onAnimationStart(Animation animation) { /* nothing */ }
		  @Override public void onAnimationRepeat(Animation animation) { /* nothing */ }
		  @Override
		  public void onAnimationEnd(Animation animation) {
			  if (ChallengeViewController.this.getDelegate() != null) {
  	        	ChallengeViewController.this.getDelegate().didFadeOutChallengeViewController(ChallengeViewController.this);
			  }
		  }
		 });
		this.challengeView.startAnimation(animation);
	}
	
	private void checkIfAllChallengesFinished ()
	{
		// The all-done card appears only when the profile and the scene both have no challenges
		// left and no accept, confirm, complete or bonus overlay is live. This check keeps it from
		// stacking over another card.
		if ((this.profile.getChallenges() == null || this.profile.getChallenges().size() == 0) && (this.challengeScene.challenges == null || this.challengeScene.challenges.size() == 0) && this.challengeCompleteVC == null && this.challengeAcceptVC == null && this.challengeBonusVC == null && this.challengeConfirmVC == null) {
			this.allDoneVC = new AllDoneViewController();
			this.allDoneVC.delegate = new WeakReference<AllDoneViewController.Delegate>(this);
			this.allDoneVC.profile = this.profile;
			this.modalContainerLayout.setVisibility(View.VISIBLE);
			this.addModalOverlayView(this.allDoneVC);				
			Animation animation = AnimationUtils.loadAnimation(this.sesameParentContext, android.R.anim.fade_in);
			this.modalContainerLayout.startAnimation(animation);
			this.allDoneVC.animateIn();
			this.setTimeOuterForAudio(null);
            AudioManager.getSharedInstance().clearAudioForObject(this);
			
			// Timeout and queued audio are stopped first, so script "105" plays on its own.
			AudioManager.getSharedInstance().playAudio(this.profile.getAudioResourceForIdentifier("105").getUrl(), null, this);
		}
	}
	
	/**
	 * The all-done check runs when the fade-in animation ends, after the explanation audio has
	 * already been started.
	 */
	public void fadeIn() {
		this.enableTimeOutAudio();
		this.playChallengeExplanation();

		Animation animation = AnimationUtils.loadAnimation(this.sesameParentContext, R.anim.fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
		@Override 
		public void onAnimationStart(Animation animation) { /* nothing */ }
		@Override
		public void onAnimationEnd(Animation animation) {
			ChallengeViewController.this.checkIfAllChallengesFinished();
			 
		}
		@Override public void onAnimationRepeat(Animation animation) { /* nothing */ }
		});
		this.challengeView.startAnimation(animation);
		this.updateStickerCount();
		
		
	}
	
	public void showSuperBonusPayoff ()  {
   		this.setTimeOuterForAudio(null);
		AudioManager.getSharedInstance().clearAudioForObject(this);

		// The video comes from the first entry in the profile's just-completed list. It is
		// unlocked before navigating so that the gallery can show it.
		Video theVideo = this.profile.getCurrentJustCompletions().get(0).challenge.video;
		
		this.profile.unlockVideo(theVideo);
		
		// The navigation's fade-out clears this controller's audio, so the line is queued after it.
		this.delegate.get().navigateToGalleryFromChallengeViewController(this);
		// The least-played pick among the three lines spreads repeats. The completion block marks
		// the chosen line as played.
		String[] options = {"132","133","134"};
		final AudioResource leastPlayed = this.profile.leastPlayedResourceOf(options); 
		AudioManager.getSharedInstance().playAudio(leastPlayed.getUrl(), new AudioManager.AudioBlock() {
			@Override public void invoke() {
				leastPlayed.didPlay();
			}}, this);
	}
	
	
	public void showBonusPayoff ()  {
		
		// While challengeBonusVC is non-null, checkIfAllChallengesFinished won't stack the
		// all-done card on top. didAnimateOutBonusPayoffViewController clears the field.
		this.challengeBonusVC = new ChallengeBonusPayoffViewController();
		this.challengeBonusVC.delegate = new WeakReference<ChallengeBonusPayoffViewControllerDelegate>(this);
		this.challengeBonusVC.profile = this.profile;
		this.modalContainerLayout.setVisibility(View.VISIBLE);
		this.addModalOverlayView(this.challengeBonusVC);				
		Animation animation = AnimationUtils.loadAnimation(this.sesameParentContext, android.R.anim.fade_in);
		this.modalContainerLayout.startAnimation(animation);
		this.challengeBonusVC.animateIn();
	}
	
	/**
	 * A null cube is skipped. In super mode the four regular cubes may be absent, and in normal
	 * mode the super cube may be absent.
	 */
	private void safeSetOnTouchDown(iModelNode theCube, iSceneNode.TouchBlock theBlock) {
		if (theCube != null) {
			theCube.onTouchDownBlock = theBlock;
		}
	}
	
	private void unregisterForCubeTouches() {
		this.safeSetOnTouchDown(this.challengeScene.superCube, null);
		this.safeSetOnTouchDown(this.challengeScene.cube1, null);
		this.safeSetOnTouchDown(this.challengeScene.cube2, null);
		this.safeSetOnTouchDown(this.challengeScene.cube3, null);
		this.safeSetOnTouchDown(this.challengeScene.cube4, null);
	}
	
	/**
	 * Old blocks are cleared first, so a cube never keeps a stale block. Super mode listens only
	 * on the super cube, as index 5. Normal mode listens on the four cubes, as indices 1 to 4.
	 */
	private void registerForCubeTouches() {
		this.unregisterForCubeTouches();
		if (this.profile.isSuperChallenge()) {
			this.safeSetOnTouchDown(this.challengeScene.superCube, new iSceneNode.TouchBlock() {
				@Override public void invoke() {
					if (ChallengeViewController.this.acceptingSceneTouches) {
						ChallengeViewController.this.selectCubeIndex(5);
					}
				}
			});
		}
		else {
			this.safeSetOnTouchDown(this.challengeScene.cube1, new iSceneNode.TouchBlock() {
				@Override public void invoke() {
					if (ChallengeViewController.this.acceptingSceneTouches) {
						ChallengeViewController.this.selectCubeIndex(1);
					}
				}
			});
			this.safeSetOnTouchDown(this.challengeScene.cube2, new iSceneNode.TouchBlock() {
				@Override public void invoke() {
					if (ChallengeViewController.this.acceptingSceneTouches) {
						ChallengeViewController.this.selectCubeIndex(2);
					}
				}
			});
			this.safeSetOnTouchDown(this.challengeScene.cube3, new iSceneNode.TouchBlock() {
				@Override public void invoke() {
					if (ChallengeViewController.this.acceptingSceneTouches) {
						ChallengeViewController.this.selectCubeIndex(3);
					}
				}
			});
			this.safeSetOnTouchDown(this.challengeScene.cube4, new iSceneNode.TouchBlock() {
				@Override public void invoke() {
					if (ChallengeViewController.this.acceptingSceneTouches) {
						ChallengeViewController.this.selectCubeIndex(4);
					}
				}
			});
		}
	}
	
	private void selectCubeIndex(final int index)  {
		// The gate closes before the work is posted to the UI thread, so a second tap that lands
		// before the posted work runs is dropped.
		this.acceptingSceneTouches = false;
		this.sesameParentContext.runOnUiThread(new Runnable() {
			public void run() {
				ChallengeViewController.this.selectCubeIndexAlreadyOnMain(index);		 
			}
		});
	}
	
	/**
	 * The overlay gets the parent context before its view loads inside the container. A null
	 * controller is ignored.
	 */
	private void addModalOverlayView(SesameViewController overlayController) {
		if (overlayController != null) {
			overlayController.sesameParentContext = this.sesameParentContext;
			overlayController.loadView(this.sesameParentContext, this.modalContainerLayout);
			View newView = overlayController.getView();
			this.modalContainerLayout.addView(newView);
		}
	}
	
	/**
	 * A null controller is ignored, so callers may pass fields that have already been cleared.
	 */
	private void removeModalOverlayView(SesameViewController overlayController) {
		if (overlayController != null) {
			View oldView = overlayController.getView();
			this.modalContainerLayout.removeView(oldView);
		}
	}
	
	/**
	 * The fade runs only for a view that isn't visible, so repeated calls don't restart it. The
	 * view becomes visible when the animation starts, and fill-after keeps it at full alpha.
	 */
	private void fadeInView(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			AlphaAnimation fadeAnim = new AlphaAnimation(0,1);
			
			fadeAnim.setDuration(1000);
			fadeAnim.setFillAfter(true);

			fadeAnim.setFillAfter(true);
			fadeAnim.setFillEnabled(true);
			fadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
				
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}

			});
			view.setAnimation(fadeAnim);
		}
	}
	
	private void toggleMenuVisibility() {
		// Any fade still running is cancelled first, so a quick second tap starts from the current
		// state. The menu button's visibility decides the direction: a visible button fades out
		// while the tray fades in.
		if (this.menuButton.getAnimation() != null) {
			this.menuButton.getAnimation().cancel();
		}
		if (this.menuPopoutTrayContentView.getAnimation() != null) {
			this.menuPopoutTrayContentView.getAnimation().cancel();
		}
		if (this.menuButton.getVisibility() == View.VISIBLE) {
			this.fadeOutView(this.menuButton);
			this.fadeInView(this.menuPopoutTrayContentView);
		}
		else {
			this.fadeInView(this.menuButton);
			this.fadeOutView(this.menuPopoutTrayContentView);
		}
	}
	
	/**
	 * The fade runs only for a visible view. The view is set INVISIBLE when the 800 ms fade ends,
	 * and until then getVisibility still reports VISIBLE.
	 */
	private void fadeOutView(final View view) {
		if (view.getVisibility() == View.VISIBLE) {
			AlphaAnimation fadeAnim = new AlphaAnimation(1,0);

			fadeAnim.setDuration(800);
			fadeAnim.setFillEnabled(true);
			fadeAnim.setFillBefore(false);
			fadeAnim.setFillAfter(true);
			fadeAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
				}
			});
			
			
			view.setAnimation(fadeAnim);
		}
	}
	
	private void selectCubeIndexAlreadyOnMain(final int index) {
		this.setTimeOuterForAudio(null);
		AudioManager.getSharedInstance().clearAudioForObject(this);
		// Three tap acknowledgements are rotated by play count. This script is passed no owner
		// object, while the earlier clear targets audio owned by this controller.
		final AudioResource ar = this.profile.leastPlayedResourceOf(new String[]{"020b","020c","020d"});
		AudioManager.getSharedInstance().playAudio(ar.getUrl(), new AudioManager.AudioBlock() {
		@Override public void invoke() {
			ar.didPlay();
		}}, null);
		
		// The scene returns either a Completion, when the cube already holds a finished challenge,
		// or a Challenge.
		Object challengeOrCompletion = this.challengeScene.challengeForCubeIndex(index);
		
		if (Completion.class.isInstance(challengeOrCompletion)) {
			// quick cut to completed
			Completion completion = (Completion) challengeOrCompletion;
			// The profile records which completion to show off, and the gallery is then opened for
			// it.
			this.profile.wantsToShowOffCompletion = completion;

			this.getDelegate().navigateToGalleryFromChallengeViewController(this);

			this.currentChallenge = null;
		}
		else {
			Challenge challenge = (Challenge)challengeOrCompletion;
			this.currentChallenge = challenge;
		
			final iModelNode cube = this.challengeScene.cubeForCubeIndex(index);
			this.challengeScene.animateTouchOnCube(cube, this.camera);
			
			this.challengeAcceptVC = new ChallengeAcceptViewController();
			this.challengeAcceptVC.delegate = new WeakReference<ChallengeAcceptViewControllerDelegate>(this);
			this.challengeAcceptVC.challenge = challenge;
			this.challengeAcceptVC.profile = this.profile;
			
			this.modalContainerLayout.setVisibility(View.VISIBLE);
			
			this.addModalOverlayView(this.challengeAcceptVC);
			
			
			// The gradient is hidden and the slider and menu fade out while the card covers the
			// scene. Both cancel paths and the completion path fade them back in.
			this.getDelegate().hideGradientForChallengeViewController(this);
			
			this.fadeOutView(this.elmoSlider);
			this.fadeOutView(this.menuTray);
			
			Animation animation = AnimationUtils.loadAnimation(this.sesameParentContext, R.anim.cube_face_fade_in);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					// The card starts its description only after the container's cube-face fade
					// has finished.
					ChallengeViewController.this.challengeAcceptVC.playAndShowDescription();
				}
			});
			
			this.challengeAcceptVC.getView();
			
			this.modalContainerLayout.startAnimation(animation);
		}
	}
	
	@Override
	public void playTimeOutAudio() {
		// With completions on record, a script is drawn uniformly at random. One extra
		// count-specific line is appended for counts of 1, 2 or 3. For example, a count of 2 adds
		// "120", so each of the 8 options has a 1/8 chance.
		if (this.profile.hasCurrentCompletedChallenges()) {

			String[] options = {"116Comb","117","118","122","123", "025Comb", "021"};
			
			int numCompleted = this.profile.numberOfCompletedChallenges();
			if (numCompleted == 1) {
				options = ArrayUtil.arrayByAddingObject(options,"119");
			}
			else if (numCompleted == 2) {
				options = ArrayUtil.arrayByAddingObject(options,"120");
			}
			else if (numCompleted == 3) {
				options = ArrayUtil.arrayByAddingObject(options,"121");
			}
			
			int randOption = Game.getSharedInstance().getRandom().nextInt(options.length);
			final AudioResource playResource = this.profile.getAudioResourceForIdentifier(options[randOption]);
			
// These identifiers use the playAudio overload that takes two blocks. The first block is empty and
// the second marks the script as played.
if (playResource.identifier.equals("025Comb")
 || playResource.identifier.equals("025AltComb")
 || playResource.identifier.equals("021")
 || playResource.identifier.equals("021Alt")
) {
	AudioManager.getSharedInstance().playAudio(playResource.getUrl(), new AudioManager.AudioBlock() {
		@Override public void invoke() {}
	}, new AudioManager.AudioBlock() {
		@Override public void invoke() {
			playResource.didPlay();
		}}, this);
}
else {
			AudioManager.getSharedInstance().playAudio(playResource.getUrl(), new AudioManager.AudioBlock() {
			@Override public void invoke() {
				playResource.didPlay();
			}}, this);
}
		}
		else {
			// Without completions, the least-played of the seven idle scripts is chosen, which
			// rotates through them over time.
			String[] options = {"023","024","024Alt", "025Comb", "025AltComb", "021" , "021Alt"};
			final AudioResource leastPlayedAudio = this.profile.leastPlayedResourceOf(options);
			
			if (leastPlayedAudio.identifier.equals("023")) {
				// "023" is followed by a second part, the least-played of two follow-ups. That
				// part's first block animates the hot blocks.
				final AudioResource leastPlayedAudioPart2 = this.profile.leastPlayedResourceOf(new String[]{"023_comb","023Alt"});
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}}, this);
					
					AudioManager.getSharedInstance().playAudio(leastPlayedAudioPart2.getUrl(), new AudioManager.AudioBlock() {
					@Override public void invoke() {
						ChallengeViewController.this.challengeScene.animateHotBlocks();
					}}, new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudioPart2.didPlay();
					}}, this);
			}
			else if (leastPlayedAudio.identifier.equals("024") || leastPlayedAudio.identifier.equals("024Alt")) {
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {
				@Override public void invoke() {
					ChallengeViewController.this.challengeScene.animateHotBlocks();
				}}, new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}}, this);
			}
			else {
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {
				@Override public void invoke() {
					
				}}, new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}}, this);
			}
		}
	}
	
	private void playChallengeExplanation() {
		String[] options;
		// Normal mode plays, in list order, every one of the four intro scripts that has never
		// played. For example, if "018a" and "020b" have already played, "018bAlt" then "018c" are
		// passed to playAudio. Super mode always plays "028".
		if (!this.profile.isSuperChallenge()) {
			String[] optionsFull = {"018a","018bAlt","018c", "020b"};
			final List<String> optionsFilteredList = new ArrayList<String>();
			for (String option : optionsFull) {
			  if (this.profile.getAudioResourceForIdentifier(option).playCount < 1) {
			    optionsFilteredList.add(option);
			  }
			}
			options = new String[optionsFilteredList.size()];
			optionsFilteredList.toArray(options);
			//if every script has already played, play a directions script
			if (options.length <= 0) {
				AudioResource least = this.profile.leastPlayedResourceOf(new String[]{"020a","023"});
				// With every intro used up, the less-played of the two direction scripts is played
				// alone.
				options = new String[]{(String)least.identifier};
			}
		}
		else {
			options = new String[]{"028"};
		}
		for (String option : options) {
			final AudioResource ar = this.profile.getAudioResourceForIdentifier(option);
			AudioManager.getSharedInstance().playAudio(ar.getUrl(), new AudioManager.AudioBlock() {
				@Override public void invoke() {
					ar.didPlay();
				}}, this);
		}
	}
	
	private void playFinishedChallengeExplanation() {
		//queue up the script for choosing a sticker
		String[] options = null;
		int numCompleted = this.profile.numberOfCompletedChallenges();
		AudioResource ar;
		
		// For the first completion, "112" plays while it has never played. After that, the
		// less-played of "113" and "115a" is used. Counts 2 and 3 each alternate between their own
		// pair.
		if (numCompleted == 1) {
			ar = this.profile.getAudioResourceForIdentifier("112");
			if (ar.playCount > 0) {
				options = new String[]{"113","115a"};
			}
			else {
				options = new String[]{(String)ar.identifier};
			}
		}
		else if (numCompleted == 2) {
			options = new String[]{"114","115b"};
		}
		else if (numCompleted == 3) {
			options = new String[]{"115","115c"};
		}
		ar = this.profile.leastPlayedResourceOf(options);
		
		final AudioResource resource = ar;
		AudioManager.getSharedInstance().playAudio(ar.getUrl(), new AudioManager.AudioBlock() {
			@Override public void invoke() {
				resource.didPlay();
			}}, this);
		
		this.playAnotherStickerVOForCompleted(numCompleted);
	}
	
	/**
	 * A count of 0 or 1 selects "123a", and higher counts select "123b". "123c" is always passed
	 * to playAudio after it. Neither call records a play.
	 */
	private void playAnotherStickerVOForCompleted(final int numCompleted) {
				String identifier = "123b";

				if (numCompleted <= 1) {
					identifier = "123a";
				}
				final AudioResource arPart1 = ChallengeViewController.this.profile.getAudioResourceForIdentifier(identifier);
				AudioManager.getSharedInstance().playAudio(arPart1.getUrl(), new AudioManager.AudioBlock() {
					@Override public void invoke() {}}, this);
				
				final AudioResource arPart2 = ChallengeViewController.this.profile.getAudioResourceForIdentifier("123c");
				AudioManager.getSharedInstance().playAudio(arPart2.getUrl(), new AudioManager.AudioBlock() {
					@Override public void invoke() {}}, this);
	}
	
	private void updateStickerCount() {
        // The badge and its count appear only when new stickers exist. Otherwise both are GONE, so
        // they take no layout space.
        boolean hasNewStickers = (this.profile.newStickersInGallery > 0);
        this.galleryOverlayImageView.setVisibility(hasNewStickers ? View.VISIBLE : View.GONE);
        this.galleryStickersLabel.setVisibility(hasNewStickers ? View.VISIBLE : View.GONE);
        this.galleryStickersLabel.setText(Integer.toString(this.profile.newStickersInGallery));
	}

	@Override
	public void cancelChallengeAcceptViewController(
			ChallengeAcceptViewController acaVC) {
        // A cancel from the confirm card flips back to the accept card, and no overlay is removed.
        // A cancel from the accept card tears the flow down, and the cube goes back to the mat.
        if (acaVC.isCompletionView) {
        	this.challengeAcceptVC.animatedTurnDownTowards();
        	this.challengeConfirmVC.animatedTurnDownAway();
        } else {
        	this.getDelegate().showGradientForChallengeViewController(this);
        	// The confirm card is dropped at once. The accept card stays until the fade-out ends,
        	// then is removed before the cube animation.
        	this.removeModalOverlayView(this.challengeConfirmVC);
        	this.challengeConfirmVC = null;
        	// Only audio owned by the accept card is cleared, such as its description.
        	AudioManager.getSharedInstance().clearAudioForObject(this.challengeAcceptVC);
        	
        	Animation cubeAnimation = AnimationUtils.loadAnimation(this.sesameParentContext, R.anim.cube_face_fade_out);
			cubeAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
		        	ChallengeViewController.this.removeModalOverlayView(ChallengeViewController.this.challengeAcceptVC);
		        	ChallengeViewController.this.challengeAcceptVC = null;

		        	// Passing this controller as the scene delegate routes the end of the
		        	// animation to didAnimateCubeBackToMat, which hides the container and reopens
		        	// taps.
		        	ChallengeViewController.this.challengeScene.animateCubeBackToMat(ChallengeViewController.this);
		        	ChallengeViewController.this.fadeInView(ChallengeViewController.this.elmoSlider);
					ChallengeViewController.this.fadeInView(ChallengeViewController.this.menuTray);
				}
			});
			this.modalContainerLayout.startAnimation(cubeAnimation);
		}
	}

	@Override
	public void acceptChallengeAcceptViewController(
			ChallengeAcceptViewController acaVC) {

		acaVC.animatedTurnUpAway();
		
		// The confirm card is built once and reused. After a cancel from the confirm card it still
		// exists, and accepting again just flips it back up.
		if (this.challengeConfirmVC == null) {
            Challenge challenge = acaVC.challenge;
            
            this.challengeConfirmVC = new ChallengeAcceptViewController();
            this.challengeConfirmVC.isCompletionView = true;
            this.challengeConfirmVC.delegate = new WeakReference<ChallengeAcceptViewControllerDelegate>(this);
            this.challengeConfirmVC.challenge = challenge;
            this.challengeConfirmVC.profile = this.profile;
            
           	this.addModalOverlayView(this.challengeConfirmVC);
            Display display = this.sesameParentContext.getWindowManager().getDefaultDisplay();
            // The view is measured against the display size right after it is added to the
            // container, before the turn-up animation starts.
            this.challengeConfirmVC.getView().measure(display.getWidth(), display.getHeight());
		}
        this.challengeConfirmVC.animatedTurnUpTowards();
        
        Timer timer = new Timer();		
        timer.schedule(new TimerTask() {
        	@Override
        	public void run() {
        		// The card may have been torn down during the 1.5 s wait, so it is checked again
        		// before its description plays.
        		if (ChallengeViewController.this.challengeConfirmVC != null) {
        			ChallengeViewController.this.challengeConfirmVC.playAndShowDescription();
        		}
        	}
        }, 1500);

	}

	@Override
	public void completeChallengeAcceptViewController(
			ChallengeAcceptViewController acaVC) {
		// A completion card left from an earlier attempt is removed before a new one replaces it,
		// so two never stack.
		if (this.challengeCompleteVC != null) {
			this.removeModalOverlayView(this.challengeCompleteVC);
		}
		this.challengeCompleteVC = new ChallengeCompleteViewController();
		this.challengeCompleteVC.challenge = acaVC.challenge;
		this.challengeCompleteVC.profile = acaVC.profile;
		this.challengeCompleteVC.delegate = new WeakReference<ChallengeCompleteViewControllerDelegate>(this);
    	this.addModalOverlayView(this.challengeCompleteVC);
    	
    	acaVC.animatedTurnUpAway();
    	this.challengeCompleteVC.animateIn();
	}

	private void willCompleteChallenge() {
    	if (this.profile.isSuperChallenge()) {
        	AudioManager.getSharedInstance().playSuperExplode();
    	}
        else {
        	AudioManager.getSharedInstance().playNormalExplode();
        }

		String[] congratsOptions = {"104","105","106","107","108","109","110","111","111b","111c","111d","111e"};
		
		// The random index is bounded by 0 and length−1 of the twelve congratulation lines, so it
		// stays inside the array.
		int congratsLine = cMath.randIntInRange(0, congratsOptions.length-1);
		final AudioResource congrats = this.profile.getAudioResourceForIdentifier(congratsOptions[congratsLine]);
		AudioManager.getSharedInstance().playAudio(congrats.getUrl(), new AudioManager.AudioBlock() {
			@Override public void invoke() {
				congrats.didPlay();
			}}, this);

		// The completion is captured in a final local so the explode callback passes the value
		// from this moment to didExplodeChallengeWithCompletion.
		final Completion completion = this.challengeCompletion;

		// The explode callback is posted to the UI thread because
		// didExplodeChallengeWithCompletion touches views.
		this.challengeScene.explodeChallengeCompletion(this.sesameParentContext, this.challengeCompletion, new Runnable() {
			public void run() {
				ChallengeViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ChallengeViewController.this.didExplodeChallengeWithCompletion(completion);
							}
						});
								

			}
		});

// Normal mode only: after 2.4 s the gallery badge pulses, and the sticker count is refreshed
// through the Runnable passed to pulseView.
if (!this.profile.isSuperChallenge()) {
		Timer timerGallery = new Timer();
		timerGallery.schedule(new TimerTask() {
			@Override
			public void run() {
			ChallengeViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			CViewUtil.pulseView(ChallengeViewController.this.galleryOverlayImageView, 1.2f, 0, new Runnable() {
			@Override
			public void run() {
			ChallengeViewController.this.updateStickerCount();
			}
			}	, null);
			}
			});
			}
		}, 2400);
}
	}

	@Override
	public void notFinishedInChallengeCompleteViewController(
			ChallengeCompleteViewController ccvc) {
		ccvc.animateOut();
		// The confirm card flips back toward the user while the completion card animates out.
		this.challengeConfirmVC.animatedTurnDownTowards();
	}

	@Override
	public void didAnimateOutChallengeCompleteViewController(
			ChallengeCompleteViewController ccvc) {
    	// The completion card is removed only after its exit animation, and the field is cleared
    	// for the next attempt.
    	this.removeModalOverlayView(this.challengeCompleteVC);
    	this.challengeCompleteVC = null;
	}

	@Override
	public void takePictureInChallengeCompleteViewController(
			ChallengeCompleteViewController ccvc) {
		// The picker's result returns through onActivityResult under REQUEST_CODE, which starts
		// the chosen photo source.
		Intent imagePickerIntent = new Intent(this.sesameParentContext.getApplicationContext(), ImagePickerActivity.class);
        this.sesameParentContext.startActivityForResult(imagePickerIntent, ImagePickerActivity.REQUEST_CODE);

	}

	@Override
	public void didContinueBonusPayoffViewController(
			ChallengeBonusPayoffViewController cbpVC) {
		cbpVC.animateOut();
		// The container background is used as a TransitionDrawable. A 500 ms transition runs while
		// the card leaves, and didAnimateOutBonusPayoffViewController resets it.
		TransitionDrawable transitionDrawable = (TransitionDrawable)this.modalContainerLayout.getBackground();
		transitionDrawable.startTransition(500);
		this.getDelegate().showGradientForChallengeViewController(this);
	}

	@Override
	public void didAnimateOutBonusPayoffViewController(
			ChallengeBonusPayoffViewController cbpVC) {
		// The transition is reset so the background starts from its first layer the next time a
		// payoff shows.
		TransitionDrawable transitionDrawable = (TransitionDrawable)this.modalContainerLayout.getBackground();
		transitionDrawable.resetTransition();
		
		this.removeModalOverlayView(cbpVC);
		this.challengeBonusVC = null;
		
		this.modalContainerLayout.setVisibility(View.INVISIBLE);
		
		// The profile is flagged so that the sticker prompt can play once the gallery opens. The
		// current challenges are reset only after navigation has started.
		this.profile.wantsToPromptStickerVO = true;
		this.setTimeOuterForAudio(null);
        this.getDelegate().navigateToGalleryFromChallengeViewController(ChallengeViewController.this);
        this.profile.resetCurrentChallenges();

	}
	
	private void userDidSelectImageForCompletion()
    {
        // The notification is scheduled for currentChallenge, which was set when the cube was
        // tapped.
        SesameNotificationManager.getSharedInstance().scheduleNotificationForChallenge(currentChallenge);
        
        // The gallery and menu buttons stay disabled until didExplodeChallengeWithCompletion
        // re-enables them after the explode.
        this.galleryButton.setEnabled(false);
        this.menuButton.setEnabled(false);
        
        // The completion is recorded using the image names the profile currently holds. It is
        // stored for willCompleteChallenge to explode.
        this.challengeCompletion = this.profile.completeChallenge(this.currentChallenge,this.profile.current3dImageName,this.profile.currentGalleryImageName);
        
        // All three cards are removed and their fields cleared. This also lets the all-done check
        // pass later.
        this.removeModalOverlayView(this.challengeAcceptVC);
        this.challengeAcceptVC = null;
        
        this.removeModalOverlayView(this.challengeConfirmVC);
        this.challengeConfirmVC = null;
        
        this.removeModalOverlayView(this.challengeCompleteVC);
        this.challengeCompleteVC = null;
        
        Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				ChallengeViewController.this.removeModalOverlayView(ChallengeViewController.this.challengeCompleteVC);
				ChallengeViewController.this.challengeCompleteVC = null;
				
				// A separate delegate is used here instead of this controller, so the container
				// isn't hidden and taps stay closed. The explode starts once the cube reaches the
				// mat, and the slider and menu fade in on the UI thread.
				ChallengeViewController.this.challengeScene.animateCubeBackToMat(new ChallengeSceneCubeAnimationDelegate() {
					public void didAnimateCubeBackToMat() {
			        	ChallengeViewController.this.willCompleteChallenge();
			        	
			        	ChallengeViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
			        		@Override
							public void run() {
				        		ChallengeViewController.this.fadeInView(ChallengeViewController.this.elmoSlider);
				        		ChallengeViewController.this.fadeInView(ChallengeViewController.this.menuTray);
			        		}
			        	});
					}
				});
						            }
		}, 1000);
        
    }
	
    //// AllDone
    
	@Override
	public void continueAllDoneViewController(AllDoneViewController advc) {
		// The scene is rebuilt like a reset, with touch blocks detached first and reattached
		// afterwards. In super mode the last current challenge is used.
		this.unregisterForCubeTouches();
				
		this.profile.resetCurrentChallenges();
		if (this.profile.isSuperChallenge()) {
			this.challengeScene.setSuperChallenge((Challenge)this.profile.getCurrentChallenges().get(this.profile.getCurrentChallenges().size()-1), cGlobal.getApplicationContext());
		}
		else {
			this.challengeScene.setChallenges(this.profile.getCurrentChallenges(), cGlobal.getApplicationContext());
		}
		this.registerForCubeTouches();

		advc.animateOut();
		// This mirrors the bonus continue path: the background transition and gradient start now,
		// and cleanup waits for didAnimateOutAllDoneViewController.
		TransitionDrawable transitionDrawable = (TransitionDrawable)this.modalContainerLayout.getBackground();
		transitionDrawable.startTransition(500);
		this.getDelegate().showGradientForChallengeViewController(this);
	}

	@Override
	public void didAnimateOutAllDoneViewController(AllDoneViewController advc) {
		TransitionDrawable transitionDrawable = (TransitionDrawable)this.modalContainerLayout.getBackground();
		transitionDrawable.resetTransition();
		
		// Cleanup matches the bonus path: the overlay is removed, the container hidden, the
		// sticker prompt flagged, and then the gallery is opened and the challenges reset.
		this.removeModalOverlayView(advc);
		
		this.modalContainerLayout.setVisibility(View.INVISIBLE);
		
		this.profile.wantsToPromptStickerVO = true;
		this.setTimeOuterForAudio(null);
        this.getDelegate().navigateToGalleryFromChallengeViewController(ChallengeViewController.this);
        this.profile.resetCurrentChallenges();
	}

}
