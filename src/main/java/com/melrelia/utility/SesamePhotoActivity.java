/*
 * Shows a live camera preview, takes a photo after autofocus, and lets the user retake or accept
 * it; on accept the photo is cropped and scaled into PNG files whose number and sizes depend on
 * the activity type from the intent, and the activity finishes. The camera follows the surface:
 * surfaceCreated opens it, surfaceChanged picks a picture size and starts the preview,
 * surfaceDestroyed releases it. A tap runs autoFocus, whose callback calls takePicture, and
 * onPictureTaken decodes the JPEG into photoBitmap and flips the overlay to the retake and accept
 * buttons. Spoken prompts are the least played of a few resources for the profile, a TimeOuter
 * replays a prompt after inactivity, and isShowingCamera decides which prompts apply.
 */
package com.melrelia.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.screen.SesameActivity;
import com.evrator.jcube.CViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import junit.framework.Assert;

public class SesamePhotoActivity extends SesameActivity implements SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback {
	private Camera theCamera;
	/**
	 * Set once the preview has started, so surfaceChanged stops it before applying new parameters;
	 * cleared when the camera is released.
	 */
	private Boolean showingPreview = false;
	private ImageView photoView = null;
	private ViewSwitcher overlaySwitcher = null;
	/**
	 * The decoded capture; null until a picture arrives and again after a retake, and while it is
	 * null accepting writes no file.
	 */
	private Bitmap photoBitmap = null;
	private ImageButton takePhotoButton = null;
	/**
	 * Meaning depends on type: for a profile photo this is the large image and filePath2 the
	 * thumbnail, for a completion photo this is the gallery image and filePath2 the 3D image, and
	 * a custom challenge writes only this path.
	 */
	private String filePath = null;
	private String filePath2 = null;
	private Profile profile;
	private PhotoActivityType type;
	ImageButton cancelButton; 
	ImageButton retakeButton; 
	ImageButton acceptButton; 
	
	public static String PHOTO_ACTIVITY_TYPE_KEY  = "type";
	public static String PROFILE_ID = "profileId";
	public static String FILEPATH_KEY = "path";
	public static String FILEPATH_KEY2 = "path2";
	
