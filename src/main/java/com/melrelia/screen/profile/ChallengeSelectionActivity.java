/*
 * Lets a parent choose which active challenges of one category belong to a child's profile.
 * onCreate resolves the profile and category from the intent, collects and sorts the matching
 * challenges, then builds the list with a text header. Each row's tick toggles one challenge in
 * the profile, and the nav button adds or removes the whole category. Both paths end in
 * setSelectionButtonState, which re-derives the button label, colour and the isUnselecting flag
 * from the profile. A row's tip button opens ParentTipViewActivity with the challenge's tip title.
 */
package com.melrelia.screen.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ListView.FixedViewInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameActivity;
import com.melrelia.screen.parenttips.ParentTipViewActivity;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.ParentTipManager;
import com.melrelia.utility.RequestCodeManager;
import com.evrator.jcube.ArrayUtil;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;

import java.util.ArrayList;
import java.util.List;

public class ChallengeSelectionActivity extends SesameActivity
{
	/**
	 * Taken from RequestCodeManager once, when the class is initialised.
	 */
	public static final int REQUEST_CODE = RequestCodeManager.getRequestCode();
	/**
	 * Intent extra keys: the int identity of the profile being edited, and the category name that
	 * both filters the challenges and becomes the nav title.
	 */
	public static final String PROFILE_KEY = "profile";
	public static final String CATEGORY_KEY = "category";
	
	/**
	 * Active challenges whose categoryName equals the category extra, sorted by name. The row
	 * adapter and the select-all logic share this array.
	 */
	private Challenge[] challenges;
	private Profile theProfile;
	/**
	 * True when every listed challenge is in the profile, so the next nav tap removes them all.
	 * onCreate calls setSelectionButtonState before any tap is possible, which replaces this
	 * initial value.
	 */
	private boolean isUnselecting = true;
	
	// ===========================================================
	// Public Methods
	// ===========================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get profile from Intent
		Bundle bundle = getIntent().getExtras();
        int profileId = bundle.getInt(PROFILE_KEY);
        Profile[] profiles = Game.getSharedInstance().getAllProfiles();
        for (Profile p : profiles)
        {
        	if (p.identity == profileId)
        	{
        		theProfile = p;
        		break;
        	}
        }
		
		// Work out the list of challenges, and keep hold of it for later
        String categoryName = bundle.getString(CATEGORY_KEY);
		Challenge[] allChallenges = Game.getSharedInstance().getAllActiveChallenges();
		List<Challenge> challengeList = new ArrayList<Challenge>();
		for (Challenge c : allChallenges)
		{
			// Keeps only exact, case-sensitive string matches with the requested category.
			if (c.categoryName.equals(categoryName))
			{
				challengeList.add(c);
			}
		}
		challenges = new Challenge[challengeList.size()];
		challengeList.toArray(challenges);
		
		// Put it in order - alphabetical by name
		ArrayUtil.sortArrayByFieldName(challenges, "name");

		// Show our own overlaid modal
		setContentView(R.layout.layout_with_navbar);													
		
