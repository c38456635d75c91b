/*
 * Shows a parent-tips screen for one profile: a header row with an intro video button and a
 * notifications toggle, then tips grouped into two sections, and a footer. onCreate finds the
 * profile from the intent's int extra. It builds two tip arrays, one for the profile's current
 * non-custom challenges and one for every other tip, and each array backs a ParentTipListAdapter
 * section in a SeparatedListAdapter. Tapping a tip row sends the tip's title to
 * ParentTipViewActivity.
 */
package com.melrelia.screen.parenttips;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ListView.FixedViewInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.ParentTip;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameActivity;
import com.melrelia.screen.SesameListAdapter;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.ParentTipManager;
import com.melrelia.utility.SeparatedListAdapter;
import com.melrelia.utility.SesameNotificationManager;
import com.melrelia.utility.VideoPlayerActivity;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.media.FileIO;

import java.util.ArrayList;

public class ParentTipsListViewActivity extends SesameActivity implements OnItemClickListener
{
	/**
	 * Intent extra key for the int identity of the profile whose tips are shown; onCreate compares
	 * it with each profile from Game.
	 */
	public static final String PROFILE_KEY = "profile";
	/**
	 * Set in onCreate to the first profile whose identity equals the extra; stays null when none
	 * matches.
	 */
	private Profile theProfile;	
	/**
	 * Built once in onCreate from the profile's current non-custom challenges and shown as the
	 * first section.
	 */
	private ParentTip[] currentTips = null;
	/**
	 * Every tip from ParentTipManager that List.contains (equals) does not find among the current
	 * tips, shown as the second section.
	 */
	private ParentTip[] allTips = null;
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The content view must be set before createNavBarUI and the findViewById calls below,
		// since they look up views in layout_with_navbar.
		setContentView(R.layout.layout_with_navbar);	
		createNavBarUI();		

