/*
 * Shows a profile's gallery as a scrolling Gallery in one of two modes: completion pictures sorted
 * by timestamp, or all of the game's videos. The toggle button switches between the modes.
 * viewDidLoad wires the buttons and picks the starting mode. Each mode switch resets the audio,
 * the layout spacing and the adapter, and switching to videos also plays instruction audio.
 * Tapping an item calls galleryItemViewControllerSelected: a video launches VideoPlayerActivity
 * and instructions resume in onActivityResult, while a completion zooms in and overlays a
 * GalleryStickerViewController in the modal container until it reports return. Navigation and zoom
 * events go to the weakly held delegate, which must be set before these callbacks fire.
 */
package com.melrelia.screen.gallery;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.model.Video;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.ExternalAssetsManager;
import com.melrelia.utility.GreyOnTouchListener;
import com.melrelia.utility.VideoPlayerActivity;
import com.evrator.jcube.cGlobal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

public class GalleryViewController extends SesameViewController implements GalleryItemViewControllerDelegate, GalleryStickerViewControllerDelegate
{

/**
 * Which list the adapter shows; it also selects the instruction and timeout audio sets. It is None
 * only until viewDidLoad runs.
 */
GalleryViewMode mode = GalleryViewMode.None;
private ImageButton toggleButton;
private ImageButton backButton;
public WeakReference<GalleryViewControllerDelegate> delegate;
public Profile profile;
private Gallery gallery;
private RelativeLayout modalContainerLayout;
private GalleryStickerViewController stickerVC;
/**
 * Set only when the screen opens for a new video, and consumed once by playInstruction to play the
 * new-video prompt instead of the regular instruction.
 */
private boolean wantsToPromptNewVideoVO;
/**
 * True from launching the video player until its result arrives, so onActivityResult resumes
 * instructions only after a video.
 */
private boolean playingVideo;

public enum GalleryViewMode
{
    None, Video, Completion
}

@Override
public void viewDidLoad()
{
    // All view lookups and listener setup run on the parent activity's UI thread.
    sesameParentContext.runOnUiThread(new Runnable()
    {
        @Override
        public void run()
        {

            inactivityTimeForTimeout = 5;

            mode = GalleryViewMode.Completion;

            modalContainerLayout = (RelativeLayout) getView().findViewById(R.id.galleryModalContainerLayout);
            gallery = (Gallery) getView().findViewById(R.id.galleryGallery);
            backButton = (ImageButton) getView().findViewById(R.id.galleryBackButton);

            toggleButton = (ImageButton) getView().findViewById(R.id.galleryToggleButton);
            // Flips modes: from videos to pictures, and from any other mode to videos.
            toggleButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (mode == GalleryViewMode.Video)
                    {
                        choosePictures();
                    }
                    else
                    {
                        chooseVideos();
                    }
                }
            }));


            // A pending new video opens the gallery in video mode. The flag must be set before
            // chooseVideos, because its playInstruction call reads the flag.
            if (profile.wantsToShowOffNewVideo != null)
            {
                wantsToPromptNewVideoVO = true;
                chooseVideos();
            }
            else
            {
                choosePictures();
            }

            backButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    chooseChallenge();
                }
            }));

            // Taps are forwarded through the adapter to the controller bound at the gallery's
            // selected position.
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {


                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    ((GalleryPreviewsAdapter) gallery.getAdapter()).select();
                }
            });

        }
    });

}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    // Any activity result that arrives while a video was launched resumes the instructions; the
    // request code is not compared.
    if (playingVideo)
    {
        playingVideo = false;
        playInstruction();
    }
}

@Override
public int getViewId()
{
    return R.layout.gallerylayout;
}


/**
 * Silences this controller's audio before handing navigation to the delegate.
 */
private void chooseChallenge()
{
    setTimeOuterForAudio(null);
    AudioManager.getSharedInstance().clearAudioForObject(this);
    delegate.get().navigateTOChallengesFromGalleryViewController(this);
}

