/*
 * Shows a read-only tips page: the shared navbar layout with the modal background, no Save button,
 * and a web view that loads a bundled HTML asset. A transparent overlay takes every touch, so the
 * page cannot be scrolled or tapped.
 */
package com.melrelia.screen.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.screen.SesameActivity;

public class NewOrEditCustomChallengeTipsActivity extends SesameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_with_navbar);
		
		createNavBarUI();
		
		// Set the top nav bar's background to the modal one.
		RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topNavLayout);
		topLayout.setBackgroundResource(R.drawable.modal_background);
		
		// Inflate the content stub
		ViewStub stub = (ViewStub)findViewById(R.id.contentStub);
		stub.setLayoutResource(R.layout.new_or_edit_custom_challenge_tips_activity);
		stub.inflate();
		
		loadWebViewData();
	}
	
	private void createNavBarUI()
	{
		TextView navText = (TextView)findViewById(R.id.navBarTitleTextView);
		navText.setText("Tips For Your Challenges");
		
		Button rightNavButton = (Button)findViewById(R.id.rightNavButton);
		// The shared layout's Save button has no purpose on this screen, so it is hidden.
		rightNavButton.setVisibility(View.GONE);
	}
	
	private void loadWebViewData()
	{
		WebView theWebView = (WebView) findViewById(R.id.new_or_edit_custom_challenge_tips_webView);
		theWebView.setEnabled(false);
		theWebView.loadUrl("file:///android_asset/new_or_edit_custom_challenge_tips.html");
		theWebView.setBackgroundColor(Color.TRANSPARENT);
		
		// Swallow all touches on the web view
		View overlay = findViewById(R.id.new_or_edit_custom_challenge_tips_overlay);
		overlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so nothing under the overlay, including the
				// web view, receives it.
				return true;
			}
		});
	}
}
