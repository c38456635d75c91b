/*
 * Hosts one screen where a 3D world scene sits beneath a container holding a single overlay
 * controller at a time: the profile list, the challenge view or the gallery. Each move between
 * them has two parts. First, an overlay delegate callback fades the old controller out, prepares
 * the scene and asks the world to move its camera, passing this activity as navigation delegate.
 * Then didNavigateWorldNavigationDelegate builds the next controller and swaps it in. The three
 * controller fields are null when not in use, and lifecycle calls and activity results are
 * forwarded only to those that are set. When the parent flags the SD card state, only a warning
 * layout is shown and nothing else is set up.
 */
package com.melrelia.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Profile;
import com.melrelia.scene.WorldNavigationDelegate;
import com.melrelia.scene.WorldScene;
import com.melrelia.screen.challenge.ChallengeViewController;
import com.melrelia.screen.challenge.ChallengeViewControllerDelegate;
import com.melrelia.screen.gallery.GalleryViewController;
import com.melrelia.screen.gallery.GalleryViewControllerDelegate;
import com.melrelia.screen.profile.ProfileListViewController;
import com.melrelia.screen.profile.ProfileListViewControllerDelegate;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.VideoPlayerActivity;
import com.evrator.jcube.media.FileIO;
import com.evrator.jimmersion.Color4;

import java.lang.ref.WeakReference;
import java.util.List;