private void choosePictures()
{
    setTimeOuterForAudio(null);
    AudioManager.getSharedInstance().clearAudioForObject(this);

    // Margin and spacing come from mode-specific dimension resources, because pictures and videos
    // are laid out differently.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
    layoutParams.bottomMargin = sesameParentContext.getResources().getDimensionPixelSize(R.dimen.gallery_picture_bottom_margin);
    gallery.setLayoutParams(layoutParams);
    gallery.setSpacing(sesameParentContext.getResources().getDimensionPixelSize(R.dimen.gallery_picture_spacing));
    toggleButton.setImageResource(R.drawable.gallery_toggle_pictures);
    mode = GalleryViewMode.Completion;

     List<Completion> completions = profile.getCompletions();

    // The list is copied into an Object[] for the shared adapter and sorted ascending by
    // timestamp, so the profile's own list is not reordered.
    Object[] compArray = completions.toArray(new Object[completions.size()]);
     Arrays.sort(compArray, new Comparator<Object>() {
         @Override
         public int compare(Object o1, Object o2) {
             return ((Completion) o1).timestamp.compareTo(((Completion) o2).timestamp);
         }
     });
     gallery.setAdapter(new GalleryPreviewsAdapter(sesameParentContext, compArray, gallery));
     // A completion to show off (a completed block was tapped) is selected once, as a new video is.
     if (profile.wantsToShowOffCompletion != null) {
         // The item is located by equals in the sorted copy. The field is cleared right after, so
         // later switches back to pictures don't jump to it again.
         gallery.setSelection(Arrays.asList(compArray).indexOf(profile.wantsToShowOffCompletion), false);
         profile.wantsToShowOffCompletion = null;
     }
}

private void chooseVideos()
{
    setTimeOuterForAudio(null);
    AudioManager.getSharedInstance().clearAudioForObject(this);

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
    layoutParams.bottomMargin = sesameParentContext.getResources().getDimensionPixelSize(R.dimen.gallery_video_bottom_margin);
    gallery.setLayoutParams(layoutParams);
    gallery.setSpacing(sesameParentContext.getResources().getDimensionPixelSize(R.dimen.gallery_video_spacing));
    toggleButton.setImageResource(R.drawable.gallery_toggle_videos);
    mode = GalleryViewMode.Video;
    // If there is a new video to show off, select it in the gallery.
    gallery.setAdapter(new GalleryPreviewsAdapter(sesameParentContext, Game.getSharedInstance().getAllVideos(), gallery));
    if (profile!=null && profile.wantsToShowOffNewVideo != null) {
         // Gallery positions are 0-based while order is treated as 1-based, so a video with order
         // 3 selects the third item. wantsToShowOffNewVideo must still be set here, because the
         // playInstruction call below clears it.
         gallery.setSelection(profile.wantsToShowOffNewVideo.order - 1, false);
     }
     playInstruction();

}

public void fadeOut()
{
    delegate.get().didFadeOutGalleryViewController(this);
}

public void fadeIn()
{
    playInstruction();
    profile.newStickersInGallery = 0;
}

private int currentViewPageAtScreenCenter()
{
    return gallery.getSelectedItemPosition();
}

@Override
public void galleryItemViewControllerSelected(GalleryItemViewController giVC, Video theVideo)
{
    setTimeOuterForAudio(null);
    AudioManager.getSharedInstance().clearAudioForObject(this);
    // Stops all audio, then starts the player for the video's file under the external assets path.
    AudioManager.getSharedInstance().clear();
    AudioManager.getSharedInstance().clear();
    Intent playVideoIntent = new Intent(cGlobal.getApplicationContext(), VideoPlayerActivity.class);
    playVideoIntent.putExtra("video_path", ExternalAssetsManager.pathForVideo(theVideo.fileName));
    sesameParentContext.startActivityForResult(playVideoIntent, 1008);
    // Set after the launch so that the matching onActivityResult resumes the instructions.
    playingVideo = true;
}

@Override
public void galleryItemViewControllerSelected(final GalleryItemViewController giVC, Completion theCompletion)
{
    setTimeOuterForAudio(null);
    AudioManager.getSharedInstance().clearAudioForObject(this);
    // A fresh sticker controller is made for each zoom. It is given the tapped item controller and
    // the completion, so the return callback can zoom that same item back out.
    stickerVC = new GalleryStickerViewController();
    stickerVC.sesameParentContext = sesameParentContext;
    stickerVC.profile = profile;
    stickerVC.delegate = this;
    stickerVC.galleryItemVC = giVC;
    stickerVC.completion = theCompletion;

    // The overlay is added only after the zoom-in animation ends. All other items lose their
    // plaques, so only the zoomed item keeps one.
    giVC.animateZoomIn(new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation anim)
        {

        }

        @Override
        public void onAnimationEnd(Animation anim)
        {
            modalContainerLayout.setVisibility(View.VISIBLE);
            addModalOverlayView(stickerVC);

            stickerVC.showStickerTray();

            for (GalleryItemViewController agiVC : ((GalleryPreviewsAdapter) gallery.getAdapter()).cachedItemControllers)
            {
                if (agiVC != giVC)
                {
                    agiVC.hidePlaque();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation anim)
        {

        }
    });

    // The buttons are hidden and the delegate is told about the zoom at once, without waiting for
    // the animation.
    zoomInOnGalleryItem(giVC);
    delegate.get().willZoomToWallGalleryViewController(this);
}

