/*
 * Shows three photo sources in a list under a white navigation bar. When one is tapped, it returns
 * a code for that source to the caller and closes. onCreate sets up the nav-bar layout and
 * inflates the picker layout into its stub. createListUI then builds the rows, and each row's
 * position maps to a result code counted up from CHOOSE_OWN_PHOTO.
 */
package com.melrelia.utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.screen.SesameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePickerActivity extends SesameActivity {
	
	/**
	 * RequestCodeManager hands out increasing integers from 1000, so this code is fixed once the
	 * class is initialised and differs from other activities that take a code the same way.
	 */
	public static final int REQUEST_CODE = RequestCodeManager.getRequestCode();
	/**
	 * This is the extra key under which the chosen code is put in the result intent.
	 */
	public static final String RESULT_CODE = "imagePickerActivityResult";

	/**
	 * These three must stay consecutive and in the same order as the rows, because onItemClick
	 * adds the row position to CHOOSE_OWN_PHOTO.
	 */
	public static final int CHOOSE_OWN_PHOTO = 1002;
	public static final int CHOOSE_MY_PHOTOS = 1003;
	public static final int CHOOSE_SESAME_GALLERY = 1004;
	
	public static final int TAKEN_OWN_PHOTO = 1006;
	public static final int SELECTED_PHOTO_FROM_GALLERY = 1005;
	public static final int SELECTED_PHOTO_FROM_SESAME_GALLERY = 1007;
	
	/**
	 * These keys tie each row map to the adapter's from array, so both must use the same strings.
	 */
	private final String imageKey = "image";
	private final String textKey = "text";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This layout must contain rightNavButton, navBarTitleTextView, topNavLayout and
		// contentStub, or the lookups below return null.
		this.setContentView(R.layout.layout_with_navbar);
		
		// Set up navigation bar
		Button rightNavButton = (Button) this.findViewById(R.id.rightNavButton);
		rightNavButton.setVisibility(View.GONE);
		
		TextView titleTextView = (TextView) this.findViewById(R.id.navBarTitleTextView);
		titleTextView.setText("Add a Picture");
		
		// Set nav bar colour to white
		RelativeLayout navBarLayout = (RelativeLayout) findViewById(R.id.topNavLayout);
		navBarLayout.setBackgroundColor(Color.WHITE);
		
		// Inflate real content view
		ViewStub contentStub = (ViewStub) this.findViewById(R.id.contentStub);
		contentStub.setLayoutResource(R.layout.imagepickeractivity);
		// Inflation must happen before createListUI, which looks up the list view inside the
		// inflated layout.
		contentStub.inflate();
		
		this.createListUI();
	}
	
	private void createListUI() {

		// Create a SimpleAdapter to bind the list with the photo sources
		List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();

		Map<String,Object> item = null; // Latest item added to rows
		
		// Hardcode the photo selection list here
		item = new HashMap<String,Object>();
		// The value is a drawable resource id, which SimpleAdapter binds to the image view in the
		// cell.
		item.put(imageKey, R.drawable.icon_take_photo);
		item.put(textKey, "Take my own photo!");
		listData.add(item);
		
		item = new HashMap<String,Object>();
		item.put(imageKey, R.drawable.icon_my_gallery);
		item.put(textKey, "Choose from my photos");
		listData.add(item);
		
		item = new HashMap<String,Object>();
		item.put(imageKey, R.drawable.icon_sesame_gallery);
		item.put(textKey, "Choose from the Sesame Gallery");
		listData.add(item);
		
	    // Each row's image and text go to imagepickercell_image and imagepickercell_text, matched
	    // by position in the two arrays.
	    ListAdapter adapter = new SimpleAdapter(this, 
	    		listData,
	    		R.layout.imagepickercell, 
	    		new String[] { imageKey, textKey }, 
	    		new int[] {R.id.imagepickercell_image, R.id.imagepickercell_text });

		// Attached adapter to list view
	    ListView imageList = (ListView) findViewById(R.id.image_picker_activity_list);
	    imageList.setAdapter(adapter); 

	    // Highlight the selected cell
		imageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
		// What happens when a place in the list is clicked
	    imageList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Return the chosen option to the caller
				Intent returnIntent = new Intent();
				// For example, tapping the third row (position 2) gives 1002 + 2 = 1004, which is
				// CHOOSE_SESAME_GALLERY.
				int resultCode = CHOOSE_OWN_PHOTO + position;
				returnIntent.putExtra(RESULT_CODE, resultCode);
				// The caller receives RESULT_OK and reads the chosen code from the RESULT_CODE
				// extra once finish closes this activity.
				setResult(Activity.RESULT_OK, returnIntent);
				finish();		// Finish this activity
			}
	    });
	}
}