public class SesameChallengeActivity
        extends SesameActivity
        implements WorldNavigationDelegate,
        ProfileListViewControllerDelegate,
        ChallengeViewControllerDelegate,
        GalleryViewControllerDelegate {

    /**
     * Each controller field is set by its show method and cleared by its fade-out callback, and
     * the forwarding helpers rely on the null check to skip controllers that are not in use.
     */
    private ProfileListViewController profileVC;
    private ChallengeViewController challengeVC;
    private GalleryViewController galleryVC;
    private ImageView brownGradient;
    public Profile currentProfile;
    private WorldScene world;
    private LinearLayout overlayContainer;
    /**
     * Read and written only inside setOverlayView's UI-thread runnable, so overlay swaps take
     * effect in the order they were requested.
     */
    private SesameViewController currentOverlayView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's onCreate has already set sdCardIsMounted at this point. When it is true,
        // world stays null, which is why onResume and onPause repeat the check.
        if (sdCardIsMounted) {
            Log.e("2B_DEBUG", "SD card is mounted - cannot use app");
            Toast.makeText(getApplicationContext(), "You cannot use this app while your device's SD card is mounted to your computer. Disconnect your device and restart.", Toast.LENGTH_LONG).show();
            setContentView(R.layout.sd_card_mounted_layout);
        } else {
            // The returned instance is unused; the call only obtains the shared audio instance
            // before the screen is built.
            AudioManager.getSharedInstance();
            setContentView(R.layout.bigbadlayout);

            world = (WorldScene) findViewById(R.id.world);
            brownGradient = (ImageView) findViewById(R.id.bottomGradient);
            overlayContainer = (LinearLayout) findViewById(R.id.overlayContainer);

            world.backgroundColor = new Color4(1.0f, 0.98f, 0.98f, 0.98f);

            // If no overlay controllers exist yet, start at the profile list
            if (challengeVC == null && profileVC == null && galleryVC == null) {
                // On a fresh start the camera is placed at the profile position and the list
                // appears without a fade, with the gradient set straight to fully opaque.
                world.cameraToProfile();
                showProfileAnimated(false);
            } else {
                // Otherwise re-attach whichever overlay controllers already exist
                if (challengeVC != null) setOverlayView(challengeVC);
                if (profileVC != null) setOverlayView(profileVC);
                if (galleryVC != null) setOverlayView(galleryVC);
                showGradientAnimated(false);
            }
        }
    }

    /**
     * Called from the parent's onCreate, before this class's onCreate body runs, and only while
     * the first-launch flag in preferences is still true. sdCardIsMounted is already set by then,
     * so the intro video is skipped when storage blocks the app, yet the parent still clears the
     * flag afterward.
     */
    @Override
    protected void onFirstLaunch() {
        if (!sdCardIsMounted) {
            Intent playVideoIntent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
            // Raw resources are addressed by name without extension in an android.resource URI, so
            // the extension is stripped from the file name before the URI is passed as the
            // video_path extra.
            playVideoIntent.putExtra("video_path", "android.resource://" + getPackageName() + "/raw/" + FileIO.stripFileExtension("intro_video.m4v"));

            //Start video activity
            startActivity(playVideoIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // world is only assigned when storage did not block the app, so this guard keeps
        // world.onResume from being called on null.
        if (!sdCardIsMounted) {
            // Forward resume to the scene and overlay controllers
            world.onResume();
            safeResume(profileVC);
            safeResume(challengeVC);
            safeResume(galleryVC);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same guard as in onResume, since world exists only in the normal layout.
        if (!sdCardIsMounted) {
            // Forward pause to the scene and overlay controllers
            world.onPause();
            safePause(profileVC);
            safePause(challengeVC);
            safePause(galleryVC);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and true is returned, so the default handling does not finish
        // the activity. It closes only when Yes is chosen; No has a null listener and just
        // dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key pressed - exit pop up dialog shown here
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Do you want to exit " + getString(R.string.full_app_name) + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SesameChallengeActivity.this.finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every controller that is set receives every result, whatever the request code, so each
        // one has to recognize its own requests.
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results to the overlay controllers
        safeOnActivityResult(profileVC, requestCode, resultCode, data);
        safeOnActivityResult(challengeVC, requestCode, resultCode, data);
        safeOnActivityResult(galleryVC, requestCode, resultCode, data);
    }

    @Override
    public void didNavigateWorldNavigationDelegate(WorldNavigationDelegate.WorldNavigationType wnType) {
        // Controllers and views are created inside this runnable, so they are touched on the UI
        // thread whatever thread the world calls from. Reaching the challenge from the profile
        // list or from the gallery both build a fresh challenge controller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (wnType) {
                    case PROFILE_TO_CHALLENGE:
                        didNavigateToChallenge();
                        break;
                    case CHALLENGE_TO_GALLERY:
                        didNavigateToGallery();
                        break;
                    case GALLERY_TO_CHALLENGE:
                        didNavigateToChallenge();
                        break;
                    case CHALLENGE_TO_PROFILE:
                        didNavigateToProfile();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void didNavigateToProfile() {
        showProfileAnimated(true);
    }

    private void didNavigateToChallenge() {


        showChallengeAnimated(true);
    }

    private void didNavigateToGallery() {
        showGalleryAnimated(true);
    }

    /**
     * The will steps run before the camera move is requested; the matching did step runs when the
     * world calls didNavigateWorldNavigationDelegate.
     */
    private void willNavigateToProfile() {
        hideGradientAnimated(true);
    }

    private void willNavigateToGallery() {
        hideGradientAnimated(true);
    }

    /**
     * Requires currentProfile to be set, as didSelectProfileInProfileList does before calling
     * this. A fully completed set is reset first. A null or empty list gives the scene null, a
     * super challenge passes only the first entry cast to Challenge, and otherwise the whole list
     * is passed. After that the scene is loaded.
     */
    private void willNavigateToChallenge() {

        if (currentProfile.currentChallengesAllCompleted()) {
            currentProfile.resetCurrentChallenges();
        }

        List<Object> currentChallenges = currentProfile.getCurrentChallenges();

        if (currentChallenges == null || currentChallenges.size() == 0)
        {
            world.room.challenge.setChallenges(null, this);
        } else if (currentProfile.isSuperChallenge()) {
            world.room.challenge.setSuperChallenge( (Challenge) currentChallenges.get(0),  this);
        } else {
            world.room.challenge.setChallenges(currentChallenges, this);
        }

        hideGradientAnimated(true);
        world.room.challenge.load(this);

    }

    private void showGradientAnimated(boolean animated) {
        if (animated) {
            Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            brownGradient.setVisibility(View.VISIBLE);
            brownGradient.startAnimation(fadeAnim);
        } else {
            // setAlpha(int) takes 0 to 255, so 255 is fully opaque. The animated hide leaves the
            // view INVISIBLE, so it is made visible again too.
            brownGradient.setAlpha(255);
            brownGradient.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The animated path makes the view INVISIBLE when the fade ends. The immediate path only
     * zeroes alpha and leaves visibility alone, which is why the immediate show restores both.
     */
    private void hideGradientAnimated(boolean animated) {
        if (animated) {
            Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation anim) {

                }

                public void onAnimationRepeat(Animation anim) {

                }

                public void onAnimationEnd(Animation anim) {
                    brownGradient.setVisibility(View.INVISIBLE);
                }
            });
            brownGradient.startAnimation(fadeAnim);
        } else {
            brownGradient.setAlpha(0);
        }
    }

    /**
     * The profile controller holds this activity as a plain delegate, while the challenge and
     * gallery controllers hold it in a WeakReference. No fadeIn is called here, so the animated
     * flag only affects the gradient.
     */
    private void showProfileAnimated(boolean animated) {
        profileVC = new ProfileListViewController();
        profileVC.delegate = this;
        setOverlayView(profileVC);
        showGradientAnimated(animated);
    }

    /**
     * Each arrival builds a new challenge controller tied to the world's pivot camera, its
     * challenge scene and the selected profile, all set before the view is loaded.
     */
    private void showChallengeAnimated(boolean animated) {
        challengeVC = new ChallengeViewController();
        challengeVC.delegate = new WeakReference<ChallengeViewControllerDelegate>(this);
        challengeVC.camera = world.getPivotCam();
        challengeVC.profile = currentProfile;
        challengeVC.challengeScene = world.room.challenge;
        setOverlayView(challengeVC);
        // This runs on the UI thread, so runOnUiThread inside setOverlayView executes at once and
        // the view is already loaded when fadeIn is called.
        if (animated) {
            challengeVC.fadeIn();
        }
        showGradientAnimated(animated);
    }

    private void showGalleryAnimated(boolean animated) {
        galleryVC = new GalleryViewController();
        galleryVC.delegate = new WeakReference<GalleryViewControllerDelegate>(this);
        galleryVC.profile = currentProfile;
        setOverlayView(galleryVC);
        if (animated) {
            galleryVC.fadeIn();
        }
        showGradientAnimated(animated);
    }

    /**
     * Swaps the single overlay: the previous controller's view is removed, then the new
     * controller's view is loaded and added to overlayContainer. Passing null just empties the
     * container. runOnUiThread runs the body at once on the UI thread and posts it from any other
     * thread.
     */
    protected void setOverlayView(final SesameViewController svc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeOverlayView(currentOverlayView);
                currentOverlayView = null;

                if (svc != null) {
                    // The parent context is assigned before loadView, so it is already set while
                    // the controller builds its view.
                    svc.sesameParentContext = SesameChallengeActivity.this;
                    svc.loadView(SesameChallengeActivity.this, overlayContainer);

                    View newView = svc.getView();
                    overlayContainer.addView(newView);
                }
                currentOverlayView = svc;
            }
        });
    }

    protected void removeOverlayView(SesameViewController svc) {
        if (svc != null) {
            overlayContainer.removeView(svc.getView());
        }
    }

    private void safeResume(SesameViewController svc) {
        if (svc != null) {
            svc.onResume();
        }
    }

    private void safePause(SesameViewController svc) {
        if (svc != null) {
            svc.onPause();
        }
    }

    private void safeOnActivityResult(SesameViewController svc, int requestCode, int resultCode, Intent data) {
        if (svc != null) {
            svc.onActivityResult(requestCode, resultCode, data);
        }
    }

    // < ProfileListViewControllerDelegate
    @Override
    public void didFadeOutProfileListViewController(ProfileListViewController plVC) {
        // Clears whatever overlay is current at this moment and drops the field, so later
        // forwarding skips the profile list.
        setOverlayView(null);
        profileVC = null;
    }

    @Override
    public void didSelectProfileInProfileList(ProfileListViewController plVC, Profile profile) {
        // currentProfile is set first because willNavigateToChallenge reads it. The list then
        // fades out while the scene is prepared and the camera starts moving.
        currentProfile = profile;
        profileVC.fadeOut();
        willNavigateToChallenge();
        world.cameraFromProfileToChallenge(this);
    }
    // ProfileListViewControllerDelegate />

    // < ChallengeViewControllerDelegate
    @Override
    public void navigateToGalleryFromChallengeViewController(ChallengeViewController cVC) {
        world.cameraFromChallengeToGallery(this);
        challengeVC.fadeOut();
        willNavigateToGallery();
    }

    /**
     * Only this controller's view is removed and currentOverlayView is left as it is. Clearing the
     * field stops lifecycle and result forwarding to the controller.
     */
    public void didFadeOutChallengeViewController(ChallengeViewController cVC) {
        removeOverlayView(cVC);
        challengeVC = null;
    }

    @Override
    public void navigateToProfileFromChallengeViewController(ChallengeViewController cVC) {
        world.cameraFromChallengeToProfile(this);
        challengeVC.fadeOut();
        willNavigateToProfile();
    }


    public void hideGradientForChallengeViewController(ChallengeViewController cVC) {
        hideGradientAnimated(true);
    }

    /**
     * Shown without a fade, which restores both alpha and visibility.
     */
    public void showGradientForChallengeViewController(ChallengeViewController cVC) {
        showGradientAnimated(false);
    }

    // ChallengeViewControllerDelegate />

    // < GalleryViewControllerDelegate
    @Override
    public void navigateTOChallengesFromGalleryViewController(GalleryViewController gVC) {
        // The gallery fades out while the challenge scene is set up for the current profile, the
        // same way as on arrival from the profile list.
        world.cameraFromGalleryToChallenge(this);
        galleryVC.fadeOut();
        willNavigateToChallenge();
        hideGradientAnimated(true);
    }

    @Override
    public void didFadeOutGalleryViewController(GalleryViewController gVC) {
        removeOverlayView(gVC);
        galleryVC = null;
    }

    @Override
    public void willZoomToWallGalleryViewController(GalleryViewController gVC) {
        // The gradient fades out while the camera zooms in to the wall, and fades back in when it
        // zooms out.
        hideGradientAnimated(true);
        world.cameraFromGalleryZoomedOutToZoomedIn(this);
    }

    @Override
    public void willZoomFromWallGalleryViewController(GalleryViewController gVC) {
        showGradientAnimated(true);
        world.cameraFromGalleryZoomedInToZoomedOut(this);
    }
    // GalleryViewControllerDelegate />
}
