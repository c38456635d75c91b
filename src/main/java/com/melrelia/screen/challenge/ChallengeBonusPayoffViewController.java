/*
 * Shows the bonus screen after challenges are completed: a count sentence and up to four
 * thumbnails of the stickers just earned, taken from the profile. animateIn slides the view up
 * from below the display and only then starts two voice clips, tagged with this controller. The
 * second clip's callback reports the screen as gone through timeOut. A tap anywhere on the content
 * clears the clips and calls didContinueBonusPayoffViewController. animateOut slides the view back
 * down, hides it and notifies the delegate.
 */
package com.melrelia.screen.challenge;

import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Completion;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.CustomTextView;
import com.melrelia.utility.FontUtility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class ChallengeBonusPayoffViewController extends SesameViewController
{
	/**
	 * Milliseconds for both the slide in and the slide out.
	 */
	private static Long animationDuration = 1000L;
	
	public Profile profile;
	
	public WeakReference<ChallengeBonusPayoffViewControllerDelegate> delegate;
	
	public ChallengeBonusPayoffViewControllerDelegate getDelegate()
	{
		return (this.delegate != null ? this.delegate.get() : null);
	}
	
	/**
	 * Attached to the whole content view in viewDidLoad, so any tap on the screen continues after
	 * stopping this controller's clips.
	 */
	public View.OnClickListener continueListener = new View.OnClickListener()
	{
			@Override
			public void onClick(View v)
			{
				AudioManager.getSharedInstance().clearAudioForObject(ChallengeBonusPayoffViewController.this);
				ChallengeBonusPayoffViewController.this.getDelegate().didContinueBonusPayoffViewController(
						ChallengeBonusPayoffViewController.this);
			}
	};
	
	@Override
	public void viewDidLoad()
	{
		CustomTextView label = (CustomTextView) this.getView().findViewById(R.id.bonusTextView);
		FontUtility.loadAppleCasualFont(this.sesameParentContext, label);
		// The count picks the wording: 1 gives the singular sentence, and 3 gives "You completed 3
		// challenges and earned some new stickers."
		int numComplete = this.profile.numberOfCompletedChallenges();
		if(numComplete == 1) {
			label.setText("You completed a challenge and earned a new sticker.");
		} else {
			label.setText("You completed "+numComplete+" challenges and earned some new stickers.");
		}
		
		//draw 4 thumbnails of new stickers
		Integer[] imageViewIds = new Integer[] { R.id.bonusImageView1, R.id.bonusImageView2, R.id.bonusImageView3,
				R.id.bonusImageView4 };
		
		
		// Completion i fills the i-th of the four image views; each view becomes visible only
		// after its bitmap is set.
		List<Completion> comps = profile.getCurrentJustCompletions();
		
		// One missing asset, or a completion with no sticker left to reward, stops the loop, so
		// later thumbnails stay unset; the exception is only printed.
		try
		{
			for(int i=0; i<comps.size(); i++) {
				ImageView iv = (ImageView) this.getView().findViewById(imageViewIds[i]);
				InputStream instream = this.sesameParentContext.getAssets().open(comps.get(i).getRewardedSticker().thumbPath);
				iv.setImageBitmap(BitmapFactory.decodeStream(instream));
				instream.close();
				iv.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		RelativeLayout contentView = (RelativeLayout) this.getView().findViewById(R.id.contentView);
		// Made clickable so the layout itself receives the taps that continueListener handles.
		contentView.setClickable(true);
		contentView.setOnClickListener(this.continueListener);
	}

	@Override
	public int getViewId() {
		return R.layout.challenge_bonus_layout;
	}

	public void animateIn()
	{
		Display display = this.sesameParentContext.getWindowManager().getDefaultDisplay(); 
		// Starts one display height below its place and slides up; the feedback clips start only
		// in onAnimationEnd, so they play after the screen has arrived.
		Animation translateAnimation = new TranslateAnimation(0, 0, display.getHeight(), 0);
		translateAnimation.setDuration(ChallengeBonusPayoffViewController.animationDuration);
		translateAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				ChallengeBonusPayoffViewController.this.playFeedback();
			}
		});
		this.getView().startAnimation(translateAnimation);
	}
	
	public void animateOut()
	{
		Display display = this.sesameParentContext.getWindowManager().getDefaultDisplay(); 
		// Slides down by one display height; the hide and the delegate call happen only at the
		// end, and only when a delegate is still set.
		Animation translateAnimation = new TranslateAnimation(0, 0, 0, display.getHeight());
		translateAnimation.setDuration(animationDuration);
		translateAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(ChallengeBonusPayoffViewController.this.getDelegate() != null)
				{
					ChallengeBonusPayoffViewController.this.getView().setVisibility(View.INVISIBLE);
					ChallengeBonusPayoffViewController.this.getDelegate().didAnimateOutBonusPayoffViewController(
							ChallengeBonusPayoffViewController.this);
				}
			}
		});
		this.getView().startAnimation(translateAnimation);
	}
	
	/**
	 * Leaves without the slide-out: it clears the clips and reports didAnimateOut directly.
	 */
	private void timeOut()
	{
		AudioManager.getSharedInstance().clearAudioForObject(this);
		this.getDelegate().didAnimateOutBonusPayoffViewController(this);
	}
	
	private void playFeedback()
	{
		//two clips. call didPlay on each
		
		String[] part1With4Challenges = {"124", "125", "126"};
		String[] part1Other = {"125", "126"};
		// Exactly four completions use the three-clip pool that adds "124"; any other count uses
		// the two-clip pool.
		String[] part1 = (profile.numberOfCompletedChallenges() == 4 ? part1With4Challenges: part1Other);
		
		String[] part2 = {"127", "128", "129", "130", "131"};
		
		// Each part is chosen by the profile and marked with didPlay from its own callback; both
		// clips are tagged with this, the object continueListener passes to clearAudioForObject.
		final AudioResource part1AR = profile.leastPlayedResourceOf(part1);
		final AudioResource part2AR = profile.leastPlayedResourceOf(part2);
		AudioManager.getSharedInstance().playAudio(part1AR.getUrl(), new AudioManager.AudioBlock()
		{
			@Override
			public void invoke()
			{
				part1AR.didPlay();
			}
		}, this);
		AudioManager.getSharedInstance().playAudio(part2AR.getUrl(), new AudioManager.AudioBlock()
		{
			@Override
			public void invoke()
			{
				part2AR.didPlay();
				// Ending the screen from the second clip's callback means it closes on its own
				// after the feedback if nobody taps.
				ChallengeBonusPayoffViewController.this.timeOut();
			}
		}, this);
	}
}
