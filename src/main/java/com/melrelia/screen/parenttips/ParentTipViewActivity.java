package com.melrelia.screen.parenttips;

import android.os.Bundle;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.ParentTip;
import com.melrelia.screen.SesameActivity;
import com.melrelia.utility.ParentTipManager;

public class ParentTipViewActivity extends SesameActivity
{
	/**
	 * Intent extra key for the tip's title, stored as a String; the tip itself is looked up again
	 * from ParentTipManager.
	 */
	public static String TIP_KEY = "tipkey";
	
	//================================================================================================
	// Lifecycle
	//================================================================================================
	
	@Override
	protected void onCreate(Bundle theSavedInstanceState)
	{
		super.onCreate(theSavedInstanceState);
		
		// Retrieve the tip title from the intent and look up the ParentTip
		Bundle bundle = getIntent().getExtras();
		String tipTitle = bundle.getString(TIP_KEY);
		ParentTip theTip = ParentTipManager.getSharedInstance().getTipWithTitle(tipTitle);
		
		// This must run before any findViewById call. The shared navbar layout supplies the title,
		// right button, background and content stub used below.
		setContentView(R.layout.layout_with_navbar);
		
		TextView navText = (TextView)findViewById(R.id.navBarTitleTextView);
		navText.setText(theTip.title);
		
		final Button selectionButton = (Button)findViewById(R.id.rightNavButton);
	
		// Keep it hidden
		selectionButton.setVisibility(android.view.View.GONE);

		final RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topNavLayout);
		topLayout.setBackgroundResource(R.drawable.modal_background);
		
		// Show the tip content
		final ViewStub viewStub = (ViewStub)findViewById(R.id.contentStub);
		viewStub.setLayoutResource(R.layout.parent_tip_view_activity);
		viewStub.inflate();
		
		// This view only exists once the stub is inflated, so the lookup has to follow inflate().
		final TextView tipText = (TextView)findViewById(R.id.parent_tip_view_activity_text);
		tipText.setText(theTip.content);
	}	
}