/**
 * Hides navigation while an item is zoomed. It comes back when the zoom-out animation in
 * didChooseReturnFromGalleryStickerViewController ends.
 */
public void zoomInOnGalleryItem(GalleryItemViewController giVC)
{
    toggleButton.setVisibility(View.GONE);
    backButton.setVisibility(View.GONE);
}

/**
 * Removes the sticker view, hides the container and drops the stickerVC reference; giVC is not
 * used.
 */
public void zoomOutOnGalleryItem(GalleryItemViewController giVC, GalleryStickerViewController gsVC)
{
    removeModalOverlayView(gsVC);
    modalContainerLayout.setVisibility(View.GONE);
    stickerVC = null;
}

@Override
public void didChooseReturnFromGalleryStickerViewController(GalleryStickerViewController gsVC)
{
    // Saves the game before the overlay is torn down, then restores the plaque on every cached
    // item.
    Game.getSharedInstance().save();
    zoomOutOnGalleryItem(gsVC.galleryItemVC, gsVC);
    for (GalleryItemViewController agiVC : ((GalleryPreviewsAdapter) gallery.getAdapter()).cachedItemControllers)
    {
        agiVC.showPlaque();
    }
    delegate.get().willZoomFromWallGalleryViewController(GalleryViewController.this);
    // Instructions and buttons return only when the zoom-out animation ends.
    gsVC.galleryItemVC.animateZoomOut(new Animation.AnimationListener()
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
            playInstruction();
            toggleButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }
    });

}

/**
 * Inflates the controller's view against the modal container and then adds it; a null controller
 * is ignored.
 */
private void addModalOverlayView(SesameViewController svc)
{

    if (svc != null)
    {

        svc.sesameParentContext = sesameParentContext;
        svc.loadView(sesameParentContext, modalContainerLayout);
        final View newView = svc.getView();

        modalContainerLayout.addView(newView);
    }
}

/**
 * Mirror of addModalOverlayView; null is ignored.
 */
private void removeModalOverlayView(SesameViewController svc)
{
    if (svc != null)
    {
        final View oldView = svc.getView();

        modalContainerLayout.removeView(oldView);
    }
}

/**
 * The identifier list depends on the mode, and video mode adds two more entries when the profile
 * has unlocked videos. The least-played entry is played, and its play is recorded in the
 * completion block.
 */
@Override
public void playTimeOutAudio()
{
    String[] options;
    final AudioResource leastPlayedAudio;


    if (mode == GalleryViewMode.Completion)
    {
        options = new String[]{"143Comb", "145Comb", "145AltComb", "147Comb"};
    }
    else
    {
        if (profile.hasUnlockedVideos())
        {
            options = new String[]{"150Comb", "151Comb", "151AltComb", "148Comb", "149"};
        }
        else
        {
            options = new String[]{"150Comb", "151Comb", "151AltComb"};
        }
    }

    leastPlayedAudio = profile.leastPlayedResourceOf(options);
    AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock()
    {
        @Override
        public void invoke()
        {
            leastPlayedAudio.didPlay();
        }
    },this);
}

/**
 * There are three cases. A pending new-video prompt is one-shot: it clears both the flag and the
 * profile's show-off video, and does not enable timeout audio. Completion mode plays a regular
 * instruction. Video mode only enables timeout audio.
 */
public void playInstruction()
{
    String[] options;

    final AudioResource leastPlayedAudio;


    if (wantsToPromptNewVideoVO)
    {
        wantsToPromptNewVideoVO = false;
        options = new String[]{"135", "136", "136Comb", "137", "138"};
        leastPlayedAudio = profile.leastPlayedResourceOf(options);
        AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock()
        {
            @Override
            public void invoke()
            {
                leastPlayedAudio.didPlay();
            }
        },this);

        profile.wantsToShowOffNewVideo = null;
    }
    else if (mode == GalleryViewMode.Completion)
    {
        // Identifier 139 plays until it has been played once; after that, one of three
        // alternatives is chosen by lowest play count.
        AudioResource ar = profile.getAudioResourceForIdentifier("139");
        if (ar.playCount > 0)
        {
            options = new String[]{"140Comb", "141", "142Comb"};
        }
        else
        {
            options = new String[]{"139"};
        }
        leastPlayedAudio = profile.leastPlayedResourceOf(options);
        AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock()
        {
            @Override
            public void invoke()
            {
                leastPlayedAudio.didPlay();
                // Timeout audio is enabled only once the playback block runs.
                enableTimeOutAudio();
            }
        },this);
    }
    else if (mode == GalleryViewMode.Video)
    {
        enableTimeOutAudio();
    }
}