		// Set background
		final RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topNavLayout);
		topLayout.setBackgroundResource(R.drawable.modal_background);
		
		// Show the selection table
		final ViewStub viewStub = (ViewStub)findViewById(R.id.contentStub);
		viewStub.setLayoutResource(R.layout.custom_challenge_list_activity);
		// After inflation the stub's place holds custom_challenge_list_activity, so getListView
		// can find the list from this point on.
		viewStub.inflate();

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
		
        // Load up the list of current ParentTips from any challenges they have
        ArrayList<ParentTip> currentTipsList = new ArrayList<ParentTip>();
        // Entries that are not Challenge instances are skipped, as are custom challenges, so each
        // tip added here comes from a standard challenge.
        for (Object challengeOrCompletion : theProfile.getCurrentChallenges())
        {
        	if (challengeOrCompletion instanceof Challenge)
        	{
        		final Challenge challenge = (Challenge)challengeOrCompletion;
        		if (!challenge.isCustomChallenge)
        		{
        			currentTipsList.add(ParentTipManager.getSharedInstance().getTipForChallenge(challenge));
        		}
        	}
        }
        // toArray fills the pre-sized array in place, keeping the list's order.
        currentTips = new ParentTip[currentTipsList.size()];
        currentTipsList.toArray(currentTips);
        
        // Load up the list of all other ParentTips
        ArrayList<ParentTip> allTipsExceptCurrent = new ArrayList<ParentTip>();
        for (ParentTip tip : ParentTipManager.getSharedInstance().getAllTips())
        {
        	if (!currentTipsList.contains(tip))
        	{
        		allTipsExceptCurrent.add(tip);
        	}
        }
        allTips = new ParentTip[allTipsExceptCurrent.size()];
        allTipsExceptCurrent.toArray(allTips);
        
        // Configure the list view
        ListView list = getListView();
    	// No dividers or fading edges are drawn, and a transparent cache colour hint stops the
    	// list painting a solid colour behind rows while it scrolls.
    	list.setDividerHeight(0);
    	list.setFadingEdgeLength(0);
    	list.setCacheColorHint(Color.TRANSPARENT);
    	
    	// Set up stuff at the top of the list
		// Header layout contains the intro video and notifications buttons
        View headerView = getLayoutInflater().inflate(R.layout.parent_tips_header_layout, null);
		Button playVideoButton = (Button)headerView.findViewById(R.id.parent_tips_header_videoButton);
		playVideoButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				playIntroVideo();
			}
			
		});
		
		final Button notificationsButton = (Button)headerView.findViewById(R.id.parent_tips_header_notificationsButton);
		// The label names the action a tap will take, so it shows the opposite of the current
		// setting.
		if (SesameNotificationManager.getSharedInstance().getShouldSendNotifications())
		{
			notificationsButton.setText("Disable notifications");
		}
		else
		{
			notificationsButton.setText("Enable notifications");
		}
		notificationsButton.setOnTouchListener(new GreyOnTouchListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The setting is read again at tap time and inverted. The label then follows the
				// old value: old true stores false and shows "Enable notifications".
				boolean currentState = SesameNotificationManager.getSharedInstance().getShouldSendNotifications();
				SesameNotificationManager.getSharedInstance().setShouldSendNotifications(!currentState);

				if (currentState)
				{
					notificationsButton.setText("Enable notifications");
				}
				else
				{
					notificationsButton.setText("Disable notifications");
				}
			}
			
		}));
		// The header is given to HeaderViewListAdapter directly instead of through addHeaderView.
		// isSelectable false means taps on it are not delivered, and it carries no data object.
		FixedViewInfo info = list.new FixedViewInfo();
		info.isSelectable = false;
		info.view = headerView;
		ArrayList<FixedViewInfo> headerInfo = new ArrayList<FixedViewInfo>();
		headerInfo.add(info);
		
		// Footer layout
		list.addFooterView(getLayoutInflater().inflate(R.layout.parent_tips_footer_layout, null));
		
		// Now all that's left - present the table structure for tips
		// and wire me up to the click events, so I can pop a full view of the tip when you select it
		SeparatedListAdapter listAdapter = new SeparatedListAdapter(this);
		// An empty array adds no section, so a profile with no current standard challenges sees
		// only the all-tips section.
		if (currentTips.length > 0)
		{
			listAdapter.addSection("Tips for Current Challenges", new ParentTipListAdapter(currentTips));
		}
		if (allTips.length > 0)
		{
			listAdapter.addSection("Tips for All Challenges", new ParentTipListAdapter(allTips));
		}
		// Adapter position 0 is the header, so tip rows start at position 1.
		list.setAdapter(new HeaderViewListAdapter(headerInfo, null, listAdapter));
		list.setOnItemClickListener(this);

	}
	
	/**
	 * Requires layout_with_navbar to be set already; the right nav button is hidden because this
	 * screen gives it no action.
	 */
	private void createNavBarUI()
	{
		// Set title
		TextView navText = (TextView)findViewById(R.id.navBarTitleTextView);
		navText.setText("Parent Tips");
		
		// Hide right nav button
		Button notifyParentButton = (Button)findViewById(R.id.rightNavButton);
		notifyParentButton.setVisibility(android.view.View.GONE);
	}
	
	public ListView getListView()
	{
		return (ListView)findViewById(R.id.custom_challenge_list_activity_list);
	}
	
    public void playIntroVideo()
    {
    	// Clears AudioManager before the video activity starts.
    	AudioManager.getSharedInstance().clear();
    	Intent playVideoIntent = new Intent(this.getApplicationContext(), VideoPlayerActivity.class);
    	String video_path = "android.resource://" + this.getPackageName() + "/raw/" + FileIO.stripFileExtension("intro_video.m4v");
		playVideoIntent.putExtra("video_path",  video_path);
		startActivity(playVideoIntent);
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The position counts the header and footer rows. Those rows carry no tip, so getItem
		// gives null for them and the check below ignores the tap.
		ParentTip parentTip = (ParentTip)getListView().getAdapter().getItem(position);
		if (parentTip != null)
		{
			// Launch the ParentTip view screen
			Intent parentTipViewIntent = new Intent(cGlobal.getApplicationContext(), ParentTipViewActivity.class);
			// Read back in ParentTipViewActivity with getString under TIP_KEY.
			parentTipViewIntent.putExtra(ParentTipViewActivity.TIP_KEY, parentTip.title);	
            startActivity(parentTipViewIntent);
		}
	}
	
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	
	/**
	 * Lists parent tips as cells with the tip's title and image.
	 */
	private class ParentTipListAdapter extends SesameListAdapter
	{		
		private ParentTip[] parentTips;
		
		public ParentTipListAdapter(ParentTip[] parentList)
		{
			parentTips = parentList;
		}
		
		@Override
		public int getCount()
		{
			// A null array counts as an empty section.
			return parentTips == null ? 0 : parentTips.length;
		}

		@Override
		public Object getItem(int position)
		{
			return parentTips[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		protected int getCellContentLayoutID()
		{
			// SesameListAdapter inflates this layout as the cell content. It must contain
			// cellTitleTextView and cellImageView, which getView fills.
			return R.layout.row_image_text_content_layout;
		}	
		
		//================================================================================================
		// Overridden Public Methods
		//================================================================================================
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The base adapter creates or reuses the cell. Title and image are set on every call
			// because a recycled row still holds another tip's values.
			View result = super.getView(position, convertView, parent);
			
			TextView textView = (TextView)result.findViewById(R.id.cellTitleTextView);
			ParentTip parentTip = (ParentTip)getItem(position);
			textView.setText(parentTip.title);
			
			Bitmap theImage = parentTip.getImage(cGlobal.getApplicationContext());
			ImageView imageView = (ImageView)result.findViewById(R.id.cellImageView);
			if(theImage != null)
			{
				DisplayUtil.setImageViewBitmap(imageView, theImage);
			}				
			else
			{
				// Clears the picture a recycled row still shows from another tip.
				DisplayUtil.setImageViewDrawable(imageView, null);
			}

			return result;
		}
		
	}
}
