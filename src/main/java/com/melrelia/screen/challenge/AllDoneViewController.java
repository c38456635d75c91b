/*
 * Controller for a bonus screen that congratulates the player on finishing every challenge and
 * slides in from the bottom of the display. viewDidLoad fills in the message, hides one bonus
 * image per current completion and makes the whole content area a tap target. sesameParentContext
 * and profile must be set before loadView, because viewDidLoad and the animations use them. The
 * first tap toggles every challenge on the profile, saves the game, clears this controller's audio
 * and asks the delegate to continue. animateOut slides the view down and then tells the delegate
 * it is done.
 */
package com.melrelia.screen.challenge;

import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.CustomTextView;
import com.melrelia.utility.FontUtility;

import java.lang.ref.WeakReference;
import java.util.List;

public class AllDoneViewController extends SesameViewController
{
	/**
	 * Held weakly so this controller does not keep its delegate alive; getDelegate yields null
	 * once the delegate is gone or was never set.
	 */
	public WeakReference<Delegate> delegate;
	public Profile profile;
	private static Long animationDuration = 1000L;
	/**
	 * Set on the first tap so the toggling and delegate call in continueListener run once, however
	 * many taps follow.
	 */
	private boolean hasHappened = false;
	
	public Delegate getDelegate()
	{
		return (delegate != null) ? delegate.get() : null;
	}
			
	public AllDoneViewController()
	{
		super();
	}
	
	// click listener for the content view.
	public OnClickListener continueListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(!hasHappened )
			{
				Challenge[] allChallenges = Game.getSharedInstance().getAllChallenges();
				for (Challenge challenge : allChallenges)
				{
					// Every challenge in the game is toggled on the profile, and then one save
					// call writes the game.
					profile.toggleChallenge(challenge);
				}
				Game.getSharedInstance().save();

				// immediately clear the audio so nothing else can happen
				AudioManager.getSharedInstance().clearAudioForObject(AllDoneViewController.this);
				
				if (getDelegate() != null)
					getDelegate().continueAllDoneViewController(AllDoneViewController.this);
			}
			// make sure this doesn't happen again on repeated touches
			hasHappened = true;
		}
	};
	
	public void viewDidLoad()
	{
		CustomTextView bonusTextView = (CustomTextView)this.getView().findViewById(R.id.bonusTextView);
		
		String message = "You completed all the challenges! Ask a grown-up to add new challenges or do the challenges again!";				
		
		bonusTextView.setText(message);
		FontUtility.loadAppleCasualFont(sesameParentContext, bonusTextView);
				
		Integer[] imageViewIds = { R.id.bonusImageView1, R.id.bonusImageView2, R.id.bonusImageView3, R.id.bonusImageView4 };
		
		// Index i picks the matching bonus image. For example, two completions hide images 1 and 2
		// and leave 3 and 4 as the layout sets them.
		List<Completion> comps = profile.getCurrentJustCompletions();
		for (int i = 0; i < comps.size(); i++)
		{
			ImageView imageView = (ImageView)this.getView().findViewById(imageViewIds[i]);
			imageView.setVisibility(View.GONE);
		}
		
		RelativeLayout contentView = (RelativeLayout)this.getView().findViewById(R.id.contentView);
		contentView.setClickable(true); // eat up any touches
		contentView.setOnClickListener(this.continueListener);
	}
	
	
	public void animateIn()
	{
		Display display = sesameParentContext.getWindowManager().getDefaultDisplay();
		// Offsets are in pixels: the view starts one display height below its place and moves up
		// to it over animationDuration.
		TranslateAnimation animation = new TranslateAnimation(0, 0, display.getHeight(), 0);
		animation.setDuration(animationDuration);
		
		animation.setAnimationListener(new AnimationListener()
		{
			public void onAnimationEnd(Animation arg0) 
			{
				// play feedback after we are done animating in
				playFeedback();
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationStart(Animation animation)
			{
			}
		});
		
		this.getView().startAnimation(animation);
	}
	
	public void animateOut()
	{
		Display display = sesameParentContext.getWindowManager().getDefaultDisplay();
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, display.getHeight());
		animation.setDuration(animationDuration);
		
		animation.setAnimationListener(new AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				// hide the view and notify the delegate after we are done animating out
				if (getDelegate() != null)
				{
					// Without fillAfter the view would return to its place when the animation
					// ends, so it is hidden first; with no delegate it is left as is.
					getView().setVisibility(View.INVISIBLE);
					getDelegate().didAnimateOutAllDoneViewController(AllDoneViewController.this);
				}
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		});
		
		this.getView().startAnimation(animation);
	}	
	
	private void playFeedback()
	{
		// do nothing
	}

	@Override
	public int getViewId()
	{
		return R.layout.challenge_bonus_layout;
	}
	
	public interface Delegate
	{
		public void continueAllDoneViewController(AllDoneViewController controller);
		public void didAnimateOutAllDoneViewController(AllDoneViewController controller);
	}
}
