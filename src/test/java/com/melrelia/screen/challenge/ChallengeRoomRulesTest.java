/*
 * Robolectric tests that drive the app's shared voice queue (AudioManager), a challenge room built
 * through ChallengeRoomJobsTest.Room, the gallery's picture grid and the photo camera screen, then
 * check what each one shows, plays or returns. Time passes only through
 * ChallengeRoomJobsTest.idleFor and room.frames, so each assertion depends on how much of that
 * clock has run. The camera tests share three helpers: one builds the screen and creates its
 * surface, one reports an 800x480 surface and one reads the private camera field. The nested
 * shadow swaps in a camera whose preview fails, and only the test configured with it uses it.
 */
package com.melrelia.screen.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.screen.challenge.ChallengeRoomJobsTest.Room;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.SesamePhotoActivity;
import com.melrelia.utility.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the challenge room's jobs rest on: the voice queue, the idle prompt, the payoffs, the picture grid. */
public class ChallengeRoomRulesTest extends AppTestCase {

    @Test
    public void aFakedClipEndsAfterTwoSecondsUnlessItsOwnerClearedIt() {
        cGlobal.setApplicationContext(RuntimeEnvironment.getApplication());
        // Every source gets null media info; the timings below expect each such clip to finish
        // about two seconds after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        AudioManager voice = AudioManager.getSharedInstance();
        List<String> ended = new ArrayList<>();
        Object room = new Object();
        Object card = new Object();

        // Clearing another owner's clips leaves the faked clip playing to its end.
        voice.playAudio("achieve_018a.ogg", () -> ended.add("018a"), room);
        // Both clips share one queue but have different owners, so clearing card must touch only
        // 018c.
        voice.playAudio("achieve_018c.ogg", () -> ended.add("018c"), card);
        ChallengeRoomJobsTest.idleFor(1000);
        voice.clearAudioForObject(card);
        // 018a started 2100 ms ago, past its two seconds, so its callback runs; 018c was cleared
        // at 1000 ms and never reports.
        ChallengeRoomJobsTest.idleFor(1100);
        assertEquals(Arrays.asList("018a"), ended);

        // A cleared clip's pending finish does not cut the next clip short.
        voice.playAudio("achieve_020a.ogg", () -> ended.add("020a"), room);
        ChallengeRoomJobsTest.idleFor(1000);
        voice.clearAudioForObject(room);
        // 020b starts at the moment 020a is cleared, so 020a's finish would have been due 1000 ms
        // into 020b.
        voice.playAudio("achieve_020b.ogg", () -> ended.add("020b"), card);
        ChallengeRoomJobsTest.idleFor(1500);
        // 2500 ms after 020a began, its old finish time has passed but 020b has played only 1500
        // ms, so nothing new has ended.
        assertEquals(Arrays.asList("018a"), ended);
        ChallengeRoomJobsTest.idleFor(600);
        // Another 600 ms takes 020b to 2100 ms, past its two seconds.
        assertEquals(Arrays.asList("018a", "020b"), ended);
    }

    @Test
    public void anIdleRoomPromptsAfterTenSecondsAndTheBlocksStillToDoHop() throws Exception {
        Room room = new Room(parent -> ChallengeRoomJobsTest.keep(parent, false));
        iModelNode[] blocks = { room.scene.cube1, room.scene.cube2, room.scene.cube3, room.scene.cube4 };
        float rest = blocks[0].position.y;
        long entered = System.currentTimeMillis();
        // Runs frames in steps of ten until the prompt clip 023 is heard, and fails if that takes
        // 20 s of wall-clock time.
        while (!room.heard.contains("023")) {
            assertTrue("no prompt after 20 s", System.currentTimeMillis() - entered < 20000);
            room.frames(10);
        }
        long waited = System.currentTimeMillis() - entered;
        // The 9000 ms floor leaves slack below the ten seconds the test name states, because the
        // check runs between batches of frames.
        assertTrue("prompted after " + waited + " ms", waited > 9000);

        // Tracks each block's highest point over 1.8 s of frames, to see the hop even if it ends
        // between samples.
        float[] highest = new float[4];
        long end = System.currentTimeMillis() + 1800;
        while (System.currentTimeMillis() < end) {
            room.frames(10);
            for (int i = 0; i < 4; i++) {
                highest[i] = Math.max(highest[i], blocks[i].position.y);
            }
        }
        // Within that window the prompt has played exactly once.
        assertEquals(1, room.played("023"));
        for (int i = 0; i < 4; i++) {
            assertTrue("block " + (i + 1) + " rose to " + highest[i], highest[i] > rest + 0.05f);
            // After the hop each block is back at its starting height, within 1e-4.
            assertEquals(rest, blocks[i].position.y, 1e-4f);
        }
    }

