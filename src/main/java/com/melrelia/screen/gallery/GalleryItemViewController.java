/*
 * Shows one gallery entry: either a video keyframe with a lock, play or downloading state, or a
 * completion photo inside its challenge frame, with a plaque and placed stickers. The constructor
 * used fixes the kind. viewDidLoad finds the views, then setVideo or setCompletion loads the image
 * through an AsynchronousImageLoader. The loader's did-load callback hides the spinner and
 * refreshes the button state. A video that is not yet downloaded also listens for a
 * download-finished notification and refreshes its button on the UI thread. Stickers are kept in
 * step in three places: the container's child views, stickerImageViews, and the completion's
 * sticker list, with each view tagged with its CompletionSticker.
 */
package com.melrelia.screen.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelia.R;
import com.melrelia.model.Completion;
import com.melrelia.model.CompletionSticker;
import com.melrelia.model.Profile;
import com.melrelia.model.Sticker;
import com.melrelia.model.Video;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AsynchronousImageLoader;
import com.melrelia.utility.AsynchronousImageLoaderDelegate;
import com.melrelia.utility.ExternalAssetsManager;
import com.evrator.jcube.CViewUtil;
import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.math.cMath;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryItemViewController extends SesameViewController implements AsynchronousImageLoaderDelegate {

	// statics
	static final float OUT_SCALE = 0.7f;
	/**
	 * Zoomed out, the completion contents render at 0.7 of full size; zoomed in, at full size.
	 */
	static final float IN_SCALE = 1.0f;
	/**
	 * With 0.5, contents 1000 px tall shrink toward y = 500, so the top and bottom move in by
	 * equal amounts.
	 */
	static final float REL_POS_YSCALE = 0.5f;  // The items scale relative y position
	
	// assets
	public Video videoItem = null;
	/**
	 * Each constructor sets one of these and leaves the other null; isVideo, isCompletion, getItem
	 * and getViewId all decide the kind from which one is non-null.
	 */
	public Completion completionItem = null;
	public Profile profile = null;
	public ImageView galleryItemFrame;
	private ImageView stickerPlaque;
	private RelativeLayout plaqueContainer;
	private RelativeLayout galleryItemCompletionContents;
	private TextView plaqueTextView;
	public ImageView galleryItemImageView;
	public ImageView selectionImage;
	public ProgressBar progressSpinner;
	public int currentItemIndex;
	private AbsoluteLayout stickerContainer;
	/**
	 * Mirrors the sticker children of stickerContainer and is used for nearest-sticker hit
	 * testing; it must be added to and removed from together with the container.
	 */
	private ArrayList<ImageView> stickerImageViews = new ArrayList<ImageView>();
	private AsynchronousImageLoader imageLoader = new AsynchronousImageLoader(null, false);
	private ImageView downloadingBackground;
	private ImageView downloadingProgress;
	
	// delegate
	public WeakReference<GalleryItemViewControllerDelegate> delegate;
	
	// flags
	public boolean zoomedIn;
	
	public GalleryItemViewController(Video item) {
		super();
		this.videoItem = item;
	}
	
	public GalleryItemViewController(Completion item) {
		super();
		this.completionItem = item;
	}
	
    public void viewDidLoad() {

    	// All views must be looked up before setVideo or setCompletion runs, because both write to
    	// them straight away.
    	stickerContainer = (AbsoluteLayout)getView().findViewById(R.id.stickerContainer);
		plaqueContainer = (RelativeLayout)getView().findViewById(R.id.galleryItemPlaqueContainer);
		plaqueTextView = (TextView)getView().findViewById(R.id.galleryItemPlaque);
		stickerPlaque = (ImageView) getView().findViewById(R.id.galleryItemStickerImageView);
		galleryItemFrame = (ImageView)getView().findViewById(R.id.galleryItemFrame);
		downloadingBackground = (ImageView) getView().findViewById(R.id.galleryItemDownloadingBackground);
		downloadingProgress = (ImageView) getView().findViewById(R.id.galleryItemDownloadingProgress);
		galleryItemImageView = (ImageView)getView().findViewById(R.id.galleryItemImage);
		progressSpinner = (ProgressBar) getView().findViewById(R.id.galleryItemProgressSpinner);
		selectionImage = (ImageView)getView().findViewById(R.id.galleryItemSelectButton);
		galleryItemCompletionContents = (RelativeLayout)getView().findViewById(R.id.galleryItemCompletionContents);

		if(isVideo()) {
			setVideo(videoItem);
		} else {
			setCompletion(completionItem);
		}
		
		// Only videos not yet downloaded subscribe; the listener method is named by string, so it
		// must match setButtonStateOnUiThread exactly.
		if (videoItem != null && ! videoItem.isDownloaded) {
			NotificationCenter.getDefaultCenter().addListener(this, "setButtonStateOnUiThread", "2B_ALL_FILES_FINISHED_DOWNLOADING");
		}
	}

	// The downloader posts from its own thread; views change only on the UI thread.
	private void setButtonStateOnUiThread() {
		sesameParentContext.runOnUiThread(new Runnable() {
			public void run() {
				setButtonState();
			}
		});
	}
    
    @Override
    public int getViewId() {
        // The layout is chosen from the item kind, so the right constructor must be used before
        // the view is inflated.
        return isVideo() ? R.layout.galleryitemvideolayout : R.layout.galleryitemcompletionlayout;
    }

	public void placeSticker(ImageView stickerView, Sticker sticker) {
		// Adds the view to both view stores and to the model; the new sticker starts at the
		// container centre, so a 601 by 400 container gives centre (300, 200) through integer
		// division.
		stickerImageViews.add(stickerView);
		stickerContainer.addView(stickerView);
		// Creating the model entry here saves the sticker with the completion as well as showing
		// it.
		CompletionSticker cSticker = completionItem.addSticker(sticker);
		float centerX = stickerContainer.getWidth()/2;
		float centerY = stickerContainer.getHeight()/2;
		cSticker.centerX = centerX;
		cSticker.centerY = centerY;
		// The tag links the view to its model entry, which removeSticker and updateSticker depend
		// on.
		stickerView.setTag(cSticker);
		updateSticker(stickerView, cSticker);
	}
	
	public View closestStickerViewFor(MotionEvent event) {
		ImageView bestView = null;
		// bestDistance starting at 0 does no harm, because the first view is always taken while
		// bestView is null; with no stickers the result is null.
		float bestDistance = 0;
		
		float rawX = event.getRawX();
		float rawY = event.getRawY();
		
		for(ImageView currentView : stickerImageViews) {
			// Distance is measured from the touch's raw screen coordinates to each view.
			float currDistance = CViewUtil.rawDistance(rawX, rawY, currentView);
			if (bestView == null || currDistance < bestDistance) {
				bestDistance = currDistance;
				bestView = currentView;
			}
		}

		return bestView;
	}
	
	public void layoutCompletionStickers() {
		// Both view stores are cleared before rebuilding from the model, so laying out again does
		// not duplicate stickers.
		stickerContainer.removeAllViews();
		stickerImageViews.clear();
		
		for (CompletionSticker cSticker : completionItem.getCompletionStickers()) {
			makeNewStickerInstance(cSticker);
		}
		
	}

	public void makeNewStickerInstance(CompletionSticker cSticker) {
		// Builds a view for a sticker already in the model and does not add it to the model again,
		// unlike the Sticker overload, which goes through placeSticker.
		ImageView stickerImageView = new ImageView(sesameParentContext);
		InputStream sIN;
		// If the asset cannot be opened, the exception is swallowed and no view is added, so the
		// sticker stays in the model but is not shown.
		try {
			sIN = sesameParentContext.getAssets().open(cSticker.sticker.actualPath);
			Bitmap bm = BitmapFactory.decodeStream(sIN);
			sIN.close();
			stickerImageView.setImageBitmap(bm);
			// The view is sized to its bitmap at (0, 0) so updateSticker can centre it; an 80 by
			// 60 bitmap centred at (300, 200) ends up with its top-left at (260, 170).
			AbsoluteLayout.LayoutParams lParams = new AbsoluteLayout.LayoutParams(bm.getWidth(), bm.getHeight(), 0, 0);
			stickerImageView.setLayoutParams(lParams);
			stickerImageView.setTag(cSticker);
			stickerContainer.addView(stickerImageView);
			stickerImageViews.add(stickerImageView);
			
			updateSticker(stickerImageView,cSticker);
		} catch (IOException e) {
		}
	}

	public void makeNewStickerInstance(Sticker newSticker) {
		ImageView stickerImageView = new ImageView(sesameParentContext);
		InputStream sIN;
		try {
			// A new sticker goes through placeSticker, which adds it to the model, tags the view
			// and centres it in the container.
			sIN = sesameParentContext.getAssets().open(newSticker.actualPath);
			Bitmap bm = BitmapFactory.decodeStream(sIN);
			sIN.close();
			stickerImageView.setImageBitmap(bm);
			AbsoluteLayout.LayoutParams lParams = new AbsoluteLayout.LayoutParams(bm.getWidth(), bm.getHeight(), 0, 0);
			stickerImageView.setLayoutParams(lParams);
			placeSticker(stickerImageView, newSticker);
		} catch (IOException e) {
		}
	}

	/**
	 * Stored positions are centres, converted to the top-left that AbsoluteLayout needs by the
	 * size in the layout params, which a new view has before it is laid out. Rotation is held in
	 * radians and converted to degrees for Matrix.
	 */
	public void updateSticker(ImageView stickerView, CompletionSticker completionSticker) {
		AbsoluteLayout.LayoutParams lParams = (AbsoluteLayout.LayoutParams) stickerView.getLayoutParams();
		if (lParams != null) {
			// The centre is truncated before half the size is subtracted: centre x 300.7 with
			// width 81 gives 300 - 40 = 260.
			lParams.x = (int)completionSticker.centerX - (lParams.width / 2);
			lParams.y = (int)completionSticker.centerY - (lParams.height / 2);
		}
		Matrix matrix = new Matrix();
		// postRotate and postScale without a pivot act about the image origin, and the rotation is
		// applied before the scale.
		matrix.postRotate(cMath.toDegrees(completionSticker.rotation));
		matrix.postScale(completionSticker.scale, completionSticker.scale);
		stickerView.setLayoutParams(lParams);
		stickerView.setImageMatrix(matrix);
	}
	
	/**
	 * Removes the sticker from all three places; the view must carry its CompletionSticker tag, or
	 * the model entry cannot be found.
	 */
	public void removeSticker(ImageView stickerView) {
		stickerContainer.removeView(stickerView);
		stickerImageViews.remove(stickerView);
		completionItem.removeCompletionSticker((CompletionSticker)stickerView.getTag());
	}

	/**
	 * Only the sticker's centre point is tested, so a sticker can hang partly outside the
	 * container before it counts as out of bounds.
	 */
	public boolean centerOutOfBounds(View stickerView) {
		float centerX = CViewUtil.centerX(stickerView);
		float centerY = CViewUtil.centerY(stickerView);
		return CViewUtil.pointIsOutsideViewsBounds(centerX, centerY, stickerContainer, 5);
	}

	/**
	 * Usage:
	 * The out scale can be set at any time to cause the item to display "smaller"
	 * Using the animateZoom methods will animate to and from this out scale. 
	 * animateZoom should be paired to zoom in with zoom out.
	 * Prepare the OUT_SCALE position of each item by calling setOutZoomScale()
	 */
	public void setOutZoomScale() {
		// A zero-length animation that fills after its end holds the contents at OUT_SCALE without
		// changing their layout size.
		ScaleAnimation sanim = new ScaleAnimation(OUT_SCALE, OUT_SCALE, OUT_SCALE, OUT_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, REL_POS_YSCALE);
		sanim.setDuration(0);
		sanim.setFillEnabled(true);
		sanim.setFillAfter(true);
		sanim.setFillBefore(true);
		galleryItemCompletionContents.startAnimation(sanim);
	}
	
	public void animateZoomIn(Animation.AnimationListener animList) {
		// zoomedIn reflects the target state from the moment the 300 ms animation starts, not when
		// it ends.
		zoomedIn = true;

		stickerPlaque.setVisibility(View.INVISIBLE);

		// Stickers may draw past the container while zoomed in; zooming out turns clipping back
		// on.
		stickerContainer.setClipChildren(false);
		ScaleAnimation sanim = new ScaleAnimation(OUT_SCALE, IN_SCALE, OUT_SCALE, IN_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, REL_POS_YSCALE);
		sanim.setFillEnabled(true);
		sanim.setFillBefore(true);
		sanim.setFillAfter(true);
		sanim.setDuration(300);
		sanim.setAnimationListener(animList);
		galleryItemCompletionContents.startAnimation(sanim);
	}
	
	public void animateZoomOut(Animation.AnimationListener animList) {
		// Zooming out takes 400 ms and shows the sticker plaque again before it starts.
		zoomedIn = false;
		
		stickerPlaque.setVisibility(View.VISIBLE);
		
		stickerContainer.setClipChildren(true);
		ScaleAnimation sanim = new ScaleAnimation(IN_SCALE, OUT_SCALE, IN_SCALE, OUT_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, REL_POS_YSCALE);
		sanim.setFillEnabled(true);
		sanim.setFillBefore(true);
		sanim.setFillAfter(true);
		sanim.setDuration(400);
		sanim.setAnimationListener(animList);
		galleryItemCompletionContents.startAnimation(sanim);
	}
	
	public void showPlaque() {
		// Only completions use the plaque; for videos this call does nothing.
		if ( isCompletion() ) {
			plaqueContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidePlaque() {
		if ( isCompletion() ) {
			plaqueContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setItem(Object item) {
		// Dispatches on the runtime type; an object that is neither a Video nor a Completion is
		// only logged.
		if ( Video.class.isInstance(item) ) {
			setVideo((Video) item);
		} else if ( Completion.class.isInstance(item) ) {
			setCompletion((Completion) item);
		} else {
			Log.e("2B_DEBUG", "Does this ever happen?");
		}
	}
	
	public void setItem(Video newVideoItem) {
		// The typed overloads refuse to change the item's kind; they log and keep the current
		// item.
		if(isCompletion() == true) {
			Log.e("2B_DEBUG", "Cannot change class of item in gallery item view controller.");
		} else {
			setVideo(newVideoItem);
		}
	}
	
	public void setItem(Completion newCompletionItem) {
		if(isVideo() == true) {
			Log.e("2B_DEBUG", "Cannot change class of item in gallery item view controller.");
		} else {
			setCompletion(newCompletionItem);
		}
	}
	
	public void setVideo(Video item) {
		videoItem = item;
		// The spinner stays visible until the loader's did-load callback hides it.
		progressSpinner.setVisibility(View.VISIBLE);
		imageLoader.setDelegate(this);
		selectionImage.setVisibility(View.GONE);
		setButtonState(); // also called by an observer
		imageLoader.displayImageInView(item.keyframeRes, galleryItemImageView, false);
	}
	
	public void select() {
		
		if (isVideo()) {
			// A locked video wiggles its icon and vibrates for 100 ms; an unlocked video still
			// downloading only vibrates; only a ready video, or any completion, reaches the
			// delegate, which must still be alive.
			if (! profile.videoIsUnlocked(videoItem)) {
				CViewUtil.wiggleView(selectionImage, 9, 0, null, 4, 8, true);
				((Vibrator)sesameParentContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
			} else  if (! videoItem.isDownloaded) {
				((Vibrator)sesameParentContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
			} else {
				delegate.get().galleryItemViewControllerSelected(this, videoItem);
			}
		} else {
			delegate.get().galleryItemViewControllerSelected(this, completionItem);
		}
	}
	
	private void setButtonState() {
		
		// Only videos change the icon; for a completion this just makes the selection image
		// visible.
		selectionImage.setVisibility(View.VISIBLE);

		if (isVideo()) {
			// The download overlay shows only for unlocked videos not yet downloaded; a locked
			// video shows the lock icon without the overlay, and a downloaded one shows the play
			// icon.
			if (profile.videoIsUnlocked(videoItem) && ! videoItem.isDownloaded) {
				downloadingBackground.setVisibility(View.VISIBLE);
				downloadingProgress.setVisibility(View.VISIBLE);
			} else {
				downloadingBackground.setVisibility(View.INVISIBLE);
				downloadingProgress.setVisibility(View.INVISIBLE);
			}

			if (! profile.videoIsUnlocked(videoItem)) {
				selectionImage.setImageResource(R.drawable.gallery_lock_icon);
			} else if (videoItem.isDownloaded) {
				selectionImage.setImageResource(R.drawable.gallery_play_icon);
			} else {
				// An unlocked video still downloading gets the play icon but keeps it hidden, so
				// it appears as soon as the download finishes and the button state is refreshed.
				selectionImage.setImageResource(R.drawable.gallery_play_icon);
				selectionImage.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	public void setCompletion(Completion item) {
		// The placeholder is set before loading starts, so it shows while the photo loads.
		imageLoader.loadingImage = R.drawable.gallery_frame_completion_placeholder;
		completionItem = item;
		progressSpinner.setVisibility(View.VISIBLE);
		imageLoader.setDelegate(this);
		selectionImage.setVisibility(View.GONE);
		imageLoader.displayImageInView(item.getFullImagePath(), galleryItemImageView, false);

		// The frame comes from the completion's challenge, which must be set.
		galleryItemFrame.setImageResource(item.challenge.getFrameResourceId());
		
		plaqueContainer.setVisibility(View.VISIBLE);
		
		InputStream sIN;
		try {
			// Any failure reading the reward sticker's thumbnail leaves the plaque image as it
			// was.
			sIN = sesameParentContext.getAssets().open(item.rewardedSticker.thumbPath);
			Bitmap stickerBit = BitmapFactory.decodeStream(sIN);
			stickerPlaque.setImageBitmap(stickerBit);
		} catch (Exception e) {
			// If the thumbnail isn't in assets, don't worry about it.
		}
		plaqueTextView.setText(item.challenge.name);
		
		// Stickers are rebuilt from this completion's model list, replacing those of any previous
		// item.
		layoutCompletionStickers();
		
		// Every new completion starts at the zoomed-out scale; zoomedIn is not changed here.
		setOutZoomScale();
		getView().requestLayout();
	}
	
	public boolean captureImage() {
		boolean success = true;
		// The drawing cache is turned on and left on; the snapshot is written as a JPEG at quality
		// 85, and an IOException makes the result false.
		getView().setDrawingCacheEnabled(true);
		Bitmap b = getView().getDrawingCache();
		try {
			FileOutputStream out = new FileOutputStream(ExternalAssetsManager.temporaryEmailImagePath());
			b.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			success = false;
		}
		return success;
	}
	
	//--------------------------------------------------------------------------------------------//
	// Getters
	//--------------------------------------------------------------------------------------------//
	
	public Object getItem() {
		// A completion is returned ahead of a video if both were somehow set.
		return (completionItem != null) ? completionItem : videoItem;
	}
	
	public boolean isVideo() {
		return (videoItem != null) ? true : false;
	}
	
	public boolean isCompletion() {
		return (completionItem != null) ? true : false;
	}

	//--------------------------------------------------------------------------------------------//
	// AsynchronousImageLoaderDelegate Implementation
	//--------------------------------------------------------------------------------------------//
	@Override
	public void AsynchronousImageLoaderWillLoadImage(AsynchronousImageLoader asynchronousImageLoader, ImageView imageView) {  }

	@Override
	public void AsynchronousImageLoaderDidLoadImage(AsynchronousImageLoader asynchronousImageLoader, ImageView imageView) {
		// Runs when the image has loaded: the button state is refreshed and the spinner removed.
		setButtonState();
		progressSpinner.setVisibility(View.GONE);
	}

}