	/**
	 * Chosen by the intent's integer extra as an ordinal: 0 is a profile photo, 1 a completion
	 * photo, 2 a custom challenge.
	 */
	public enum PhotoActivityType {
		ProfilePhotoActivity,
		CompletionPhotoActivity,
		CustomChallenge
	}
	protected TimeOuter mTimeOuterForAudio;
	/**
	 * Delay handed to each TimeOuter that enableTimeOutAudio creates.
	 */
	public int inactivityTimeForTimeout = 30;

	
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sesamephotoactivity);
		
		// Fetch the photo filename, activity type and profile - ensure they are valid
		filePath = this.getIntent().getStringExtra(FILEPATH_KEY);
		filePath2 = this.getIntent().getStringExtra(FILEPATH_KEY2);
		
		// A missing extra yields -1 and fails the assertion; a value above 2 throws when indexing
		// the enum constants.
		int selectedType = this.getIntent().getIntExtra(PHOTO_ACTIVITY_TYPE_KEY, -1);
		Assert.assertTrue( selectedType >= 0 ) ;
		this.type = PhotoActivityType.class.getEnumConstants()[selectedType];
		
		// The last profile whose id matches wins; with no match profile stays null and every
		// prompt method plays nothing.
		int profileId = this.getIntent().getIntExtra(PROFILE_ID, 0);
		Profile[] allProfiles = Game.getSharedInstance().getAllProfiles();
		for (Profile p : allProfiles) {
			if (p.getNumId().intValue() == profileId) {
				profile = p;
			}
		}
		
		SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.cameraSurfaceView);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers is the surface type camera preview needs on older platform versions.
		surfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		photoView = (ImageView) findViewById(R.id.photoView);
		overlaySwitcher = (ViewSwitcher)findViewById(R.id.cameraOverlaySwitcher);

		//Initialize and add the cancelButton
		this.cancelButton = (ImageButton) this.findViewById( R.id.cancelButton);
		// Cancelling reports RESULT_CANCELED, drops audio queued for this activity and invalidates
		// the pending timeout before finishing, so no prompt fires afterwards.
		this.cancelButton.setOnTouchListener( new GreyOnTouchListener( new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				AudioManager.getSharedInstance().clearAudioForObject(SesamePhotoActivity.this);
				setTimeOuterForAudio(null);
				finish();				
			}
		}));

		//Initialize and add the takePhotoButton
		this.takePhotoButton = (ImageButton) this.findViewById( R.id.takePhotoButton);
		this.takePhotoButton.setOnTouchListener( new GreyOnTouchListener( this.takePhoto));
		
		//Initialize and add the retakeButton
		this.retakeButton = (ImageButton) this.findViewById( R.id.retakePhotoButton);
		this.retakeButton.setOnTouchListener( new GreyOnTouchListener( this.retakePhoto));
				
		//Initialize and add the acceptButton
		this.acceptButton = (ImageButton) this.findViewById( R.id.confirmPhotoButton);
		this.acceptButton.setOnTouchListener( new GreyOnTouchListener( this.savePhoto));

		// Audio queued for this activity is cleared first so the opening instruction plays alone,
		// then the inactivity timer starts.
		AudioManager.getSharedInstance().clearAudioForObject(this);
		playCameraInstruction();
		enableTimeOutAudio();
	}
	
	
	/**
	 * Invalidates the previous TimeOuter before replacing it, so at most one timeout is pending;
	 * passing null only cancels.
	 */
	public void setTimeOuterForAudio(TimeOuter newTimeOuter){
		if (mTimeOuterForAudio != null) {
			mTimeOuterForAudio.invalidate();
		}
		mTimeOuterForAudio = newTimeOuter;
	}


	/**
	 * True while the live preview is up, false from the capture until a retake; it picks the
	 * timeout prompts and, in surfaceDestroyed, whether the take button is enabled again.
	 */
	boolean isShowingCamera = true;

	/**
	 * Plays the least played of two prompts for the current screen; the first block pulses a
	 * button and the second records the play with didPlay.
	 */
	public void playTimeOutAudio(){
		if (profile != null) {
			if (isShowingCamera) {
				String[] options = {"099Comb", "100Comb"};
				final AudioResource leastPlayedAudio = profile.leastPlayedResourceOf(options);
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {	
					@Override public void invoke() {
						CViewUtil.bouncePulseView(cancelButton, 1.08f, 1, null);	
					}}, new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}},
					SesamePhotoActivity.this
				);
				return;
			}
			else {
				// Review screen: "102Comb" pulses the retake button, the other prompt the accept
				// button.
				String[] options = {"103Comb", "102Comb"};
				final AudioResource leastPlayedAudio = profile.leastPlayedResourceOf(options);	
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {	
					@Override public void invoke() {
						CViewUtil.bouncePulseView(leastPlayedAudio.identifier.equals("102Comb") ? retakeButton : acceptButton, 1.08f, 1, null);	
					}}, new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}},
					SesamePhotoActivity.this
				);
				return;
		    }
		}
	}

	
	/**
	 * Each call replaces the pending timeout with a new one that plays the timeout prompt after
	 * inactivityTimeForTimeout.
	 */
	public void enableTimeOutAudio(){
		this.setTimeOuterForAudio(new TimeOuter(this.inactivityTimeForTimeout, new Runnable(){
		public void run(){
				playTimeOutAudio();
				}}));
		}


	/**
	 * Both outputs share one crop: the photo is aspect-filled to the gallery frame and the 3D
	 * image is a plain resize of that result. The 3D file is written first; an exception stops the
	 * remaining writes and is only printed, and each bitmap is recycled only after its file is
	 * written.
	 */
	public static void saveCompletionPhotos(Activity context, final Bitmap thePhotoBitmap, String filepathForGallery, String filepathFor3D) {
		// Scale to the right dimensions for the gallery
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the frame drawable's dimensions, without decoding its pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.gallery_frame_challenge_blue, opts);
			
		// The photo is 10 px smaller than the frame in each direction, e.g. a 310x230 frame gives
		// a 300x220 photo.
		int galleryHeight = opts.outHeight - 10;
		int galleryWidth = opts.outWidth - 10;
		
		Bitmap galleryBitmap = aspectFillScale(context, thePhotoBitmap, galleryWidth, galleryHeight);
		
		// Scale to the right dimensions for photo on the 3D gallery
		int height3d = context.getResources().getDimensionPixelSize(R.dimen.completion_3d_image_height);
		int width3d = context.getResources().getDimensionPixelSize(R.dimen.completion_3d_image_width);
		Bitmap bitmapFor3d = Bitmap.createScaledBitmap(galleryBitmap, width3d, height3d, true);
		
		try {
			File file = new File(filepathFor3D);                
			FileOutputStream outStream = new FileOutputStream( file );
			bitmapFor3d.compress( Bitmap.CompressFormat.PNG, 75, outStream );						
			outStream.flush();
			outStream.close();
			bitmapFor3d.recycle();
						
			file = new File(filepathForGallery);                
			outStream = new FileOutputStream( file );
			galleryBitmap.compress( Bitmap.CompressFormat.PNG, 75, outStream );						
			outStream.flush();
			outStream.close();
			galleryBitmap.recycle();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The thumbnail and the large image are each aspect-filled from the original photo, not from
	 * each other; the thumbnail is written first, and an exception skips the remaining writes.
	 */
	public static void saveProfilePhotos(Activity context, Bitmap thePhotoBitmap, String thumbFilepath, String imageFilepath) {
		// Scale to the right dimensions for profile image
		int largeheight = context.getResources().getDimensionPixelSize(R.dimen.profile_image_preview_height);
		int largewidth = context.getResources().getDimensionPixelSize(R.dimen.profile_image_preview_width);
		Bitmap largeProfileBitmap = aspectFillScale(context, thePhotoBitmap, largewidth, largeheight);
		
		int smallheight = context.getResources().getDimensionPixelSize(R.dimen.profile_thumbnail_height);
		int smallwidth = context.getResources().getDimensionPixelSize(R.dimen.profile_thumbnail_width);
		
		Bitmap smallProfileBitmap = aspectFillScale(context, thePhotoBitmap, smallwidth, smallheight);
		
		try {
			File file = new File(thumbFilepath);                
			FileOutputStream outStream = new FileOutputStream( file );
			smallProfileBitmap.compress( Bitmap.CompressFormat.PNG, 75, outStream );						
			outStream.flush();
			outStream.close();
			smallProfileBitmap.recycle();
						
			file = new File(imageFilepath);                
			outStream = new FileOutputStream( file );
			largeProfileBitmap.compress( Bitmap.CompressFormat.PNG, 75, outStream );						
			outStream.flush();
			outStream.close();
			largeProfileBitmap.recycle();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes one aspect-filled PNG at the custom challenge size; failures are printed, not thrown.
	 */
	public static void saveChallengePhoto(Activity context, Bitmap thePhotoBitmap, String filepath) {
		// Scale to the right dimensions for the challenge image
		int width = context.getResources().getDimensionPixelSize(R.dimen.custom_challenge_image_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.custom_challenge_image_height);
		
		Bitmap challengeBitmap = aspectFillScale(context, thePhotoBitmap, width, height);
		
		try {
			File file = new File(filepath);                
			FileOutputStream outStream = new FileOutputStream( file );
			challengeBitmap.compress( Bitmap.CompressFormat.PNG, 75, outStream );						
			outStream.flush();
			outStream.close();
			challengeBitmap.recycle();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Scales the bitmap to fill the required size, cropping the overflow evenly on both sides
	public static Bitmap aspectFillScale(Context context, Bitmap bitmap, int requiredWidth, int requiredHeight) {
		int actualWidth = bitmap.getWidth();
		int actualHeight = bitmap.getHeight();
		
		float scaleRatioW = (float)requiredWidth / (float)actualWidth;
		float scaleRatioH = (float)requiredHeight / (float)actualHeight;
		// Taking the larger ratio makes both sides at least the required size. For 640x480 into
		// 100x100 the ratios are 0.156 and 0.208, so 0.208 gives 133x100, then x is 17 and y is 0,
		// and the crop keeps columns 17 to 116.
		float scaleRatio = Math.max(scaleRatioW, scaleRatioH);
		
		int scaledWidth = (int)(actualWidth * scaleRatio + 0.5f);
		int scaledHeight = (int)(actualHeight * scaleRatio + 0.5f);
		
		int y = 0;
		if (scaledHeight > requiredHeight) {
			y = (int)((scaledHeight - requiredHeight) / 2.0f + 0.5f);
		}
		
		int x = 0;
		if (scaledWidth > requiredWidth) {
			x = (int)((scaledWidth - requiredWidth) / 2.0f + 0.5f);
		}
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		// Cuts the required rectangle out of the scaled bitmap at the centred offset.
		return Bitmap.createBitmap(scaledBitmap, x, y, requiredWidth, requiredHeight);
	}
	

	public OnClickListener takePhoto = new OnClickListener() {
		public void onClick(View v) {
			// The picture is taken in the autofocus callback, whether or not focusing succeeded.
			// No camera is open when its preview display could not be set.
			if (theCamera != null) {
				// Disabled now, so a second tap while focusing starts no second capture.
				takePhotoButton.setEnabled(false);
				theCamera.autoFocus(autoFocusCallback);
			}
		}
	};
	
	/**
	 * Returns to the live preview: takePicture stops the preview, so it is restarted here, and the
	 * overlay switches back to the take button. The view lets go of the bitmap before it is
	 * recycled so it never draws a recycled one. The camera prompt and timeout restart as on
	 * launch.
	 */
	public OnClickListener retakePhoto = new OnClickListener() {
		public void onClick(View v) {
			
			photoView.setImageBitmap(null);
			photoView.setVisibility(View.INVISIBLE);
			theCamera.startPreview();
			photoBitmap.recycle();
			photoBitmap = null;
			takePhotoButton.setEnabled(true);
			overlaySwitcher.showPrevious();
			AudioManager.getSharedInstance().clearAudioForObject(SesamePhotoActivity.this);
			playCameraInstruction();
			enableTimeOutAudio();
			isShowingCamera = true;
		}
	};
	
	/**
	 * Both buttons are disabled first so a second tap cannot save again. Profile photos pass
	 * filePath2 as the thumbnail path, completion photos as the 3D path. RESULT_OK is set only
	 * when a photo exists, and the activity finishes either way.
	 */
	public OnClickListener savePhoto = new OnClickListener() {
		public void onClick(View v) {
			
			// Disable the buttons 
			ImageButton retakeButton = (ImageButton)findViewById(R.id.retakePhotoButton);
			retakeButton.setEnabled(false);
			
			ImageButton confirmButton = (ImageButton)findViewById(R.id.confirmPhotoButton);
			confirmButton.setEnabled(false);
			
			//clear previous audio queue
			AudioManager.getSharedInstance().clearAudioForObject(SesamePhotoActivity.this);
			//clear the previous instructional interrupt
			setTimeOuterForAudio(null);
			if (photoBitmap != null) {
				if (type == PhotoActivityType.ProfilePhotoActivity) {
					SesamePhotoActivity.saveProfilePhotos(SesamePhotoActivity.this,  photoBitmap, filePath2, filePath);
				}
				else if (type == PhotoActivityType.CustomChallenge ) {
					SesamePhotoActivity.saveChallengePhoto(SesamePhotoActivity.this, photoBitmap, filePath);
				}
				else if (type == PhotoActivityType.CompletionPhotoActivity) {
					SesamePhotoActivity.saveCompletionPhotos(SesamePhotoActivity.this, photoBitmap, filePath, filePath2);
				}
				setResult(Activity.RESULT_OK);
			}
			SesamePhotoActivity.this.finish();
		}
	};
	
	/**
	 * Clears the view before recycling any older bitmap, decodes the full JPEG, and flips the
	 * overlay to the retake and accept buttons.
	 */
	public void onPictureTaken (byte[] imageData, Camera camera) {
		photoView.setImageBitmap(null);
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
		photoBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		photoView.setImageBitmap(photoBitmap);
		overlaySwitcher.showNext();
		
	}

	public void onShutter() {
	}

	/**
	 * Opens the default camera only if none is held; if the preview display cannot be set the
	 * camera is released and stays null, which makes taking photos and surfaceChanged do nothing.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (theCamera == null) {
			theCamera = Camera.open();
			try {
				theCamera.setPreviewDisplay(holder);
			}
			catch (IOException exception) {
				theCamera.release();
				theCamera = null;
			}
		}
	}
	
	/**
	 * Captures whether or not focusing succeeded, then starts the confirm prompt and switches
	 * isShowingCamera to the review state.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
        	takePhotoButton.setEnabled(false);
			//clear previous audio queue
			AudioManager.getSharedInstance().clearAudioForObject(SesamePhotoActivity.this);
			//clear the previous instructional interrupt
			mTimeOuterForAudio.didEvent();
        	// The raw-data callback is null; this activity receives the shutter and the JPEG.
        	camera.takePicture(SesamePhotoActivity.this, null, SesamePhotoActivity.this);
        	playConfirmInstruction();
        	isShowingCamera = false;
        }
    };

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before new parameters are applied and restarted at the end. With
		// no camera open (its preview display could not be set) there is nothing to set up.
		if (theCamera == null) {
			return;
		}
		if (showingPreview == true) {
			theCamera.stopPreview();
		}
		
		
		// Determine supported picture sizes
		Camera.Parameters params = theCamera.getParameters();
		Camera.Size selectedSize = null;
		// Width difference of the chosen size; negative when it is narrower than the screen.
		Integer selected_width_diff = 0;
		
		Display display = getWindowManager().getDefaultDisplay();
        int required_width = display.getWidth();
		
		List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
		// The first listed size is taken. A later size replaces it only if it is wider than the
		// screen and the current choice is narrower than the screen or wider by more. For example,
		// screen width 800 with sizes 2048, 1024, 640 selects 1024, and 640 is skipped as narrower;
		// with sizes 640, 1024, 2048 it also selects 1024.
		for (Camera.Size size: supportedPictureSizes) {
			int picture_width = size.width;
			int width_diff = picture_width - required_width;
			
			// If selectedSize is null this will be taken
			// If there is already a selected size
			// Ensure there are only greater than the required size, ie positive width difference
			// take the width difference which is SMALLER than the current diff, or any positive one
			// over a current size narrower than the screen
			if (selectedSize == null || (width_diff > 0 && (selected_width_diff < 0 || width_diff < selected_width_diff))) {
				selectedSize = size;
				selected_width_diff = width_diff;
			}
		}
		
		params.setPictureSize(selectedSize.width, selectedSize.height);
		// This quality applies to the JPEG data that onPictureTaken decodes.
		params.setJpegQuality(70);
		 
		theCamera.setParameters(params);
	    theCamera.startPreview();
	    showingPreview = true;	
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (theCamera != null) {
			// The camera is released when the surface goes, so surfaceCreated opens a fresh one
			// when it returns.
			theCamera.stopPreview();
			theCamera.setPreviewCallback(null);
			theCamera.release();
			theCamera = null;
			showingPreview = false;
			// A focus still pending ends with the camera, so the take-photo button takes a new tap
			// unless a photo was taken.
			takePhotoButton.setEnabled(isShowingCamera);
		}
	}
	
	// Audio	
	private void playCameraInstruction() {
		// Three possible instructions; only "097" also pulses the take button.
		if(profile != null){
			String[] options = {"096", "097", "098"};
			final AudioResource leastPlayedAudio = profile.leastPlayedResourceOf(options);
			if(leastPlayedAudio.identifier.equals("097")){
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {	
					@Override public void invoke() {
						CViewUtil.bouncePulseView(takePhotoButton, 1.08f, 1, null);	
					}}, new AudioManager.AudioBlock() {
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}},
					this
				);
			} else {
				AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {	
					@Override public void invoke() {
						leastPlayedAudio.didPlay();
					}},
					this
				);
			}
		}
	}
	
	private void playConfirmInstruction() {
		if(profile != null){
			// "101" pulses the accept button, "102Comb" the retake button.
			String[] options = {"101", "102Comb"};
			final AudioResource leastPlayedAudio = profile.leastPlayedResourceOf(options);	
			AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() {	
				@Override public void invoke() {
					CViewUtil.bouncePulseView(leastPlayedAudio.identifier.equals("101") ? acceptButton : retakeButton, 1.08f, 1, null);	
				}}, new AudioManager.AudioBlock() {
				@Override public void invoke() {
					leastPlayedAudio.didPlay();
				}},
				this
			);
		}
	}
	
	
	
	
}