    @Test
    public void aBonusWithNoStickerLeftToWinStillShowsAndSaysASticker() throws Exception {
        // Keeps the first ordinary challenge, toggles every other one and gives the profile every
        // sticker, so completing the kept challenge has no sticker left to award.
        Room room = new Room(parent -> {
            Challenge kept = null;
            for (Challenge challenge : Game.getSharedInstance().getBuiltInChallenges()) {
                if (kept == null && !challenge.isSuperChallenge()) {
                    kept = challenge;
                } else {
                    parent.profile.toggleChallenge(challenge);
                }
            }
            parent.profile.setStickers(Game.getSharedInstance().getAllStickers());
        });
        room.pickAcceptAndComplete(room.scene.cube1);
        room.photoFromTheAppsGallery(2);
        // The completion really carries no sticker, which is the case the bonus card must still
        // cope with.
        assertNull(room.profile.getCompletions().get(0).getRewardedSticker());
        room.until(() -> room.card(0) != null);

        View bonus = room.card(0);
        assertEquals("You completed a challenge and earned a new sticker.", ((TextView) bonus.findViewById(R.id.bonusTextView)).getText().toString());
        // The sticker image stays hidden, although the text still speaks of a new sticker.
        assertTrue(bonus.findViewById(R.id.bonusImageView1).getVisibility() != View.VISIBLE);
        bonus.findViewById(R.id.contentView).performClick();
        room.until(() -> room.view(R.id.challengeView) == null);
        assertTrue(room.profile.wantsToPromptStickerVO);
    }

    @Test
    public void aRecycledPictureCellShowsAndReturnsItsOwnPicture() {
        SesameGalleryActivity gallery = Robolectric.buildActivity(SesameGalleryActivity.class).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.sesame_gallery_activity_grid);
        // The cell made for position 0 is passed back as convertView for position 5, so the
        // adapter must rebind a reused view; position 5 is the sixth picture, hence
        // sesame_gallery_06.
        View recycled = grid.getAdapter().getView(5, grid.getAdapter().getView(0, null, grid), grid);

