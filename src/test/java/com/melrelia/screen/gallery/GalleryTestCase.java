package com.melrelia.screen.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.model.Video;
import com.melrelia.scene.WorldScene;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.utility.SesamePhotoActivity;
import com.melrelia.utility.VideoManager;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.PlainGL10;

/**
 * The gallery's way in, as a user takes it from the start: profile 1 with completions made as the
 * app makes them, chosen on the profile list, the flight to the room, the room's gallery button
 * and the flight to the gallery wall. Gestures go through the window, like a finger's.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // pictures decode as on a device (a missing file gives null)
abstract class GalleryTestCase extends AppTestCase {

    SesameChallengeActivity activity;
    WorldScene world;
    final PlainGL10 gpu = new PlainGL10();
    Profile profile;

    /** Robolectric's native decodeFile leaves an empty file where it found none: the video tiles try their keyframe ids as paths first. */
    @After
    public void removeTriedPaths() {
        for (Video video : VideoManager.getStartingVideoState()) {
            new File(String.valueOf(video.keyframeRes)).delete();
        }
    }

    /** Launches the app and gives profile 1 completions of its first slots, each with its own photo. */
    Completion[] launch(int... photoColours) throws InterruptedException {
        activity = AppStart.launch().get();
        shadowOf(activity).clearNextStartedActivities();   // the first launch's intro video
        world = (WorldScene) activity.findViewById(R.id.world);
        profile = Game.getSharedInstance().getAllProfiles()[0];
        Completion[] completions = new Completion[photoColours.length];
        for (int i = 0; i < completions.length; i++) {
            completions[i] = complete((Challenge) profile.getCurrentChallenges().get(i), photoColours[i]);
            Thread.sleep(5);   // distinct timestamps
        }
        return completions;
    }

    /** As the camera screen and the room complete a challenge: photo files, then completeChallenge (which saves). */
    Completion complete(Challenge challenge, int photoColour) {
        String galleryPath = profile.createNextGalleryImagePath();
        String path3d = profile.createNext3dImagePath();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(photoColour);
        SesamePhotoActivity.saveCompletionPhotos(activity, photo, galleryPath, path3d);
        return profile.completeChallenge(challenge, profile.current3dImageName, profile.currentGalleryImageName);
    }

    /** The file of the video at a gallery position, where a finished download leaves it; before the launch, which looks for them. */
    static void writeDownloadedVideo(int position) throws IOException {
        String name = VideoManager.getStartingVideoState()[position].fileName;
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dataAchieve/video/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        }
    }

    /** Picks the centred profile on the list, then plays the 4 s flight to the room. */
    void enterRoom() {
        Gallery profiles = (Gallery) activity.findViewById(R.id.galleryView);
        profiles.performItemClick(profiles.getSelectedView(), profiles.getSelectedItemPosition(), 0);
        AppStart.waitAndIdle(300);
        fly(4000, R.id.challengeView);
    }

    /** Taps the room's gallery button and plays the 5 s flight to the wall. */
    Gallery enterGallery() {
        enterRoom();
        AppStart.tap(activity.findViewById(R.id.challengeGalleryButton));
        fly(5000, R.id.galleryGallery);
        return gallery();
    }

    /** GL frames for a camera flight of the given length, and on (up to 3 s) until the host shows the overlay it flies to. */
    void fly(long millis, int arrivedViewId) {
        AppStart.playFrames(world, gpu, millis);
        for (int i = 0; i < 30 && activity.findViewById(arrivedViewId) == null; i++) {
            AppStart.playFrames(world, gpu, 100);
        }
    }

    Gallery gallery() {
        return (Gallery) activity.findViewById(R.id.galleryGallery);
    }

    /** A swipe that centres a position of the gallery. */
    void swipeTo(int position) {
        gallery().setSelection(position);
        idleFor(50);
    }

    /** Waits while the tiles' own threads load their pictures: their spinners turn until then. */
    void awaitImages() {
        await(() -> !spinnerTurns());
    }

    /** Waits in real time (up to 10 s), idling the main looper, until the condition holds. */
    static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppStart.waitAndIdle(100);
        }
        return condition.getAsBoolean();
    }

    private boolean spinnerTurns() {
        for (int i = 0; i < gallery().getChildCount(); i++) {
            if (gallery().getChildAt(i).findViewById(R.id.galleryItemProgressSpinner).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** The tile showing a position of the gallery. */
    View tile(int position) {
        return gallery().getChildAt(position - gallery().getFirstVisiblePosition());
    }

    /** Taps the centred tile: a completion zooms in (300 ms, the camera 0.3 s) and the sticker editor opens. */
    void tapSelectedTile() {
        Gallery gallery = gallery();
        gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
        idleFor(300);
        AppStart.playFrames(world, gpu, 400);
    }

    ViewGroup tray() {
        return (ViewGroup) activity.findViewById(R.id.gallery_sticker_tray);
    }

    ViewGroup placedStickers() {
        return (ViewGroup) tile(gallery().getSelectedItemPosition()).findViewById(R.id.stickerContainer);
    }

    /** A finger put down at a view's centre, moved by (dx, dy) and lifted there, through the window. */
    void drag(View from, float dx, float dy) {
        Rect rect = globalRect(from);
        float x = rect.exactCenterX();
        float y = rect.exactCenterY();
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 4; step++) {
            touch(down, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4);
            idleFor(20);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** A finger held on a view past the long-press time, then lifted. */
    void longPress(View view) {
        Rect rect = globalRect(view);
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY());
        idleFor(700);
        touch(down, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY());
    }

    static Rect globalRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        AppStart.idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void assertCamera(WorldScene world, float y, float z) {
        assertEquals(0f, world.getPivotCam().position.x, 1e-3f);
        assertEquals(y, world.getPivotCam().position.y, 1e-3f);
        assertEquals(z, world.getPivotCam().position.z, 1e-3f);
    }
}
