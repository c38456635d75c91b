/*
 * Shows one challenge card (its picture, block frame, tilted title and buttons) and reports
 * accept, complete and cancel taps to a weakly held delegate. The card has two modes chosen by
 * isCompletionView. Accept mode has a short inactivity limit, a description shown as text or read
 * aloud, and a help clip that wiggles the accept button. Completion mode has a longer limit, a
 * striped frame and a complete button. The caller must set profile, challenge and isCompletionView
 * before viewDidLoad, which reads them. Voice clips go through the shared AudioManager tagged with
 * this controller, and taps and exit animations clear them with clearAudioForObject(this); the
 * four turn animations flip the card in or out by collapsing it vertically while sliding it.
 */
package com.melrelia.screen.challenge;

import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.CustomTextView;
import com.melrelia.utility.FontUtility;
import com.melrelia.utility.GreyOnTouchListener;
import com.evrator.jcube.CViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ChallengeAcceptViewController extends SesameViewController
{
	/**
	 * Public, static and mutable, so the value is shared by every instance; each of the four turn
	 * animations reads it when it starts, so a change affects all later animations.
	 */
	public static Long cubeAnimationDuration = 700L;
	/**
	 * Start offset for the same four animations; with fillBefore set, the view holds its first
	 * frame during this wait.
	 */
	public static Long cubeAnimationDelay = 300L;
	/**
	 * Time in milliseconds that an auto-hidden description stays on screen.
	 */
	private static final long descriptionShowTime = 5000L;

	private ImageButton acceptButton;
	private ImageButton completeButton;
	private ImageButton cancelButton;
	private ImageButton questionButton;
	private ImageButton audioButton;
	
	private ImageView challengeImageView;
	private ImageView frameImageView;
	private TextView challengeTitleLabel;	
	private RelativeLayout challengeTitleGroup;
	
	private boolean hasAudio;
	/**
	 * Chosen by the caller before viewDidLoad; it sets the inactivity limit, which button appears,
	 * and which prompts playAndShowDescription and playTimeOutAudio use.
	 */
	public boolean isCompletionView;
	
	/**
	 * Collapsed end of the vertical scale in all four turn animations, shared as a static value.
	 */
	private static float zero_scale = .00001f;
	
	private boolean hasPlayedHelp;
	/**
	 * Travel distance for animatedTurnDownAway and animatedTurnUpTowards, computed in viewDidLoad,
	 * so those animations need the view loaded first.
	 */
	private float bottom;
	
	public Profile profile;
	public Challenge challenge;
	
	/**
	 * Held weakly so this controller does not keep its delegate alive; getDelegate yields null
	 * when the reference is unset or cleared, and every button handler checks for that.
	 */
	public WeakReference<ChallengeAcceptViewControllerDelegate> delegate;
	
	public ChallengeAcceptViewControllerDelegate getDelegate()
	{
		return (delegate != null ? delegate.get() : null);
	}

	@Override
	public void viewDidLoad()
	{
		// Completion mode gets the longer inactivity allowance, 90 against 20, in whatever unit
		// the inherited field is read in.
		this.inactivityTimeForTimeout = (this.isCompletionView ? 90 : 20);
		
		Display display = this.sesameParentContext.getWindowManager().getDefaultDisplay(); 
			
		this.getView().measure(display.getWidth(), display.getHeight());
		this.acceptButton = (ImageButton)this.getView().findViewById(R.id.challengeAcceptAcceptButton);
		this.completeButton = (ImageButton)this.getView().findViewById(R.id.challengeAcceptCompleteButton);
		this.cancelButton = (ImageButton)this.getView().findViewById(R.id.challengeAcceptCancelButton);
		this.questionButton = (ImageButton)this.getView().findViewById(R.id.challengeAcceptQuestionButton);
		this.audioButton = (ImageButton)this.getView().findViewById(R.id.challengeAcceptAudioButton);
		
		this.challengeImageView = (ImageView)this.getView().findViewById(R.id.challengeAcceptImageView);
		this.frameImageView = (ImageView)this.getView().findViewById(R.id.challengeAcceptBoxFrameImageView);
		this.challengeTitleLabel = (TextView)this.getView().findViewById(R.id.challengeTitleView);
		this.challengeTitleGroup = (RelativeLayout)this.getView().findViewById(R.id.challengeTitleGrouping);
		
		
		// Box size plus its top padding; for example 300 + 20 gives bottom = 320, so the card
		// slides one full box height.
		float boxHeight = this.sesameParentContext.getResources().getDimension(R.dimen.challenge_box_dimension);
		boxHeight += this.sesameParentContext.getResources().getDimension(R.dimen.challenge_box_top_padding);
		this.bottom = boxHeight;
		

		// The accept button stays hidden until the description is done, either when the read-aloud
		// clip ends in playDescription or right away in playAndShowDescription when there is no
		// audio.
		this.acceptButton.setVisibility(View.GONE);
		this.challengeTitleLabel.setVisibility(View.VISIBLE);
		
		//tilt the title and fade its background
		CustomTextView titleView = (CustomTextView) this.getView().findViewById(R.id.challengeTitleView);
		FontUtility.loadAppleCasualFont(this.sesameParentContext, titleView);
		// RotateAnimation(from, to, pivotX, pivotY) with equal angles and a zero duration, kept by
		// fillAfter, leaves the title tilted by a fixed 5.625 degrees about the pixel point (1,
		// 1).
		float rotateLabel = -(5.625f);
		Animation rotateTextAnimation = new RotateAnimation(rotateLabel, rotateLabel, 1, 1);
		rotateTextAnimation.setDuration(0);
		rotateTextAnimation.setFillAfter(true);
		titleView.startAnimation(rotateTextAnimation);

		ImageView titleBackground = (ImageView) this.getView().findViewById(R.id.challengeTitleBackgroundImageView);
		// Same zero-length trick as the title: fillAfter keeps the title background at 60 %
		// opacity.
		AlphaAnimation fadeAnimation = new AlphaAnimation(.6f, .6f);
		fadeAnimation.setDuration(0);
		fadeAnimation.setFillAfter(true);
		titleBackground.startAnimation(fadeAnimation);

		// Built-in challenges read their picture from the app's assets through a stream; custom
		// challenges decode it straight from a file path.
		if(!this.challenge.isCustomChallenge) {
			try
			{
				//full_image_path
				InputStream iosChallengeImage = this.sesameParentContext.getAssets().open(this.challenge.getFullImagePath());
				this.challengeImageView.setImageBitmap(BitmapFactory.decodeStream(iosChallengeImage));
				iosChallengeImage.close();
			}
			catch(IOException ioe)
			{
				//missing image leaves the view empty
			}
		}
		else
		{
			//custom challenge
			this.challengeImageView.setImageBitmap(BitmapFactory.decodeFile(this.challenge.getFullImagePath()));
		}
		
		//set block frame image from resources.
		this.frameImageView.setImageResource(this.challenge.getBlockFrameResourceId());
		
		// Completion mode swaps in the complete button and the striped frame; the accept button
		// stays hidden here, so playDescription does not run in this mode and cannot reveal it.
		if(this.isCompletionView)
		{
			this.acceptButton.setVisibility(View.GONE);
			((ImageView) this.getView().findViewById(R.id.challengeBoxStripedFrameImageView)).setVisibility(View.VISIBLE);
			this.completeButton.setVisibility(View.VISIBLE);
		}
		
		// Accept tap order: stop the timeout audio, clear this controller's clips, start a random
		// encouragement clip, then tell the delegate.
		this.acceptButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				ChallengeAcceptViewController.this.setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ChallengeAcceptViewController.this);
				// nextInt(9) returns 0 to 8, so each of the nine identifiers is equally likely;
				// for example 6 selects "082b".
				String[] encourageOptions = {"072","073", "076", "077", "080", "082", "082b", "082c", "082d"};
				int encourage = Game.getSharedInstance().getRandom().nextInt(encourageOptions.length);
				final AudioResource encAR = ChallengeAcceptViewController.this.profile.getAudioResourceForIdentifier(encourageOptions[encourage]);
				// The last argument is null here rather than this, unlike the controller's other
				// clips; the callback calls didPlay on the chosen resource.
				AudioManager.getSharedInstance().playAudio(encAR.getUrl(), new AudioManager.AudioBlock() {
					
					@Override
					public void invoke() {
						encAR.didPlay();
					}
				}, null);
				if(ChallengeAcceptViewController.this.getDelegate() != null)
				{
					ChallengeAcceptViewController.this.getDelegate().acceptChallengeAcceptViewController(ChallengeAcceptViewController.this);
				}
			}
		}));	
		// Complete and cancel do the same audio cleanup as accept but play no clip before handing
		// off to the delegate.
		this.completeButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				ChallengeAcceptViewController.this.setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ChallengeAcceptViewController.this);
				if(ChallengeAcceptViewController.this.getDelegate() != null)
				{
					ChallengeAcceptViewController.this.getDelegate().completeChallengeAcceptViewController(ChallengeAcceptViewController.this);
				}			
			}
		}));
		this.cancelButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				ChallengeAcceptViewController.this.setTimeOuterForAudio(null);
				AudioManager.getSharedInstance().clearAudioForObject(ChallengeAcceptViewController.this);
				if(ChallengeAcceptViewController.this.getDelegate() != null)
				{
					ChallengeAcceptViewController.this.getDelegate().cancelChallengeAcceptViewController(ChallengeAcceptViewController.this);
				}
			}
		}));

		// Shows the text with no auto-hide, so it stays until something calls hideDescription.
		this.questionButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				ChallengeAcceptViewController.this.showDescription(false);
			}
		}));
		this.audioButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// The audio button also reads the text aloud; showDescription(false) clears any
				// pending auto-hide, and the end of the clip hides the text.
				ChallengeAcceptViewController.this.playDescription();
				ChallengeAcceptViewController.this.showDescription(false);
			}
		}));
		
		//set hasAudio
		this.hasAudio = this.challenge.audioPath != null;
		// Exactly one of the two help buttons is visible: the audio button when the challenge has
		// an audio path, the question button otherwise.
		this.questionButton.setVisibility(this.hasAudio ? View.GONE : View.VISIBLE);
		this.audioButton.setVisibility(!this.hasAudio ? View.GONE : View.VISIBLE);
		
		//set the title from the challenge name.
		this.challengeTitleLabel.setText(this.challenge.name);
	}
	
	@Override
	public int getViewId()
	{
		return R.layout.challenge_accept_layout;
	}
	
	/**
	 * Shows the challenge's text over its picture. With autoHide it goes again after
	 * descriptionShowTime; otherwise it stays until hideDescription, and an earlier pending hide
	 * is dropped.
	 */
	private void showDescription(boolean autoHide)
	{
		TextView description = (TextView)this.getView().findViewById(R.id.textView1);
		description.setText(this.challenge.text);
		description.setVisibility(View.VISIBLE);
		description.removeCallbacks(this.hideDescriptionLater);
		if(autoHide)
		{
			// The same Runnable instance is posted here and removed above, which is why it is kept
			// in a field.
			description.postDelayed(this.hideDescriptionLater, descriptionShowTime);
		}
	}
	
	private Runnable hideDescriptionLater = new Runnable() {
		@Override
		public void run() {
			ChallengeAcceptViewController.this.hideDescription();
		}
	};
	
	private void hideDescription()
	{
		this.getView().findViewById(R.id.textView1).setVisibility(View.GONE);
	}

	/**
	 * The audio button is disabled so the clip cannot be restarted while it plays. The end
	 * callback switches to the UI thread to hide the text, re-enable the button, show the accept
	 * button and hide the title group.
	 */
	private void playDescription()
	{
		//play description audio
		this.audioButton.setEnabled(false);
		AudioManager.getSharedInstance().playAudio(this.challenge.getFullAudioPath(),new AudioManager.AudioBlock() {
			
			@Override
			public void invoke() {
				ChallengeAcceptViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ChallengeAcceptViewController.this.hideDescription();
						ChallengeAcceptViewController.this.audioButton.setEnabled(true);
						ChallengeAcceptViewController.this.acceptButton.setVisibility(View.VISIBLE);
						ChallengeAcceptViewController.this.challengeTitleGroup.setVisibility(View.INVISIBLE);
						
					}
				});
			}
		}, this);
	}
	
	/**
	 * In accept mode with audio, the text stays up until the clip ends. Without audio, it
	 * auto-hides after descriptionShowTime and the accept button appears at once. Accept mode then
	 * plays a help clip that wiggles the accept button. Completion mode plays clip 083 and wiggles
	 * the complete button instead.
	 */
	public void playAndShowDescription()
	{
		if(!this.isCompletionView)
		{
			if(this.hasAudio)
			{
				this.showDescription(false);
				this.playDescription();
			}
			else
			{
				this.showDescription(true);
				this.acceptButton.setVisibility(View.VISIBLE);
				this.challengeTitleGroup.setVisibility(View.INVISIBLE);
			}
		}

		if(!this.isCompletionView)
		{
			if(!this.hasPlayedHelp)
			{
				//grab one of the 4 audio choices to help kid
				String[] chooseOptions = {"063Comb", "064Comb", "065Comb", "066Comb"};
				// The profile chooses one of the four identifiers. Of the two callbacks, one
				// wiggles the accept button on the UI thread and the other reports the play back
				// with didPlay.
				final AudioResource chooseInstruct = this.profile.leastPlayedResourceOf(chooseOptions);
				//player play the help sound 
				AudioManager.getSharedInstance().playAudio(chooseInstruct.getUrl(), new AudioManager.AudioBlock() {
					
					@Override
					public void invoke() {
						ChallengeAcceptViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								CViewUtil.wiggleView(ChallengeAcceptViewController.this.acceptButton, 2, 1000, null);
							}
						});
					}
				}, new AudioManager.AudioBlock() {
			
					@Override
					public void invoke() {
						chooseInstruct.didPlay();
					}
				}, this);
				
			}
		}
		else
		{
			//player play the help sound 
			final AudioResource ar = this.profile.getAudioResourceForIdentifier("083");
			AudioManager.getSharedInstance().playAudio(ar.getUrl(), new AudioManager.AudioBlock() {
				
				@Override
				public void invoke() {
					ChallengeAcceptViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							CViewUtil.wiggleView(ChallengeAcceptViewController.this.completeButton, 2, 1000, null);
						}
					});
				}
			}, new AudioManager.AudioBlock() {
				
				@Override
				public void invoke() {
					ar.didPlay();
				}
			}, this);
		}
	}
	
	/**
	 * Clears this controller's clips. After cubeAnimationDelay, over cubeAnimationDuration, the
	 * view collapses vertically to zero_scale while sliding down by bottom. The hide listener
	 * disables the view at the start and makes it invisible at the end.
	 */
	public void animatedTurnDownAway()
	{
		AudioManager.getSharedInstance().clearAudioForObject(this);
		float y = this.bottom;
		// true makes the scale and the translation share one interpolator, so they stay in step.
		AnimationSet animationSet = new AnimationSet(true);
		Animation translateAnimation = new TranslateAnimation(0, 0, 0, y);
		ScaleAnimation zoomAnimation = new ScaleAnimation(1, 1, 1, zero_scale);//near zero rather than exactly zero
		animationSet.addAnimation(zoomAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(ChallengeAcceptViewController.cubeAnimationDuration);
		animationSet.setFillBefore(true);
		animationSet.setFillEnabled(true);
		animationSet.setStartOffset(ChallengeAcceptViewController.cubeAnimationDelay);
		animationSet.setAnimationListener(hideViewAfterAnimationListener);
		this.getView().startAnimation(animationSet);
	}
	
	/**
	 * Shared by both exit animations: it disables input as the flip starts and makes the view
	 * invisible once it ends.
	 */
	private Animation.AnimationListener hideViewAfterAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation)
		{
			ChallengeAcceptViewController.this.getView().setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			ChallengeAcceptViewController.this.getView().setEnabled(false);
		}
		
	};
	
	/**
	 * Shared by both entry animations: it re-enables the view at the start and sets it visible at
	 * the end.
	 */
	private Animation.AnimationListener showViewAfterAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation)
		{
			ChallengeAcceptViewController.this.getView().setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			ChallengeAcceptViewController.this.getView().setEnabled(true);
		}
		
	};
	
	/**
	 * Reverse of animatedTurnDownAway: it calls the inherited enableTimeOutAudio, then starts
	 * collapsed and offset by bottom and expands back into place.
	 */
	public void animatedTurnUpTowards()
	{
		this.enableTimeOutAudio();
		float y = this.bottom;
		AnimationSet animationSet = new AnimationSet(true);
		Animation translateAnimation = new TranslateAnimation(0, 0, y, 0);
		ScaleAnimation zoomAnimation = new ScaleAnimation(1, 1, zero_scale,1);//near zero rather than exactly zero
		animationSet.addAnimation(zoomAnimation);
		animationSet.addAnimation(translateAnimation);
		// fillBefore with fillEnabled keeps the view collapsed and offset during the start offset,
		// instead of showing it at full size before the flip begins.
		animationSet.setFillBefore(true);
		animationSet.setFillEnabled(true);
		animationSet.setDuration(ChallengeAcceptViewController.cubeAnimationDuration);
		animationSet.setStartOffset(ChallengeAcceptViewController.cubeAnimationDelay);
		animationSet.setAnimationListener(showViewAfterAnimationListener);
		
		this.getView().startAnimation(animationSet);
	}
	
	/**
	 * Like animatedTurnDownAway, but the distance comes from the content view's layout instead of
	 * bottom, so it is only meaningful after layout.
	 */
	public void animatedTurnUpAway()
	{
		AudioManager.getSharedInstance().clearAudioForObject(this);
		RelativeLayout relativeLayout = (RelativeLayout)this.getView().findViewById(R.id.challengeAcceptContentView);
		// Top edge plus top padding; for example, top 40 and padding 12 give a travel of 52 px.
		float y = relativeLayout.getTop() + relativeLayout.getPaddingTop();
		AnimationSet animationSet = new AnimationSet(true);
		Animation translateAnimation = new TranslateAnimation(0, 0, 0, y);
		ScaleAnimation zoomAnimation = new ScaleAnimation(1, 1, 1,zero_scale);//near zero rather than exactly zero

		animationSet.addAnimation(zoomAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setFillBefore(true);
		animationSet.setFillEnabled(true);
		animationSet.setStartOffset(ChallengeAcceptViewController.cubeAnimationDelay);
		animationSet.setDuration(ChallengeAcceptViewController.cubeAnimationDuration);	
		animationSet.setAnimationListener(hideViewAfterAnimationListener);
		this.getView().startAnimation(animationSet);
	}

	/**
	 * Entry counterpart of animatedTurnUpAway, using the same layout-derived distance and the show
	 * listener.
	 */
	public void animatedTurnDownTowards()
	{
		this.enableTimeOutAudio();
		RelativeLayout relativeLayout = (RelativeLayout)this.getView().findViewById(R.id.challengeAcceptContentView);
		float y = relativeLayout.getTop() + relativeLayout.getPaddingTop();
		AnimationSet animationSet = new AnimationSet(true);
		Animation translateAnimation = new TranslateAnimation(0, 0, y, 0);
		ScaleAnimation zoomAnimation = new ScaleAnimation(1, 1, zero_scale,1);//near zero rather than exactly zero
		animationSet.addAnimation(zoomAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(ChallengeAcceptViewController.cubeAnimationDuration);
		animationSet.setFillBefore(true);
		animationSet.setFillEnabled(true);
		animationSet.setStartOffset(ChallengeAcceptViewController.cubeAnimationDelay);
		animationSet.setAnimationListener(showViewAfterAnimationListener);
		this.getView().startAnimation(animationSet);
	}

	/**
	 * Picks the least-played prompt for the current mode and highlights the button that prompt
	 * matches. The accept and complete buttons wiggle; the cancel, question or audio button gets a
	 * bounce pulse instead.
	 */
	@Override
	public void playTimeOutAudio()
	{
		
		
		AudioResource leastPlayedAudio;
		String[] options;
		final View highlightingView;
		if(!isCompletionView)
		{
			//3 cases
			options = new String[]{"068Comb", "063Comb", "069Comb", "070Comb", "071Comb"};
			leastPlayedAudio = this.profile.leastPlayedResourceOf(options);
			String[] redButtonVOs = new String[]{"070Comb", "069Comb"}; 
			String[] blueButtonVOs = new String[]{"068Comb", "071Comb"}; 
			// Accept mode: 070Comb and 069Comb point at cancel, 068Comb and 071Comb point at
			// whichever help button is visible, and anything else (063Comb) points at accept.
			if(Arrays.asList(redButtonVOs).contains(leastPlayedAudio.identifier)) {
				highlightingView = this.cancelButton;
			} else if(Arrays.asList(blueButtonVOs).contains(leastPlayedAudio.identifier)) {
				if(this.questionButton.getVisibility() == View.VISIBLE) {
					highlightingView = this.questionButton;
				} else {
					highlightingView = this.audioButton;
				}
			} else {
				highlightingView = this.acceptButton;
			}
		}
		else
		{
			//3 cases
			options = new String[]{"083", "085Comb", "087Comb"};
			leastPlayedAudio = this.profile.leastPlayedResourceOf(options);
			// Completion mode: 083 points at complete, 085Comb points at the visible help button,
			// and 087Comb falls through to cancel.
			if(leastPlayedAudio.identifier.equals("083")) {
				highlightingView = this.completeButton;
			} else if(leastPlayedAudio.identifier.equals("085Comb")) {
				if(this.questionButton.getVisibility() == View.VISIBLE) {
					highlightingView = this.questionButton;
				} else {
					highlightingView = this.audioButton;
				}
			} else {
				highlightingView = this.cancelButton;
			}
		}
		// The first callback highlights on the UI thread; the second records the play with didPlay
		// so the profile can weigh later choices.
		AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {
			
				@Override
				public void invoke() {
					ChallengeAcceptViewController.this.sesameParentContext.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(highlightingView == ChallengeAcceptViewController.this.acceptButton ||
									(highlightingView == ChallengeAcceptViewController.this.completeButton)) {
								CViewUtil.wiggleView(highlightingView, 2, 1000, null);
							} else {
								CViewUtil.bouncePulseView(highlightingView, 1.1f, 1000, null);
							}
						}
					});
				}
				}, new AudioManager.AudioBlock() {
				
						@Override
						public void invoke() {
							leastPlayedAudio.didPlay();
						}
			}, this);
	}
	
}