        ImageView picture = (ImageView) recycled.findViewById(R.id.sesame_gallery_cell_image);
        assertEquals(R.drawable.sesame_gallery_06, shadowOf(picture.getDrawable()).getCreatedFromResId());
        recycled.findViewById(R.id.sesame_gallery_cell_button).performClick();
        // The click must return the picture's own resource id rather than the id of the cell's
        // first position.
        assertEquals(R.drawable.sesame_gallery_06, shadowOf(gallery).getResultIntent().getIntExtra(SesameGalleryActivity.CHOSEN_RESOURCE_KEY, 0));
    }

    @Test
    public void aClipThatEndsOrIsClearedWhilePausedForAVideoReleasesItsPlayer() throws Exception {
        cGlobal.setApplicationContext(RuntimeEnvironment.getApplication());
        AudioManager voice = AudioManager.getSharedInstance();
        // The current player is private, so the test reads it through reflection to check its
        // state directly.
        Field player = AudioManager.class.getDeclaredField("player");
        player.setAccessible(true);
        Object room = new Object();

        voice.playAudio("achieve_018a.ogg", null, room);
        MediaPlayer ended = (MediaPlayer) player.get(voice);
        ChallengeRoomJobsTest.idleFor(300);
        // After 300 ms the first clip's player is expected to be released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());

        voice.playAudio("achieve_018c.ogg", null, room);
        MediaPlayer paused = (MediaPlayer) player.get(voice);
        Map<Object, Object> video = new HashMap<>();
        video.put(VideoPlayerActivity.MEDIA_STATE_IS_PLAYING_KEY, true);
        // Posting that a video is playing is meant to pause the voice; clearing the owner then
        // must still release the paused player.
        NotificationCenter.getDefaultCenter().postNotification("2B_VIDEO_PLAYBACK_STATE_DID_CHANGE", video);
        voice.clearAudioForObject(room);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
    }

    /** The camera screen for a completion photo, its surface created. */
    private static SesamePhotoActivity cameraWithItsSurface() {
        // The extra holds the ordinal of the completion-photo type, not the enum value itself.
        Intent intent = new Intent().putExtra(SesamePhotoActivity.PHOTO_ACTIVITY_TYPE_KEY,
                SesamePhotoActivity.PhotoActivityType.CompletionPhotoActivity.ordinal());
        SesamePhotoActivity camera = Robolectric.buildActivity(SesamePhotoActivity.class, intent).setup().get();
        // The activity's surfaceCreated is called directly with the view's holder, so the camera
        // is opened before any test step.
        camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.cameraSurfaceView)).getHolder());
        return camera;
    }

    private static void surfaceChanged(SesamePhotoActivity camera) {
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.cameraSurfaceView)).getHolder();
        // The 800x480 size here is the screen width the picture-size test measures against.
        camera.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
    }

    private static Camera device(SesamePhotoActivity camera) throws Exception {
        // The opened camera is kept in the private field theCamera; it reads null when none is
        // held.
        Field lens = SesamePhotoActivity.class.getDeclaredField("theCamera");
        lens.setAccessible(true);
        return (Camera) lens.get(camera);
    }

    @Test
    public void theCameraTakesTheNarrowestPictureWiderThanTheScreen() throws Exception {
        SesamePhotoActivity camera = cameraWithItsSurface();
        Camera device = device(camera);
        // The device lists its picture sizes from the smallest up; the screen is 800 wide.
        Camera.Parameters params = device.getParameters();
        // With sizes 640, 1024 and 2048 wide, 640 is narrower than the 800 screen and 1024 is the
        // smallest that is wider, so 1024 is expected.
        params.set("picture-size-values", "640x480,1024x768,2048x1536");
        device.setParameters(params);
        surfaceChanged(camera);
        assertEquals(1024, device.getParameters().getPictureSize().width);
    }

    @Test
    public void aSecondTapWhileTheCameraFocusesIsRefused() throws Exception {
        SesamePhotoActivity camera = cameraWithItsSurface();
        surfaceChanged(camera);
        View take = camera.findViewById(R.id.takePhotoButton);
        AppStart.tap(take);
        assertTrue(shadowOf(device(camera)).hasRequestedAutoFocus());
        // The button stays disabled while focus is pending, which is what refuses a second tap.
        assertFalse(take.isEnabled());
        // The surface goes with the focus still pending: a new surface takes a new tap.
        camera.surfaceDestroyed(((SurfaceView) camera.findViewById(R.id.cameraSurfaceView)).getHolder());
        // Destroying the surface enables the button again even though the focus never completed.
        assertTrue(take.isEnabled());
    }

    /** The device's camera that cannot show its preview on the surface. */
    @Implements(Camera.class)
    public static class CameraWithoutPreviewDisplay extends ShadowCamera {
        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // The generic helper lets a checked IOException leave a method that declares no
            // throws.
            ChallengeRoomRulesTest.<RuntimeException>fail(new IOException("no preview display"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void fail(Throwable checked) throws T {
        // The cast to T is erased, so the checked exception is thrown unchanged and the compiler
        // asks for no declaration.
        throw (T) checked;
    }

    @Test
    @Config(shadows = CameraWithoutPreviewDisplay.class)
    public void aCameraWithoutPreviewLeavesTheScreenToCancel() throws Exception {
        SesamePhotoActivity camera = cameraWithItsSurface();
        // A camera whose preview cannot be shown is not kept, so the field is null.
        assertNull(device(camera));
        surfaceChanged(camera);
        // Tapping take with no camera must not stop the screen; cancel then finishes it with
        // RESULT_CANCELED.
        AppStart.tap(camera.findViewById(R.id.takePhotoButton));
        AppStart.tap(camera.findViewById(R.id.cancelButton));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }
}
