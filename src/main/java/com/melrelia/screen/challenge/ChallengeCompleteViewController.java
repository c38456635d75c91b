/*
 * Runs the challenge-complete screen. The congratulation text depends on whether the challenge is
 * a super challenge. The "not finished" and camera buttons each clear this controller's audio and
 * then hand off to the delegate. animateIn slides the view up from below, starts the timeout audio
 * and plays a congratulation clip. animateOut slides it down and tells the delegate once it is
 * gone. challenge and profile must be set before viewDidLoad and animateIn run, because both read
 * them without a null check.
 */
package com.melrelia.screen.challenge;

import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Challenge;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.CustomTextView;
import com.melrelia.utility.FontUtility;
import com.melrelia.utility.GreyOnTouchListener;

import java.lang.ref.WeakReference;

public class ChallengeCompleteViewController extends SesameViewController {

	/**
	 * Both slides reuse the accept screen's cube animation duration and delay.
	 */
	private static Long animationDuration = ChallengeAcceptViewController.cubeAnimationDuration;
	private static Long animationDelay = ChallengeAcceptViewController.cubeAnimationDelay;
	
	public Challenge challenge;
	/**
	 * Held weakly, so this controller does not keep its owner alive; getDelegate returns null when
	 * none was set or the owner has been collected.
	 */
	public WeakReference<ChallengeCompleteViewControllerDelegate> delegate;
	public Profile profile;
	
	public ChallengeCompleteViewControllerDelegate getDelegate() {
		return (delegate != null)? delegate.get() : null;
	}
	
	@Override
	public void viewDidLoad() {
		
		CustomTextView congrats = (CustomTextView)getView().findViewById(R.id.challengeCompleteText);
		if(challenge.isSuperChallenge()){
			congrats.setText("Super job!\n\nLet\u2019s get a picture of your accomplishment.");
		}
		else{
			congrats.setText("Great job!\n\nLet\u2019s get a picture of your accomplishment.");
		}
		FontUtility.loadAppleCasualFont(sesameParentContext, congrats);
		
		ImageButton notFinished = (ImageButton)getView().findViewById(R.id.notFinishedButton);
		notFinished.setOnTouchListener(new GreyOnTouchListener(chooseNotFinishedListener));
		
		ImageButton camera = (ImageButton)getView().findViewById(R.id.pictureButton);
		camera.setOnTouchListener(new GreyOnTouchListener(chooseTakePictureListener));
	}

	@Override
	public int getViewId() {
		return R.layout.challenge_complete_layout;
	}
	
	public View.OnClickListener chooseTakePictureListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Audio is cleared before the delegate is called, so clips from this screen stop at
			// the handoff; a delegate must be set here because this call is not guarded the way
			// animateOut's is.
			AudioManager.getSharedInstance().clearAudioForObject(ChallengeCompleteViewController.this);
			setTimeOuterForAudio(null);
			getDelegate().takePictureInChallengeCompleteViewController(ChallengeCompleteViewController.this);
		}
	};
	
	public View.OnClickListener chooseNotFinishedListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AudioManager.getSharedInstance().clearAudioForObject(ChallengeCompleteViewController.this);
			setTimeOuterForAudio(null);
			getDelegate().notFinishedInChallengeCompleteViewController(ChallengeCompleteViewController.this);
		}
	};

	public void animateIn() {
		Display display = sesameParentContext.getWindowManager().getDefaultDisplay();
		// TranslateAnimation takes absolute pixel offsets, so on a display 1280 px tall the view
		// starts 1280 px below its resting place and rises to it.
		TranslateAnimation tAnim = new TranslateAnimation(0, 0, display.getHeight(), 0);
		tAnim.setDuration(animationDuration);
		tAnim.setStartOffset(animationDelay);
		getView().startAnimation(tAnim);
		// The timeout audio is enabled first, then a congratulation clip plays right away.
		enableTimeOutAudio();
		playCongratulate();
	}
	
	public void animateOut() {
		Display display = sesameParentContext.getWindowManager().getDefaultDisplay();
		// Mirrors animateIn: the view moves from rest to one display height lower.
		TranslateAnimation tAnim = new TranslateAnimation(0, 0, 0, display.getHeight());
		tAnim.setDuration(animationDuration);
		tAnim.setStartOffset(animationDelay);
		tAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is hidden and the owner notified only when a delegate is still present;
				// without one, the view stays visible after the slide ends.
				if (getDelegate() != null) {
					getView().setVisibility(View.INVISIBLE);
					getDelegate().didAnimateOutChallengeCompleteViewController(ChallengeCompleteViewController.this);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		getView().startAnimation(tAnim);
	}
	
	@Override
	public void playTimeOutAudio() {
		// The profile picks whichever of these four clips it has played least, and the completion
		// block records the play with didPlay, so over time the prompts rotate.
		String ids[] = new String[] { "092Comb", "094Comb", "093Comb", "095Comb" };
		final AudioResource ar = profile.leastPlayedResourceOf(ids);
		AudioManager.getSharedInstance().playAudio(ar.getUrl(), 
				new AudioManager.AudioBlock() {
					@Override public void invoke() { ar.didPlay(); }
				},
				ChallengeCompleteViewController.this); 
	}
	
	private void playCongratulate() {
		// Same least-played rotation over three congratulation clips; the block records each play
		// against the profile.
		String ids[] = new String[] { "088", "089", "090" };
		final AudioResource ar = profile.leastPlayedResourceOf(ids);
		AudioManager.getSharedInstance().playAudio(ar.getUrl(), 
				new AudioManager.AudioBlock() {
					@Override public void invoke() { ar.didPlay(); }
				},
				this); 
	}
}
