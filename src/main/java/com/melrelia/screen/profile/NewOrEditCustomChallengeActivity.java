/*
 * Lets the user create a custom challenge or edit an existing one by giving it a name, an optional
 * photo and an optional voice recording of up to 30 seconds. Edits are staged in one temp photo
 * file and one temp audio file. onCreate fills these by copying the challenge's existing files,
 * the photo pickers write the photo file, and the recorder and player use the audio file. Only
 * save() commits: it creates and registers the challenge if it is new, renames the temp files onto
 * the challenge's own paths and persists the game. Recording and playback share flags and a
 * millisecond counter that a half-second timer thread advances, and updateAudioUI redraws the
 * controls from that state on the UI thread.
 */
package com.melrelia.screen.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameActivity;
import com.melrelia.utility.ExternalAssetsManager;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.ImagePickerActivity;
import com.melrelia.utility.RequestCodeManager;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.SesamePhotoActivity;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.media.FileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class NewOrEditCustomChallengeActivity extends SesameActivity
{
	/**
	 * Callers start this screen with this code; RESULT_OK comes back only after a successful save.
	 */
	public static final int REQUEST_CODE = RequestCodeManager.getRequestCode();
	/**
	 * Extra holding the identity of the challenge to edit; a value of 0 or less, or an identity
	 * not found in getMyChallenges, leaves theChallenge null, so save() creates a new challenge.
	 */
	public static final String CHALLENGE_KEY = "challenge";
	
	private final boolean SUCCESSFUL = true;
	private final boolean UNSUCCESSFUL = false;
	
	private final String CUSTOM_CHALLENGE_CATEGORY_NAME = "My Challenges";
	/**
	 * Staging path for the photo: the custom-asset path for "ChallengeImage" with "_temp"
	 * appended; every photo source writes here and save() renames it into place.
	 */
	private final String tempPhotoPath = String.format("%s_%s", ExternalAssetsManager.pathForCustomAsset("ChallengeImage"), "temp");
	/**
	 * Staging path for audio; the recorder writes it, the player reads only this path, and save()
	 * moves it to the challenge's audio path.
	 */
	private final String tempAudioPath = String.format("%s_%s", ExternalAssetsManager.pathForCustomChallengeAudio(), "temp");
	
	/**
	 * At 500 ms per timer tick, recording is cut off after 60 ticks.
	 */
	private final int recordingTimeLimit = 30000; // milliseconds

	/**
	 * Stays null for a new challenge until save() creates one; save() uses null to decide whether
	 * to create and register it.
	 */
	private Challenge theChallenge = null;
	
	private boolean isRecording = false;
	private boolean isPlaying = false;
	/**
	 * True while no recording exists for this challenge: play is disabled, the instruction text
	 * replaces the progress bar, and the first record tap starts without the overwrite prompt.
	 */
	private boolean firstTimeRecording = true;
	/**
	 * Set once a recording has been stopped in this session, so later record taps ask before
	 * overwriting the temp audio.
	 */
	private boolean hasRecordedNewSound = false;
	/**
	 * Elapsed time of the current recording or playback; the timer thread adds 500 per tick and
	 * every start or stop resets it to 0.
	 */
	private int numMillisecondsPassed = 0;
	
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	
	/**
	 * Exists only while recording or playing; the stop methods cancel it and set it to null.
	 */
	private SesameAudioTimer timer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		int challengeId = bundle.getInt(CHALLENGE_KEY);
		
		if(challengeId > 0)
		{
			Challenge[] challenges = Game.getSharedInstance().getMyChallenges();
			for(Challenge c : challenges)
			{
				if(c.identity == challengeId)
				{
					theChallenge = c;
					break;
				}
			}
			
			// An edited challenge whose audio is already on disk counts as recorded, so play is
			// enabled and the first record tap asks to overwrite.
			if(theChallenge != null && theChallenge.audioPath != null)
			{
				File audioFile = new File(theChallenge.getFullAudioPath());
				if(audioFile.exists())
					firstTimeRecording = false;
			}
		}
		
		// Delete any leftover temp image and temp audio files so we start fresh
		File tempImageFile = new File(tempPhotoPath);
		if (tempImageFile.exists())
		{
			tempImageFile.delete();
		}
		
		File tempAudioFile = new File(tempAudioPath);
		if (tempAudioFile.exists())
		{
			tempAudioFile.delete();
		}
		
		setContentView(R.layout.layout_with_navbar);
		
		Button rightNavButton = (Button)findViewById(R.id.rightNavButton);
		rightNavButton.setVisibility(View.VISIBLE);
		rightNavButton.setBackgroundResource(R.drawable.yellow_button);
		rightNavButton.setText("Save");
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.navBarInfoButton);
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tipsIntent = new Intent(cGlobal.getApplicationContext(), NewOrEditCustomChallengeTipsActivity.class);
				startActivity(tipsIntent);
			}
		}));
		
		TextView navText = (TextView)findViewById(R.id.navBarTitleTextView);
		navText.setText("Custom Challenge");

		// Set the top nav bar's background to the modal one
		RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.topNavLayout);
		topLayout.setBackgroundResource(R.drawable.modal_background);
		
		ViewStub stub = (ViewStub)findViewById(R.id.contentStub);
		stub.setLayoutResource(R.layout.new_or_edit_custom_challenge_activity);
		
		// Inflate the stub
		stub.inflate();
		
		createViewEventListeners();
		// Runs before the edit fields are filled, so the audio controls already reflect
		// firstTimeRecording as set above.
		updateAudioUI();
		
		if(theChallenge != null)
		{
			EditText challengeNameText = (EditText)findViewById(R.id.new_or_edit_custom_challenge_nameText);
			challengeNameText.setText(theChallenge.name);
			
			if(theChallenge.audioPath != null)
			{	
				File challengeAudioFile = new File(theChallenge.getFullAudioPath());
				if(challengeAudioFile.exists()) 
				{
				                    
				    try {
				    	// Copies the saved recording into the temp file, because startPlaying
				    	// reads only the temp path; if save() runs, the copy is renamed back over
				    	// the original.
				    	InputStream in = new FileInputStream(challengeAudioFile);  
				        OutputStream out = new FileOutputStream(tempAudioFile);
				        FileIO.CopyStream(in, out);
					} catch (FileNotFoundException e) {
						Log.e("2B_DEBUG", Log.getStackTraceString(e));
					}
				}
			}
			
			if(theChallenge.imagePath != null)
			{
				File challengeImageFile = new File(theChallenge.getFullImagePath());
				if(challengeImageFile.exists())
				{
					    try {
					    	InputStream in = new FileInputStream(challengeImageFile);  
						    OutputStream out = new FileOutputStream(tempImageFile);
						    FileIO.CopyStream(in, out);
					    } catch (FileNotFoundException e) {
							Log.e("2B_DEBUG", Log.getStackTraceString(e));
						}
					    
					    // Shows the copied photo on the photo button; refreshChallengeImage reads
					    // only the temp path.
					    refreshChallengeImage();
					
				}
			}
		}	
	}
	
	private void createViewEventListeners()
	{
		Button rightNavButton = (Button)findViewById(R.id.rightNavButton);
		rightNavButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes only after a successful save; an empty name shows a dialog
				// from save() and the screen stays open.
				if (save())
				{
					Intent result = new Intent();
					setResult(RESULT_OK, result);
					finish();
				}
			}
		}));
		
		ImageButton photoButton = (ImageButton)findViewById(R.id.new_or_edit_custom_challenge_photoButton);
		photoButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent imagePickerIntent = new Intent(cGlobal.getApplicationContext(), ImagePickerActivity.class);
				// The picker only reports which photo source was chosen; onActivityResult then
				// launches the matching activity.
				startActivityForResult(imagePickerIntent, ImagePickerActivity.REQUEST_CODE); 
			}
		}));
		
		ImageButton playButton = (ImageButton)findViewById(R.id.new_or_edit_custom_challenge_playButton);
		playButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlaying();
			}
		}));
		
		final Activity activity = this;
		ImageButton stopOrRecordButton = (ImageButton)findViewById(R.id.new_or_edit_custom_challenge_stopOrRecordButton);
		stopOrRecordButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button both records and stops: when idle it records, and when busy it stops
				// whichever activity is running.
				if (isPlaying == false && isRecording == false)
				{
					// Example: editing a challenge whose audio file exists sets firstTimeRecording
					// to false in onCreate, so the first tap opens the overwrite dialog instead of
					// recording at once.
					if (firstTimeRecording == true && hasRecordedNewSound == false)
					{
						startRecording();						
					}
					else
					{
						new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Do you want to record new instructions? This will overwrite your current recording.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    	startRecording();
                                    }

                        }).setNegativeButton("No", null).show();
					}
				}
				else
				{
					if (isPlaying)
					{
						stopPlaying();						
					}
					
					if (isRecording)
					{
						stopRecording();						
					}
				}
			}
		}));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Photo selection takes two rounds: first the picker's choice arrives here, then the
		// chosen source's result arrives in the branch below.
		if (requestCode == ImagePickerActivity.REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				int returnValue = data.getExtras().getInt(ImagePickerActivity.RESULT_CODE);
				if (returnValue == ImagePickerActivity.CHOOSE_OWN_PHOTO)
				{
					Intent intent = new Intent(this, SesamePhotoActivity.class);
					
					intent.putExtra(SesamePhotoActivity.PHOTO_ACTIVITY_TYPE_KEY, SesamePhotoActivity.PhotoActivityType.CustomChallenge.ordinal());
					// The camera screen receives the temp path and writes the photo there itself,
					// so its result needs no decoding here.
					intent.putExtra(SesamePhotoActivity.FILEPATH_KEY, tempPhotoPath);
					
					startActivityForResult(intent, ImagePickerActivity.TAKEN_OWN_PHOTO);
				}
				else if (returnValue == ImagePickerActivity.CHOOSE_MY_PHOTOS)
				{
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_PICK);
					// Opens the system chooser for any app that handles picking an image; the
					// returned Uri is decoded in the branch below.
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY);
				}
				else if (returnValue == ImagePickerActivity.CHOOSE_SESAME_GALLERY)
				{
					Intent intent = new Intent(this, SesameGalleryActivity.class);
					startActivityForResult(intent, ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY);
				}
			}
		}
		else if (requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY || requestCode == ImagePickerActivity.TAKEN_OWN_PHOTO || requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY)
		{
			if (resultCode == RESULT_OK) 
			{
				if (requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_GALLERY)
				{
					// The picked image is read through the content resolver, decoded to a bitmap
					// and written to the temp path by saveChallengePhoto.
					Uri selectedImage = data.getData();
					
					try {
						InputStream imageStream = getContentResolver().openInputStream(selectedImage);
						Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
						SesamePhotoActivity.saveChallengePhoto(this, yourSelectedImage, tempPhotoPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				else if (requestCode == ImagePickerActivity.SELECTED_PHOTO_FROM_SESAME_GALLERY)
				{
					// The built-in gallery returns a drawable resource id instead of a file, so
					// the bitmap is decoded from resources.
					int rId = data.getExtras().getInt(SesameGalleryActivity.CHOSEN_RESOURCE_KEY);
					Bitmap theBitmap = BitmapFactory.decodeResource(getResources(), rId);
					SesamePhotoActivity.saveChallengePhoto(this, theBitmap, tempPhotoPath);
				}
			}
			
			// Runs for every result of these three requests, including a cancelled one; the button
			// keeps its old image when the temp file is absent or cannot be decoded.
			refreshChallengeImage();
		}
	}
	
	private void refreshChallengeImage() 
	{
		// Set the image
		Bitmap challengeBitmap = BitmapFactory.decodeFile(tempPhotoPath);
		// Null when the temp file is missing or not a decodable image, for example for a new
		// challenge with no photo yet.
		if (challengeBitmap != null)
		{
			ImageButton photoImageView = (ImageButton)findViewById(R.id.new_or_edit_custom_challenge_photoButton);
			DisplayUtil.setImageViewBitmap(photoImageView, challengeBitmap);
			photoImageView.invalidate();
		}
	}
	
	private String filenameForChallengeImage(Challenge challenge)
	{
		// Builds names like "ChallengeImage_<numeric id>.png" from theChallenge; save() calls it
		// only after theChallenge has been set.
		return "ChallengeImage_" + theChallenge.getNumId().toString() + ".png";
	}
	
	private String filenameForChallengeAudio(Challenge challenge)
	{
		// Builds names like "ChallengeAudio_<numeric id>.m4a", which matches the MPEG-4 container
		// the recorder writes.
		return "ChallengeAudio_" + theChallenge.getNumId().toString() + ".m4a";
	}
	
	private boolean save()
	{
		boolean success = UNSUCCESSFUL;
		
		EditText challengeNameText = (EditText)findViewById(R.id.new_or_edit_custom_challenge_nameText);
		
		// An empty name blocks the whole save: audio keeps running and no challenge or file is
		// created.
		if (challengeNameText.getText().toString().equals("") == false)
		{
			// Stopping the recorder finalizes the temp audio file before it is renamed below.
			if (isRecording)
			{
				stopRecording();
			}
			
			if (isPlaying)
			{
				stopPlaying();
			}
			
			// Create a custom challenge and add it to all profiles
			if (theChallenge == null)
			{
				theChallenge = new Challenge();
				theChallenge.imagePath = null; // We set the path later if there is a photo
				theChallenge.audioPath = null; // We set the path later if there is a recording
				theChallenge.superChallenge = false;
				theChallenge.isCustomChallenge = true;
				theChallenge.categoryName = CUSTOM_CHALLENGE_CATEGORY_NAME;
				// Runs before the challenge is added to profiles and before its numeric id is used
				// in the file names below.
				theChallenge.uniquelyIdentify();

				// The same Challenge instance is added to every profile, not a copy for each.
				for (Profile p : Game.getSharedInstance().getAllProfiles())
				{
					p.addChallenge(theChallenge);
				}
			}
			
			theChallenge.name = challengeNameText.getText().toString();

			File tempPhotoFile = new File(tempPhotoPath);
			if (tempPhotoFile.exists())
			{
				// An existing image path is kept, so editing replaces the challenge's previous
				// photo file under the same name.
				if (theChallenge.imagePath == null)
				{
					theChallenge.imagePath = filenameForChallengeImage(theChallenge);
				}
				
				File newPhotoFile = new File(theChallenge.getFullImagePath());
				// File.renameTo behaves differently across platforms when the target exists, so
				// the old file is deleted first.
				if (newPhotoFile.exists())
				{
					newPhotoFile.delete();
				}
				
				// A move, not a copy: afterwards the temp photo is gone, and the next onCreate
				// starts without it.
				tempPhotoFile.renameTo(newPhotoFile);
			}
			
			File tempAudioFile = new File(tempAudioPath);
			if (tempAudioFile.exists())
			{
				if (theChallenge.audioPath == null)
				{
					theChallenge.audioPath = filenameForChallengeAudio(theChallenge);
				}
				
				File newAudioFile = new File(theChallenge.getFullAudioPath());
				if (newAudioFile.exists())
				{
					newAudioFile.delete();
				}
				
				tempAudioFile.renameTo(newAudioFile);				
			}
			
			// The game is persisted only after the files have been moved into place.
			Game.getSharedInstance().save();
			
			success = SUCCESSFUL;
		}
		else
		{
			new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("Please enter a name for your challenge.")
            .setPositiveButton("OK", null).show();
		}
		
		return success;
	}
	
	private void startPlaying() 
	{
		// A new player is made on each play; stopPlaying releases it and sets it to null.
		player = new MediaPlayer();
		
	    try {
	        player.setDataSource(tempAudioPath);
	        player.prepare();
	        
	        // When the clip ends on its own, stopPlaying resets the flags, cancels the timer and
	        // redraws the controls.
	        player.setOnCompletionListener(
            		new MediaPlayer.OnCompletionListener()
    	    		{	
        	    		public void onCompletion(MediaPlayer mp)
        	    		{
        	    			stopPlaying();
        	    		}
    	    		}
            		);
	        
	        player.start();
	        isPlaying = true;
	        numMillisecondsPassed = 0;
	        
        	// The timer starts only if start() succeeded; after an IOException the flags stay
        	// false and updateAudioUI shows the idle state.
        	timer = new SesameAudioTimer();
	    } 
	    catch (IOException e) 
	    {
	        Log.e("2B_DEBUG", "prepare() failed on audio file " + tempAudioPath);
	    }
	    
	    updateAudioUI();
	}

	private void stopPlaying() 
	{
	    player.release();
	    player = null;
	    isPlaying = false;
	    numMillisecondsPassed = 0;
	    
	    if (timer != null)
	    {
	    	timer.cancel();
	    	timer = null;
	    }
	    
	    updateAudioUI();
	}

	private void startRecording() 
	{
	    recorder = new MediaRecorder();
	    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    // MediaRecorder requires the source, then the output format, then the encoder, in this
	    // order before prepare(); the MPEG-4 container matches the .m4a names used by save().
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    recorder.setOutputFile(tempAudioPath);
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	    try 
	    {
	        recorder.prepare();
	        recorder.start();
	        // The flag is set only after start() succeeds, so the UI never shows a stop button for
	        // a recorder that failed to start.
	        isRecording = true;

        	timer = new SesameAudioTimer();
	    } 
	    catch (IOException e) 
	    {
	        Log.e("2B_DEBUG", "prepare() failed on audio file " + tempAudioPath);
	    }
	    
	    updateAudioUI();
	}

	private void stopRecording() 
	{
		// After any stop, a recording exists: play becomes enabled and the next record tap asks
		// before overwriting.
		firstTimeRecording = false;
		hasRecordedNewSound = true;
	    recorder.stop();
	    recorder.release();
	    recorder = null;
	    isRecording = false;
	    numMillisecondsPassed = 0;
	    
	    if (timer != null)
	    {
	    	timer.cancel();
	    	timer = null;
	    }
	    
	    updateAudioUI();
	}
	
	private void updateAudioUI()
	{
		// Called from both the UI thread and the timer thread, so all view changes are posted with
		// runOnUiThread.
		Runnable r = new Runnable()
		{
			public void run()
			{
				TextView audioInstructions = (TextView)findViewById(R.id.new_or_edit_custom_challenge_audioInstructionText);
				audioInstructions.setVisibility(View.GONE);
				
				ProgressBar progressBar = (ProgressBar)findViewById(R.id.new_or_edit_custom_challenge_progressBar);
				progressBar.setVisibility(View.VISIBLE);
				
				float progress = 0;
				
				if (isRecording)
				{
					// Example: 15000 ms into a recording gives 15000 / 30000 = 0.5, and the bar
					// shows 50.
					progress = (float)numMillisecondsPassed / (float)recordingTimeLimit;
				}
				else if (isPlaying)
				{
					if (player != null)
					{
						// Playback progress is measured against the clip length in milliseconds;
						// for example 4000 ms into an 8000 ms clip shows 50.
						progress = (float)numMillisecondsPassed / (float)player.getDuration();
					}
				}
				
				progressBar.setProgress((int)(100 * progress));
				
				ImageView rightButtonImage = (ImageView)findViewById(R.id.new_or_edit_custom_challenge_stopOrRecordIcon);
				ImageButton leftButton = (ImageButton)findViewById(R.id.new_or_edit_custom_challenge_playButton);

				// While busy, the right button shows the stop icon and play is disabled, so only
				// stopping is offered.
				if (isPlaying || isRecording)
				{
					rightButtonImage.setImageResource(R.drawable.custom_challenge_stop_icon);
					DisplayUtil.setImageViewEnabled(leftButton, false);
				}
				else
				{
					rightButtonImage.setImageResource(R.drawable.custom_challenge_record_icon);
					
					// No recording yet: play stays disabled and the instruction text takes the
					// place of the progress bar.
					if (firstTimeRecording)
					{
						DisplayUtil.setImageViewEnabled(leftButton, false);
						
						audioInstructions.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
					else
					{
						DisplayUtil.setImageViewEnabled(leftButton, true);
					}
				}			
			}
		};
	
		runOnUiThread(r);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Leaving the screen stops any playback or recording, which releases the player or
		// recorder and cancels the timer thread.
		if (isPlaying)
		{
			stopPlaying();						
		}
		
		if (isRecording)
		{
			stopRecording();						
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean returnVal = false;
		
		// Back stops audio first, then takes the default handling, which leaves without saving;
		// the temp files remain until the next onCreate deletes them.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isPlaying)
			{
				stopPlaying();						
			}
			
			if (isRecording)
			{
				stopRecording();						
			}
			
			returnVal = super.onKeyDown(keyCode, event);
		}
		else
		{
			returnVal = super.onKeyDown(keyCode, event);
		}
		
		return returnVal;
	}
	
	/**
	 * A Timer that starts ticking as soon as it is built. Its task runs on the timer's own thread
	 * every 500 ms, advances numMillisecondsPassed, redraws the controls and ends a recording at
	 * the limit. It stops only when cancel() is called from stopPlaying or stopRecording.
	 */
	private class SesameAudioTimer extends Timer
	{
		private final int tickLength = 500; // milliseconds
		
		public SesameAudioTimer()
		{
			super("SesameAudioTimer");
			
			TimerTask tt = new TimerTask() 
			{
				@Override
				public void run() 
				{
					numMillisecondsPassed += tickLength;
					
					updateAudioUI();

					// Only recording is cut off here; playback ends through the player's
					// completion listener.
					if (numMillisecondsPassed >= recordingTimeLimit && isRecording)
					{
						stopRecording();
					}
				}
			};
			
			// With a delay of 0 the first tick adds 500 at once, so the counter reaches 30000 on
			// the tick at about 29.5 seconds, and recording stops then.
			scheduleAtFixedRate(tt, 0, tickLength);
		}
	}
}
