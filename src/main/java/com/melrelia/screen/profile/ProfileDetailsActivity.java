/*
 * Edits one profile's name and picture, found by the integer identity passed under PROFILE_KEY.
 * Picture choices never write the committed files: every route stages the image and thumbnail at
 * the profile's paths plus ".tmp", and refreshProfileImage shows a staged file before a committed
 * one. Save checks the name, promotes the staged files and saves the game. Back deletes the staged
 * files and calls loadSave instead. Picking a picture takes two activity results: the picker
 * reports a choice, then the chosen source returns the picture.
 */
package com.melrelia.screen.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameActivity;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.ImagePickerActivity;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.SesamePhotoActivity;
import com.evrator.jcube.cGlobal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ProfileDetailsActivity extends SesameActivity {
	public static final String PROFILE_KEY = "profile";
	/**
	 * Set once in onCreate; stays null if no profile from getAllProfiles has the identity in the
	 * Intent.
	 */
	protected Profile theProfile = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AudioManager.getSharedInstance().clear();
		
		//Load up the Profile that was tapped through the Intent
		int profileId = getIntent().getExtras().getInt(PROFILE_KEY);
		Profile[] profiles = Game.getSharedInstance().getAllProfiles();
		for (Profile p : profiles) {
			if (p.identity == profileId) {
				theProfile = p;
				break;
			}
		}
		
		// The details layout is inflated into the navbar layout's ViewStub, and only after
		// inflate() can findViewById reach its views, so listeners and field values come last.
		setContentView(R.layout.layout_with_navbar);
		RelativeLayout topNavLayout = (RelativeLayout) findViewById(R.id.topNavLayout);
		topNavLayout.setBackgroundResource(R.drawable.modal_background);
		ViewStub viewStub = (ViewStub) findViewById(R.id.contentStub);
		viewStub.setLayoutResource(R.layout.profiledetailsactivity);
		viewStub.inflate();
		// Listeners go first, so the setText in loadUIState also fires the name watcher.
		this.createViewEventListeners();
		this.loadUIState();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal;
		// Back abandons the edit: staged pictures are deleted and loadSave runs before the default
		// handling. The typed name is never written to theProfile on this path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cleanupTempImages(false);
			Game.getSharedInstance().loadSave();
			returnVal = super.onKeyDown(keyCode, event);
		} else {
			returnVal = super.onKeyDown(keyCode, event);
		}
		return returnVal;
	}
	
	public void onResume() {
		super.onResume();
		// Android calls onActivityResult just before onResume, so this also runs after every
		// returned result and shows whichever staged or committed file exists then.
		this.refreshProfileImage();
	}
	
	public void createViewEventListeners() {
		final ProfileDetailsActivity activity = this;
		
		// Save button
		Button saveButton = (Button) findViewById(R.id.rightNavButton);
		saveButton.setBackgroundResource(R.drawable.yellow_button);
		saveButton.setText("Save");
		saveButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {				
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				EditText nameField = (EditText) findViewById(R.id.profileNameField);
				
				// Trimmed first, so "  " counts as empty and "Ann " is stored as "Ann".
				String name = nameField.getText().toString().trim();
				if (name.length() != 0) {
					// Exact, case-sensitive match against every other profile; the edited profile
					// is skipped by reference, so re-saving its own name passes. Example: if
					// another profile is named "Ann", "Ann" is rejected but "ann" is accepted.
					for (Profile p : Game.getSharedInstance().getAllProfiles()) {
						if (p.name.equals(name) && p != theProfile) {
							Dialog alert = new AlertDialog.Builder(activity).setTitle("A profile with this name already exists. Please enter a different name.").setPositiveButton("OK",null).create();
							alert.show();
							return;
						}
					}
					
					// Nothing changes until both checks pass; the pictures are promoted before
					// save() and the screen finishes only after both.
					theProfile.name = name;
					theProfile.customised = true;
					cleanupTempImages(true);
					Game.getSharedInstance().save();
					
					activity.finish();
				} else {				
					Dialog alert = new AlertDialog.Builder(activity).setTitle("Please enter a valid name.").setPositiveButton("OK", null).create();
					alert.show();
				}
			}
		}));
		
		// Name field
		EditText nameField = (EditText) findViewById(R.id.profileNameField);
		nameField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Copies every edit into the nav bar title as it is typed.
				TextView navTitle = (TextView) findViewById(R.id.navBarTitleTextView);
				navTitle.setText(s.toString());
			}
		});
		
		// Photo button
		Button photoButton = (Button) findViewById(R.id.profiledetailsactivity_photo_button);
		photoButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// First step of the picture chain; the picker's answer returns under
				// ImagePickerActivity.REQUEST_CODE.
				Intent imagePickerIntent = new Intent(cGlobal.getApplicationContext(), ImagePickerActivity.class);
				activity.startActivityForResult(imagePickerIntent, ImagePickerActivity.REQUEST_CODE);
			}
		}));
		
		// Select Challenges button
		Button selectChallengesButton = (Button) findViewById(R.id.selectChallengesButton);
		selectChallengesButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectChallengesIntent = new Intent(cGlobal.getApplicationContext(), ChallengeTypeSelectionActivity.class);

				Bundle bundle = new Bundle();
				// Passes the identity under the literal key "profile", the same string as
				// PROFILE_KEY; the result is received below but not acted on.
				bundle.putInt("profile", theProfile.identity);
				selectChallengesIntent.putExtras(bundle);
				
				activity.startActivityForResult(selectChallengesIntent, ChallengeTypeSelectionActivity.REQUEST_CODE);
			}
		}));
	}
	
	// Called to reflect any changes to the profile image (.png file) back to the user, as they browse and select a photo 
	private void refreshProfileImage() {
		//new tmp bitmap or nothing
		Bitmap profileBitmap = BitmapFactory.decodeFile(theProfile.imagePath() + ".tmp");
		// decodeFile returns null for a missing or undecodable file, which drives the fallback
		// from staged file to committed file to the bundled camera drawable.
		if (profileBitmap == null) {
			//no tmp, get user's current one
			profileBitmap = BitmapFactory.decodeFile(theProfile.imagePath());
			if (profileBitmap == null) {
				//no current one, use default placeholder image
				profileBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.camera);
			}
		}
		ImageView profileImageView = (ImageView) findViewById(R.id.profilePhotoImageView);
        profileImageView.setImageBitmap(profileBitmap);
	}
	
	// Ensure no leftover .tmp files, either delete or rename without .tmp extension
	private void cleanupTempImages(boolean save) {
		// Each staged file is promoted back to the path it was built from.
		File tempImageFile = new File(theProfile.imagePath() + ".tmp");
		File tempThumbFile = new File(theProfile.thumbnailPath() + ".tmp");
		//Rename
		if (save) {
			// The committed file is deleted before renameTo so the staged file can take its path.
			// Each pair is handled on its own: with no staged file the committed one is left as it
			// is.
			if (tempImageFile.isFile()) {
				File imageFile = new File(theProfile.imagePath());
				imageFile.delete();
				tempImageFile.renameTo(imageFile);
			}
			if (tempThumbFile.isFile()) {
				File thumbFile = new File(theProfile.thumbnailPath());
				thumbFile.delete();
				tempThumbFile.renameTo(thumbFile);
			}
		} else {
			//Or delete
			tempImageFile.delete();
			tempThumbFile.delete();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker result only launches the chosen source; that source's result, under its own
		// request code, stages the files and refreshes the picture. A result other than RESULT_OK
		// is ignored at both steps.
		if(requestCode == ImagePickerActivity.REQUEST_CODE){
			if(resultCode == Activity.RESULT_OK){
				int returnValue = data.getExtras().getInt(ImagePickerActivity.RESULT_CODE);
				
				if(returnValue == ImagePickerActivity.CHOOSE_OWN_PHOTO){
					// Camera
					Intent intent = new Intent(this, SesamePhotoActivity.class);
					intent.putExtra(SesamePhotoActivity.PHOTO_ACTIVITY_TYPE_KEY, SesamePhotoActivity.PhotoActivityType.ProfilePhotoActivity.ordinal());
					// The camera screen writes both staged files itself, so it gets both paths.
					intent.putExtra(SesamePhotoActivity.FILEPATH_KEY, theProfile.imagePath() + ".tmp");
					intent.putExtra(SesamePhotoActivity.FILEPATH_KEY2, theProfile.thumbnailPath() + ".tmp");
					startActivityForResult(intent, ImagePickerActivity.TAKEN_OWN_PHOTO);
				}else if(returnValue == ImagePickerActivity.CHOOSE_MY_PHOTOS){
					// Android gallery
					Intent i = new Intent();
	                i.setType("image/*");
	                i.setAction(Intent.ACTION_PICK);
	                this.startActivityForResult(Intent.createChooser(i, "Select Picture"), ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY);
				}else if(returnValue == ImagePickerActivity.CHOOSE_SESAME_GALLERY){
					// Sesame gallery of default images
					Intent intent = new Intent(this, SesameGalleryActivity.class);
					startActivityForResult(intent, ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY);
				}
			}
		}else if(requestCode == ImagePickerActivity.TAKEN_OWN_PHOTO ||
				requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY ||
				requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY){
			if(resultCode ==  Activity.RESULT_OK){
				if(requestCode == ImagePickerActivity.TAKEN_OWN_PHOTO){
					// Nothing to do, the photo activity has already written the .tmp files
				}
				else if(requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY){
					//Save the picked image under location +".tmp"
					//as the user may cancel all these operations and we
					//DO NOT want to overwrite the user's current pics
					
					Uri selectedImage = data.getData();
				    InputStream imageStream;
					try {
						imageStream = getContentResolver().openInputStream(selectedImage);
						Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
						imageStream.close();
						// saveProfilePhotos takes the thumbnail path before the image path, the
						// reverse order of the camera extras above.
						SesamePhotoActivity.saveProfilePhotos(this, yourSelectedImage, theProfile.thumbnailPath() + ".tmp", theProfile.imagePath() + ".tmp");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else if(requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY){
					//Save the chosen default image under location +".tmp"
					//as the user may cancel all these operations and we
					//DO NOT want to overwrite the user's current pics
					int rId = data.getExtras().getInt(SesameGalleryActivity.CHOSEN_RESOURCE_KEY);
					Bitmap theBitmap = BitmapFactory.decodeResource(getResources(), rId);
					SesamePhotoActivity.saveProfilePhotos(this , theBitmap, theProfile.thumbnailPath() + ".tmp", theProfile.imagePath() + ".tmp");
					
				}
				//Now photos saved, update ui to show
				this.refreshProfileImage();
			}
		} else if(requestCode == ChallengeTypeSelectionActivity.REQUEST_CODE){
			
		}
	}
	
	public void loadUIState() {
		EditText nameField = (EditText) findViewById(R.id.profileNameField);
		nameField.setText(theProfile.name);
		
		TextView navTitle = (TextView) findViewById(R.id.navBarTitleTextView);
		navTitle.setText(theProfile.name);
	}
}