		// Set background
		final RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topNavLayout);
		topLayout.setBackgroundResource(R.drawable.modal_background);
	
		// Show the selection table
		final ViewStub viewStub = (ViewStub)findViewById(R.id.contentStub);
		viewStub.setLayoutResource(R.layout.challenge_selection_activity);
		viewStub.inflate();
		
		// Must run after challenges is built and after the stub is inflated, because it reads
		// challenges.length and finds the list inside the inflated layout.
		createListUI(); 
					
		// Update title
		final TextView navTitle = (TextView)findViewById(R.id.navBarTitleTextView);
		navTitle.setText(categoryName);
		
		// Select or deselect all challenges in this category
		final Button selectionButton = (Button)findViewById(R.id.rightNavButton);
		selectionButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final ListView list = (ListView)findViewById(R.id.challenge_selection_activity_list);
				
				// The branch follows isUnselecting as last set by setSelectionButtonState.
				if (isUnselecting)
				{
					// Just remove all challenges in our category
					for (Challenge challenge : challenges)
					{
						theProfile.removeChallenge(challenge);
					}
					
					// Conversely, any that are not part of the profile, can't possibly be selected!
					for (int i = 0; i < list.getChildCount(); i++)
					{
						final View cell = list.getChildAt(i);
						final CheckBox checkBox = (CheckBox)cell.findViewById(R.id.challenge_selection_cell_tick);
						// Only on-screen children are updated here; rows scrolled into view later
						// take their tick from the profile in getView. The header TextView has no
						// tick, so its lookup returns null and it is skipped.
						if (checkBox != null)
						{
							checkBox.setChecked(false);
						}
					}					
				}
				else
				{
					// Add all challenges in our category
					for (Challenge challenge : challenges)
					{
						theProfile.addChallenge(challenge);
					}
					
					// Tick every visible cell
					for (int i = 0; i < list.getChildCount(); i++)
					{
						final View cell = list.getChildAt(i);
						final CheckBox checkBox = (CheckBox)cell.findViewById(R.id.challenge_selection_cell_tick);
						if (checkBox != null)
						{
							checkBox.setChecked(true);
						}
					}
				}
				
				// Re-checks the profile so the label, colour and isUnselecting flip ready for the
				// next tap.
				setSelectionButtonState();
			}
			
		});
		
		setSelectionButtonState();
	}
	
	public void createListUI()
	{
		final ListView list = (ListView)findViewById(R.id.challenge_selection_activity_list);
    	list.setDividerHeight(0);
    	list.setCacheColorHint(Color.TRANSPARENT);

		final TextView headerView = new TextView(this);
		headerView.setGravity(Gravity.CENTER_HORIZONTAL);
		headerView.setTextSize(16);
		headerView.setTextColor(0xff4c566c);
		// Padding values are given in display pixels and converted to screen pixels.
		headerView.setPadding(0, DisplayUtil.displayPixelsToPixels(24), 0, 0);
		headerView.setText("Select the challenges to include for this child.");
		// A category with exactly one challenge also gets 14 dp of bottom padding under the header
		// text.
		if (challenges.length == 1)
		{
			headerView.setPadding(0, DisplayUtil.displayPixelsToPixels(24), 0, DisplayUtil.displayPixelsToPixels(14));
		}
		
		ListView.FixedViewInfo info = list.new FixedViewInfo();
		info.isSelectable = false;
		info.view = headerView;
		ArrayList<FixedViewInfo> headerInfo = new ArrayList<FixedViewInfo>();
		headerInfo.add(info);

		// The header's row is at list position 0, but the inner adapter still counts its
		// challenges from 0, which getView relies on for its cell styling.
		list.setAdapter(new HeaderViewListAdapter(headerInfo, null, new ChallengeSelectionListAdapter(challenges)));
    	list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
   		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
   		    {
   		    	// A row tap is forwarded to the tick. performClick toggles the box and runs its
   		    	// click listener, which toggles the challenge in the profile.
   		    	CheckBox tick = (CheckBox)view.findViewById(R.id.challenge_selection_cell_tick);   		    	
				tick.performClick();
   		    }
   		 });
	}
	
	// ===========================================================
	// Protected Methods
	// ===========================================================
	
	protected void setSelectionButtonState()
	{
		final Button selectionButton = (Button)findViewById(R.id.rightNavButton);
		
		// The button also changes depending if ALL are selected or not
		boolean allSelectedSoFar = true;
		// The loop does not stop early; any challenge missing from the profile clears the flag. An
		// empty category keeps it true and shows Deselect All. With three challenges and two in
		// the profile, the button shows Select All and isUnselecting becomes false.
		for (Challenge c : challenges)
		{
			if (!theProfile.getChallenges().contains(c))
			{
				allSelectedSoFar = false;
			}
		}
		if (allSelectedSoFar)
		{
			selectionButton.setText("Deselect All");
			selectionButton.setBackgroundResource(R.drawable.blue_button);
			isUnselecting = true;
		}
		else
		{
			selectionButton.setBackgroundResource(R.drawable.yellow_button);		
			selectionButton.setText("Select All");
			isUnselecting = false;
		}
	}
	
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	
	/**
	 * Lists the category's challenges, each with a tick box and a parent tip button.
	 */
	private class ChallengeSelectionListAdapter extends BaseAdapter
	{		
		private Challenge[] challenges;
		
		public ChallengeSelectionListAdapter(Challenge[] challenges)
		{
			this.challenges = challenges;
		}
		
		@Override
		public int getCount()
		{
			// A null array counts as no rows.
			return challenges == null ? 0 : challenges.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null for a null array; otherwise indexes directly, so position must be
			// within range.
			return challenges == null ? null : challenges[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{				
			final Challenge challenge = challenges[position];
			
			View result;
			// A null convertView gets a newly inflated cell. Otherwise the recycled cell is reused
			// and every field below is reset for this position.
			if (convertView == null)
			{
				LayoutInflater inflater;
				inflater = (LayoutInflater)cGlobal.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				result = inflater.inflate(R.layout.challenge_selection_cell, parent, false);
			}
			else
			{
				result = convertView;
			}
			
			// Tick / cross - depending whether it is in our profile's list or not
			final CheckBox tick = (CheckBox)result.findViewById(R.id.challenge_selection_cell_tick);
			// setChecked does not call the OnClickListener. The listener is replaced on every call
			// so a recycled row acts on the challenge it now shows.
			tick.setChecked(theProfile.getChallenges().contains(challenge));
			tick.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					theProfile.toggleChallenge(challenge);
					
					setSelectionButtonState();
				}
				
			});

			// Tip button - hidden for custom challenges
			final ImageButton tipButton = (ImageButton)result.findViewById(R.id.challenge_selection_cell_tipbutton);
			// Visibility is set in both branches because a recycled cell may have been hidden for
			// a custom challenge.
			if (challenge.isCustomChallenge)
			{
				tipButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				tipButton.setVisibility(android.view.View.VISIBLE);
			}
			tipButton.setOnTouchListener(new GreyOnTouchListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Launch the ParentTip view screen
					Intent parentTipViewIntent = new Intent(cGlobal.getApplicationContext(), ParentTipViewActivity.class);
					Bundle extras = new Bundle();
					// The tip title is sent as a String under TIP_KEY, matching getString in
					// ParentTipViewActivity.
					String tipKey = ParentTipManager.getSharedInstance().getTipForChallenge(challenge).title;
					extras.putString(ParentTipViewActivity.TIP_KEY, tipKey);	
					parentTipViewIntent.putExtras(extras);
					startActivity(parentTipViewIntent);
				}
				
			}));
						
			// Set cell background based on whether it's top / middle / bottom
			// Also if there's only ONE TOTAL there !!!
			int topIdealPadding = DisplayUtil.displayPixelsToPixels(34);
			int leftIdealPadding = DisplayUtil.displayPixelsToPixels(20);
			final TextView challengeNameText = (TextView)result.findViewById(R.id.challenge_selection_cell_challengename);
			challengeNameText.setText(challenge.name);
			final LinearLayout tickLayout = (LinearLayout)result.findViewById(R.id.challenge_selection_cell_tickLayout);
			final LinearLayout buttonAndName = (LinearLayout)result.findViewById(R.id.challenge_selection_cell_buttonAndName);
			// Rows are styled by their place in the category. With three challenges, position 0 is
			// top (114 dp high, 34 dp top padding), 1 is center (80 dp, no vertical padding) and 2
			// is bottom (114 dp, 34 dp bottom padding). With two challenges they are top and
			// bottom; a lone challenge uses the single style at 100 dp.
			if (position == 0)
			{
				if (getCount() == 1)
				{
					result.setBackgroundResource(R.drawable.shadow_table_single);
					result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(100)));
					buttonAndName.setPadding(leftIdealPadding, 0, 0, 0);
					tickLayout.setPadding(0, 0, leftIdealPadding, 0);
				}
				else
				{			
					result.setBackgroundResource(R.drawable.shadow_table_top_withdivider);
					result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(114)));
					buttonAndName.setPadding(leftIdealPadding, topIdealPadding, 0, 0);
					tickLayout.setPadding(0, topIdealPadding, leftIdealPadding, 0);
				}
			}
			else if (position == challenges.length - 1)
			{			
				result.setBackgroundResource(R.drawable.shadow_table_bottom_withdivider);
				result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(114)));
				buttonAndName.setPadding(leftIdealPadding, 0, 0, topIdealPadding);
				tickLayout.setPadding(0, 0, leftIdealPadding, topIdealPadding);
			}
			else
			{			
				result.setBackgroundResource(R.drawable.shadow_table_center_withdivider);
				result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(80)));
				buttonAndName.setPadding(leftIdealPadding, 0, 0, 0);
				tickLayout.setPadding(0, 0, leftIdealPadding, 0);
			}
			
			return result;
		}		
	}
}
