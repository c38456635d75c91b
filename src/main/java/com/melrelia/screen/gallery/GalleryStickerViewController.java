/*
 * Drives a sticker-decorating screen for a completed challenge. The tray of thumbnails is built
 * from the profile's unlocked stickers, then its locked ones. Dragging an unlocked thumbnail above
 * the tray's top edge, or clicking it, asks galleryItemVC to add an instance of that sticker. A
 * separate touch layer moves placed stickers by rewriting their CompletionSticker centre and
 * removes them when released out of bounds. The buttons return through the delegate, clear placed
 * stickers and rebuild the tray, or capture the image for a share chooser; completion, profile,
 * galleryItemVC and delegate must be set before any of this runs.
 */
package com.melrelia.screen.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrelia.R;
import com.melrelia.model.AudioResource;
import com.melrelia.model.Completion;
import com.melrelia.model.CompletionSticker;
import com.melrelia.model.Profile;
import com.melrelia.model.Sticker;
import com.melrelia.screen.SesameViewController;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.ExternalAssetsManager;
import com.melrelia.utility.GreyOnTouchListener;
import com.evrator.jcube.CViewUtil;
import com.evrator.jcube.cGlobal;
import com.evrator.jcube.media.FileIO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class GalleryStickerViewController extends SesameViewController {

    /**
     * Its stickers are cleared on refresh, and its challenge's parentTipTitle fills the email
     * text.
     */
    public Completion completion;
    /**
     * Its stickers set decides which thumbnails are draggable and which set of timeout clips is
     * used.
     */
    public Profile profile;

    public GalleryItemViewController galleryItemVC;
    public GalleryStickerViewControllerDelegate delegate;

    private ImageButton backButton;
    private ImageButton emailButton;

    private ImageButton refreshButton;

    private LinearLayout stickerTray;
    private View stickerToucher;

    /**
     * Rebuilt by each loadStickerTray in tray order, so closestStickerInTray only searches
     * thumbnails that exist.
     */
    private ImageView[] stickerThumbImageViews;
    /**
     * Kept in a field so unlocked thumbnails can forward their own touch events to it.
     */
    private View.OnTouchListener trayTouchListener;

    @Override
    public void viewDidLoad() {
        backButton = (ImageButton) getView().findViewById(R.id.galleryStickerBackButton);
        backButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                chooseToReturn();
            }
        }));

        emailButton = (ImageButton) getView().findViewById(R.id.galleryStickerEmailButton);
        emailButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                chooseEmail();
            }
        }));

        refreshButton = (ImageButton) getView().findViewById(R.id.galleryStickerResetButton);
        refreshButton.setOnTouchListener(new GreyOnTouchListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                chooseRefresh();
            }
        }));

        stickerTray = (LinearLayout) getView().findViewById(R.id.gallery_sticker_tray);
        stickerTray.setOnTouchListener(trayTouchListener = new View.OnTouchListener() {

            private View activeStickerView;

            public boolean onTouch(View view, MotionEvent event) { 
                boolean consumeEvent = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.w("2B_DEBUG", String.format("Touch down tray (%f, %f)", event.getX(), event.getY()));
                    activeStickerView = closestStickerInTray(event);
                    // A locked sticker is never dragged out.
                    if (activeStickerView != null && !profile.stickers.contains(activeStickerView.getTag())) {
                        activeStickerView = null;
                    }
                    // Returning true for ACTION_DOWN lets the tray keep receiving the rest of a
                    // gesture that begins on it, even with no sticker chosen.
                    consumeEvent = true;
                } else {
                    // In tray coordinates a negative y means the finger has left through the
                    // tray's top edge; clearing the selection makes one drag create one instance,
                    // not one per move event.
                    if (event.getY() < 0 && activeStickerView != null) {
                        galleryItemVC.makeNewStickerInstance((Sticker)activeStickerView.getTag());
                        activeStickerView = null;
                    }
                    Log.w("2B_DEBUG", String.format("Touch on tray %f", event.getY()));
                }
                return consumeEvent;
            }

        });
        stickerToucher = getView().findViewById(R.id.galleryStickerToucher);
        stickerToucher.setOnTouchListener(new View.OnTouchListener() {
            float xOffset;
            float yOffset;
            ImageView activeStickerView;

            public boolean onTouch(View view, MotionEvent event) { 
                boolean consumeEvent = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.w("2B_DEBUG", String.format("Touch down tray (%f, %f)", event.getX(), event.getY()));
                    float startingY = event.getY();
                    float startingX = event.getX();

                    // Placed stickers are found through galleryItemVC, not the tray, so this layer
                    // only moves stickers already in the picture.
                    activeStickerView = (ImageView)galleryItemVC.closestStickerViewFor(event);
                    if (activeStickerView != null) {
                        // Keeps the grab point under the finger: touching (110, 60) on a sticker
                        // centred at (100, 50) gives offset (10, 10), so a move to (210, 160)
                        // centres it at (200, 150) instead of jumping.
                        xOffset = startingX - CViewUtil.centerX(activeStickerView);
                        yOffset = startingY - CViewUtil.centerY(activeStickerView);
                        // Consumed only when a sticker is hit, so touches elsewhere are passed on.
                        consumeEvent = true;
                    }
                } else {
                    if (activeStickerView != null) {
                        // Placed sticker views are tagged with CompletionSticker, unlike tray
                        // thumbnails, which carry a Sticker.
                        CompletionSticker cs = (CompletionSticker)activeStickerView.getTag();
                        cs.centerX = event.getX() - xOffset;
                        cs.centerY = event.getY() - yOffset;
                        galleryItemVC.updateSticker(activeStickerView, cs);
                        Log.w("2B_DEBUG", String.format("Touch on tray %f", event.getY()));

                        // A sticker whose centre ends outside the picture when the finger lifts is
                        // removed.
                        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) && galleryItemVC.centerOutOfBounds(activeStickerView))
                            galleryItemVC.removeSticker(activeStickerView);

                        consumeEvent = true;
                    }
                }
                return consumeEvent;
            }
        });

        enableTimeOutAudio();
    }

    public int getViewId() {
        return R.layout.gallerystickerlayout;
    }

    private void chooseToReturn() {
        // The timer and this controller's queued audio are cleared first, so no clip plays after
        // control is handed back.
        setTimeOuterForAudio(null);
        AudioManager.getSharedInstance().clearAudioForObject(this);

        delegate.didChooseReturnFromGalleryStickerViewController(this);
    }

    private void enableButtons(boolean willEnable) {
        for (ImageButton ib : new ImageButton[]{refreshButton, emailButton, backButton})
            ib.setEnabled(willEnable);
    }

    private void chooseRefresh() {
    	{
    		mTimeOuterForAudio.didEvent();
    	}
        enableButtons(false);
        completion.removeAllCompletionStickers();
        // placeSticker appends with addView, so without clearing here the reloaded thumbnails
        // would be added after the old ones.
        stickerTray.removeAllViews();
        loadStickerTray();
        // Lays out the emptied completion so stickers placed before the reset disappear from the
        // picture.
        galleryItemVC.layoutCompletionStickers();
        enableButtons(true);
    }

    private void chooseEmail() {
    	mTimeOuterForAudio.didEvent();

        // When capture fails, no intent is built and only the toast is shown.
        if (galleryItemVC.captureImage()) {
            String imagePath = ExternalAssetsManager.temporaryEmailImagePath();

            String emailContent = FileIO.LoadAssetToString("email.html", cGlobal.getApplicationContext().getAssets());

            String appStoreLink = "http://itunes.apple.com/us/app/achieve-it-with-sesame-street/id477798700?mt=8";
            String androidStoreLink = "http://market.android.com/details?id=com.melrelia";

            // The template's format specifiers are filled in order: challenge title, then the two
            // store links.
            String emailContentPopulated = String.format(emailContent, completion.challenge.parentTipTitle,  appStoreLink, androidStoreLink);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Achieve It with Sesame Street");
            // Attaches the file that captureImage just wrote at the temporary path.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+imagePath));
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContentPopulated));
            sesameParentContext.startActivity(Intent.createChooser(sendIntent, "Email:"));
        } else {
            Toast.makeText(sesameParentContext, "Unable to save or send image.", 2000).show();
        }
    }

    // Sticker tray methods:

    public View closestStickerInTray(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        ImageView closest = null;
        float closestDistance = 0.0f;

        for (ImageView v : stickerThumbImageViews) {
            float currDistance = CViewUtil.distance(x, y, v);
            if (closest == null || currDistance < closestDistance) {
                closest = v;
                closestDistance = currDistance;
            }
        }

        return closest;
    }

    public void showStickerTray() {
        loadStickerTray();
    }

    public void hideStickerTray() {
        // Moves the tray up by its own full height; the fill flags keep it drawn there after the
        // animation ends.
        TranslateAnimation tanim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        tanim.setFillBefore(true);
        tanim.setFillEnabled(true);
        tanim.setFillAfter(true);

        stickerTray.startAnimation(tanim);
    }

    public void loadStickerTray() {
        Set<Sticker> unlockedStickers = profile.stickers;
        Set<Sticker> lockedStickers = profile.lockedStickers();

        // Unlocked stickers fill the first slots: 3 unlocked and 2 locked give 5 slots, with
        // locked ones at 3 and 4. Order within each group follows set iteration.
        stickerThumbImageViews = new ImageView[unlockedStickers.size() + lockedStickers.size()];

        int i = 0;
        for (Sticker sticker : unlockedStickers) {
            stickerThumbImageViews[i] = placeSticker(sticker, i, true);
            i++;
        }

        for (Sticker sticker : lockedStickers) {
            stickerThumbImageViews[i] = placeSticker(sticker, i, false);
            i++;
        }
    }

    private ImageView placeSticker(Sticker sticker, int i, boolean enabled) {
        ImageView stickerImageView = new ImageView(sesameParentContext);

        try {
            // On an IOException the view gets no bitmap or layout params but is still tagged and
            // added to the tray.
            InputStream bis = sesameParentContext.getAssets().open(sticker.thumbPath);
            Bitmap sbit = BitmapFactory.decodeStream(bis);
            bis.close();
            stickerImageView.setImageBitmap(sbit);

            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)stickerImageView.getLayoutParams();
            if (lParams == null) {
                // A fresh ImageView has no params, so it is sized to the bitmap; half the spacing
                // on each side gives the full spacing between neighbours.
                lParams = new LinearLayout.LayoutParams(sbit.getWidth(), sbit.getHeight());
            }
            int spacing = sesameParentContext.getResources().getDimensionPixelOffset(R.dimen.gallery_sticker_spacing);
            lParams.rightMargin = spacing / 2;
            lParams.leftMargin = spacing / 2;
            stickerImageView.setLayoutParams(lParams);
        } catch (IOException e) {
            // couldn't stream asset
        }
        
        // The tag links the thumbnail to its Sticker for the click handlers and the tray's locked
        // check.
        stickerImageView.setTag(sticker);
        
        if (enabled) {
            stickerImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.v("2B_DEBUG", "long click on image");
                    galleryItemVC.makeNewStickerInstance((Sticker)v.getTag());
                    return true;
                }
            });
            stickerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("2B_DEBUG", "click on image");
                    galleryItemVC.makeNewStickerInstance((Sticker)v.getTag());
                }
            });
            // An unlocked thumbnail takes the gesture for its clicks, so the tray's listener gets it
            // too, in the tray's coordinates, to drag the sticker out.
            stickerImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The copy is shifted by the thumbnail's position within the tray, moving it
                    // into the tray's coordinates, and returned to the pool once forwarded.
                    MotionEvent trayEvent = MotionEvent.obtain(event);
                    trayEvent.offsetLocation(v.getLeft(), v.getTop());
                    trayTouchListener.onTouch(stickerTray, trayEvent);
                    trayEvent.recycle();
                    // Returning false leaves the event to the view's own handling, so the click
                    // and long-click listeners still fire.
                    return false;
                }
            });
        } else
            stickerImageView.setAlpha(90);
        
        stickerTray.addView(stickerImageView);
        return stickerImageView;
    }

    @Override
    public void playTimeOutAudio(){
        AudioResource leastPlayedAudio;

        // One sticker takes the first clip set, more than one the second. Otherwise the last one
        // is used.
        if (profile.stickers != null && profile.stickers.size() == 1) {
            leastPlayedAudio = profile.leastPlayedResourceOf(new String[] { "153", "155Comb", "156", "157Comb" });
        } else if (profile.stickers != null && profile.stickers.size() > 1) {
            leastPlayedAudio = profile.leastPlayedResourceOf(new String[] { "154", "158Comb", "159Comb", "155Comb", "156", "157Comb" });
        } else {
            leastPlayedAudio = profile.leastPlayedResourceOf(new String[] { "155Comb", "156", "157Comb" });
        }

        // didPlay updates the counts that leastPlayedResourceOf chooses by.
        AudioManager.getSharedInstance().playAudio(leastPlayedAudio.getUrl(), new AudioManager.AudioBlock() { @Override public void invoke() { leastPlayedAudio.didPlay(); } }, this);
    }

}