/**
 * Binds gallery positions to a pool of GalleryItemViewController objects instead of using
 * convertView. mControllers holds the controller bound to each position, and cachedItemControllers
 * holds every controller created. When the gallery asks for an unbound position, a controller is
 * taken from a position away from the selection.
 */
public class GalleryPreviewsAdapter extends BaseAdapter {
    private Object[] mItemObjects;
    private GalleryItemViewController[] mControllers;
    /**
     * This is only the initial capacity of cachedItemControllers; new controllers are still
     * created whenever none is free.
     */
    final int numGalleryCache = 4;
    private WeakReference<Gallery> galleryRef;
    public ArrayList<GalleryItemViewController> cachedItemControllers = new ArrayList<GalleryItemViewController>(numGalleryCache);

    public GalleryPreviewsAdapter(Context c, Object[] items, Gallery gallery) {
        this.mItemObjects = items;
        galleryRef = new WeakReference<Gallery>(gallery);
        mControllers = new GalleryItemViewController[mItemObjects.length];
    }

    public int getCount() {
        return mItemObjects.length;
    }

    public Object getItem(int position) {
        return mItemObjects[position];
    }

    public long getItemId(int position) {
        return position;
    }

    private View makeItem(Object item, int position, ViewGroup parent) {
        // A controller already bound to this position is reused as is. Otherwise one is recycled
        // from the pool or, failing that, built, loaded and pooled.
        GalleryItemViewController giVC = mControllers[position];

        if (giVC == null) {
            giVC = pruneAndFetchItemController(position);
            if (giVC == null) {
                // Any item that is not a Video is cast to Completion.
                if (Video.class.isInstance(item)) {
                    giVC = new GalleryItemViewController((Video) item);
                } else {
                    giVC = new GalleryItemViewController((Completion) item);
                }

                giVC.profile = profile;
                giVC.delegate = new WeakReference<GalleryItemViewControllerDelegate>(GalleryViewController.this);
                giVC.sesameParentContext = sesameParentContext;

                cachedItemControllers.add(giVC);
                giVC.loadView(sesameParentContext, parent);
            } else {
                if (Video.class.isInstance(item)) {
                    giVC.setItem((Video) item);
                } else {
                    giVC.setItem((Completion) item);
                }
            }

            mControllers[position] = giVC;
        }

        // Updated on every call so pruneAndFetchItemController can clear this controller's old
        // slot when it is reused.
        giVC.currentItemIndex = position;
        return giVC.getView();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = mItemObjects[position];
        // The adapter does its own recycling and fails fast if the gallery passes a recycled view.
        Assert.assertNull(convertView);
        return makeItem(item, position, parent);
    }

    // Reuses a cached controller that is not showing the selected item or its neighbours.
    private GalleryItemViewController pruneAndFetchItemController(int position) {
        // The selected item and its neighbours are protected. With selection 5, positions 4 to 6
        // are kept. With selection 0 or -1, the lower bound clamps to 0, so only positions 0 and
        // 1, or only position 0, are kept.
        int selectedIndex = galleryRef.get().getSelectedItemPosition();

        ArrayList<GalleryItemViewController> availableControllers = new ArrayList<GalleryItemViewController>(cachedItemControllers);

        for (int i = (selectedIndex > 0 ? (selectedIndex - 1) : 0); i <= selectedIndex + 1; i++) {
            // Skips neighbours past the last item.
            if (mControllers.length > i) {

                if (mControllers[i] != null)
                    availableControllers.remove(mControllers[i]);
            }
        }

        GalleryItemViewController controller;
        if (availableControllers.isEmpty()) {
            // Also reached while the pool is still empty; makeItem then builds a new controller.
            Log.e("", "Gallery Items not recycling - out of available controllers");
            controller = null;
        } else {
            // Clears the old position's slot so that position is rebuilt when shown again.
            int oldPosition = availableControllers.get(0).currentItemIndex;
            mControllers[oldPosition] = null;
            controller = availableControllers.get(0);
        }

        return controller;
    }

    public void select() {
        mControllers[gallery.getSelectedItemPosition()].select();
    }
}

}
