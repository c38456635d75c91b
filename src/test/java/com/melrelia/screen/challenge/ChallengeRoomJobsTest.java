/*
 * Plays the challenge room as a player does: Room launches the app, lets a parent's choice shape
 * the centred profile, picks it on the profile list, then drives GL frames, picking-colour
 * touches, card taps and screens that return a result. Each sound the media player opens is
 * recorded by asset name in Room.heard, and the profile's play counts are read through played, so
 * tests check both what was heard and in what order. Screens started for a result go through
 * started and then returnFrom, in that pair, since the pending request lives in one field. Real
 * time with frames drives wall-clock timers and motion; idleFor only advances the main looper.
 */
package com.melrelia.screen.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrator.jcube.cColor;
import com.evrator.jcube.math.Vector3;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.scene.ChallengeScene;
import com.melrelia.scene.TrainScene;
import com.melrelia.scene.WorldScene;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.screen.parenttips.ParentTipsListViewActivity;
import com.melrelia.utility.ImagePickerActivity;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.SesamePhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.PlainGL10;

/** The challenge room's jobs, each from the README's start with a profile picked on the profile list. */
public class ChallengeRoomJobsTest extends AppTestCase {

    /** The app from its start, in the challenge room of the profile the player picked. */
    static final class Room {
        /**
         * Fields initialise in order, so the launch has run and the world view and its challenge
         * scene exist before the constructor body starts.
         */
        final SesameChallengeActivity activity = AppStart.launch().get();
        final WorldScene world = (WorldScene) activity.findViewById(R.id.world);
        final ChallengeScene scene = world.room.challenge;
        /**
         * Its pixel bytes are the colour handed back when the world reads under a touch; touch
         * sets them to pick a block.
         */
        final PlainGL10 gpu = new PlainGL10();
        /** The sounds played, by name ("018a" for achieve_018a.ogg), in order. */
        final List<String> heard = new ArrayList<>();
        /**
         * Set in the constructor to the profile centred in the gallery, before the parent's choice
         * runs.
         */
        final Profile profile;

        /** The parent's choice (challenges, earlier play) shapes the centred profile, which the player then picks. */
        Room(Consumer<Room> parentsChoice) throws Exception {
            // The recording media info replaces AppStart's here, so heard lists what plays from
            // now on, not the launch's sounds.
            hearWhatPlays();
            // The launch's intro request is dropped, so started and getNextStartedActivity later
            // see only what the room starts.
            shadowOf(activity).clearNextStartedActivities();
            Gallery profiles = (Gallery) activity.findViewById(R.id.galleryView);
            profile = Game.getSharedInstance().getAllProfiles()[profiles.getSelectedItemPosition()];
            parentsChoice.accept(this);
            // Clicking the selected view at its own position is the player's pick; 250 ms of real
            // time and then 4.3 s of frames carry the move into the room.
            profiles.performItemClick(profiles.getSelectedView(), profiles.getSelectedItemPosition(), 0);
            AppStart.waitAndIdle(250);
            frames(4300);
        }

        /** Media info that names each sound asset as it plays; the looping background music gets a long one, as AppStart gives. */
        private void hearWhatPlays() throws Exception {
            // Keys use the same "asset@" plus start offset form that AppStart builds, so the
            // provider's source matches them.
            Map<DataSource, String> names = new HashMap<>();
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            for (String asset : activity.getAssets().list("")) {
                if (asset.endsWith(".ogg")) {
                    try (AssetFileDescriptor fd = activity.getAssets().openFd(asset)) {
                        // "achieve_018a.ogg" becomes "018a", and "background_loop.ogg" becomes
                        // "background_loop".
                        names.put(DataSource.toDataSource("asset@" + fd.getStartOffset()), asset.replace("achieve_", "").replace(".ogg", ""));
                    }
                }
            }
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                // A sound is recorded when a player asks for its media info; a source missing from
                // the asset list adds null.
                heard.add(names.get(source));
                // 3,600,000 ms keeps the background loop playing an hour; every other clip lasts
                // 200 ms.
                return new ShadowMediaPlayer.MediaInfo("background_loop".equals(names.get(source)) ? 3600000 : 200, 0);
            });
        }

        /** GL frames (and the main looper) for this much real time. */
        void frames(long millis) {
            AppStart.playFrames(world, gpu, millis);
        }

        /** Frames until the condition holds (at most 10 s). */
        void until(BooleanSupplier condition) {
            // The condition is checked before each 10 ms batch of frames, so one that already
            // holds costs no frame; past 10 s of wall-clock time the assertion fails the test.
            long end = System.currentTimeMillis() + 10000;
            while (!condition.getAsBoolean()) {
                assertTrue("waited 10 s", System.currentTimeMillis() < end);
                frames(10);
            }
        }

        /** A finger on the block: the GPU reads its picking colour under the touch, the next frame resolves it. */
        void touch(iModelNode block) {
            cColor colour = block.getPickingColor();
            // The block's picking colour goes into the first three pixel bytes, red, green and
            // blue, which the GPU hands back when the world reads the colour under the touch.
            gpu.pixel[0] = (byte) colour.r;
            gpu.pixel[1] = (byte) colour.g;
            gpu.pixel[2] = (byte) colour.b;
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                // The touch lands at (400, 240), the middle of the 800 by 480 surface; which block
                // it hits rests only on the pixel bytes set above.
                MotionEvent event = MotionEvent.obtain(now, now, action, 400, 240, 0);
                world.dispatchTouchEvent(event);
                event.recycle();
            }
            // 30 ms of frames let a frame resolve the touch before the bytes go back to zero, so
            // later frames no longer read this block's colour.
            frames(30);
            Arrays.fill(gpu.pixel, 0, 3, (byte) 0);
        }

        /** The i-th card in the room's modal container: accept, confirm, complete. */
        View card(int i) {
            // Cards sit in the container in the order they came; an index past the last gives
            // null, which until(card(0) != null) relies on.
            return ((ViewGroup) activity.findViewById(R.id.challengeModalContainerLayout)).getChildAt(i);
        }

        void tap(View card, int id) {
            AppStart.tap(card.findViewById(id));
        }

        void tap(int id) {
            // Idles first, so a view that queued work brings in is in place before the tap.
            AppStart.idle();
            AppStart.tap(view(id));
        }

        int played(String id) {
            // Reads the play count the profile keeps for that sound, unlike heard, which records
            // each time a player opens it.
            return profile.getAudioResourceForIdentifier(id).playCount;
        }

        View view(int id) {
            return activity.findViewById(id);
        }

        /** Picks the block, accepts it, marks it complete and taps the picture button of the complete card. */
        void pickAcceptAndComplete(iModelNode block) {
            touch(block);
            // Accept shows only after the block's description, so waiting for it keeps the tap
            // from landing on a hidden button.
            until(() -> card(0).findViewById(R.id.challengeAcceptAcceptButton).getVisibility() == View.VISIBLE);
            tap(card(0), R.id.challengeAcceptAcceptButton);
            // 1 s of looper time for each card's turn before the next card's button is tapped.
            idleFor(1000);
            tap(card(1), R.id.challengeAcceptCompleteButton);
            idleFor(1000);
            tap(card(2), R.id.pictureButton);
        }

        /**
         * Holds the single pending request between started and returnFrom; a second started before
         * returnFrom replaces it.
         */
        private ShadowActivity.IntentForResult request;

        /** The screen the room started for a result, as the platform starts it over the room. */
        <T extends Activity> T started(Class<T> type) {
            // Takes the next started-for-result intent, so calls to started follow the room's
            // requests in order.
            request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(type.getName(), request.intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, request.intent);
            // Marked as not the task root before setup, as a screen over the room; setup then runs
            // create, start and resume.
            shadowOf(controller.get()).setIsTaskRoot(false);
            return controller.setup().get();
        }

        /** The platform hands the finished screen's result back to the room. */
        void returnFrom(Activity screen) {
            // Only a finished screen has a result to hand back; receiveResult delivers its code
            // and intent for the request saved by started.
            assertTrue(screen.isFinishing());
            shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }

        /** The picker's row: 0 the camera, 1 the phone's pictures, 2 the app's gallery. */
        void pickerRow(int row) {
            ImagePickerActivity picker = started(ImagePickerActivity.class);
            ListView rows = (ListView) picker.findViewById(R.id.image_picker_activity_list);
            // The click uses the row's own view and passes the row index as both position and id.
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            returnFrom(picker);
        }

        /** The app's gallery route: the picker's third row, then a picture of the grid. */
        void photoFromTheAppsGallery(int cell) {
            pickerRow(2);
            SesameGalleryActivity gallery = started(SesameGalleryActivity.class);
            GridView grid = (GridView) gallery.findViewById(R.id.sesame_gallery_activity_grid);
            // The button is clicked on the grid child at that index, so that cell must already be
            // laid out.
            grid.getChildAt(cell).findViewById(R.id.sesame_gallery_cell_button).performClick();
            returnFrom(gallery);
        }
    }

    /** Keeps only the super challenges, or only the normal ones, on the profile (the parent's challenge choice). */
    static void keep(Room room, boolean superOnes) {
        Profile profile = room.profile;
        for (Challenge challenge : Game.getSharedInstance().getBuiltInChallenges()) {
            if (challenge.isSuperChallenge() != superOnes) {
                // Each toggle flips one challenge's tick, so with superOnes false every super
                // challenge is toggled and the normal ones stay as they were.
                profile.toggleChallenge(challenge);
            }
        }
    }

    /** Earlier completions, with their photos, of the first n challenges on the profile's slate. */
    static void completeEarlier(Room room, int n) {
        // The slate is read once and its first n entries are completed in order.
        List<Object> slate = room.profile.getCurrentChallenges();
        for (int i = 0; i < n; i++) {
            Bitmap photo = BitmapFactory.decodeResource(room.activity.getResources(), R.drawable.sesame_gallery_01);
            // A photo pair is saved under freshly created gallery and 3D paths, then the
            // completion takes the profile's current image names.
            SesamePhotoActivity.saveCompletionPhotos(room.activity, photo, room.profile.createNextGalleryImagePath(), room.profile.createNext3dImagePath());
            room.profile.completeChallenge((Challenge) slate.get(i), room.profile.current3dImageName, room.profile.currentGalleryImageName);
        }
    }

    /**
     * Advances only the main looper's clock; unlike AppStart.waitAndIdle it neither sleeps nor
     * draws frames, so motion driven by GL frames stays put.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The angle (degrees) an animation turns its view by at the given animation time. */
    static float angleAt(Animation animation, long time) {
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        // atan2 of skew-y over scale-x gives the rotation: a -5.625 degree turn has skew-y about
        // -0.098 and scale-x about 0.995.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    @Test
    public void entersTheRoomWithFourBlocksTheExplanationAndTheStickerCount() throws Exception {
        Room room = new Room(parent -> {
            keep(parent, false);
            // Two new stickers set before the pick must read "2" on the room's label.
            parent.profile.newStickersInGallery = 2;
        });
        // "020b" is the last of the four entry sounds checked below.
        room.until(() -> room.played("020b") == 1);

        assertNotNull(room.activity.findViewById(R.id.challengeView));
        assertNull(room.activity.findViewById(R.id.galleryView));
        // z 5.8 is the room's camera pose; later checks use z below 5.7 to tell the flight out
        // toward the gallery.
        assertEquals(5.8f, room.world.getPivotCam().position.z, 1e-3f);
        ChallengeScene scene = room.scene;
        List<Object> children = Arrays.asList((Object[]) scene.children);
        assertTrue(children.containsAll(Arrays.asList(scene.cube1, scene.cube2, scene.cube3, scene.cube4)));
        assertNull(scene.superCube);
        // The train sits at index 1, and with only normal challenges no super cube is built.
        assertTrue(children.get(1) instanceof TrainScene);
        assertEquals("mat, train, seven stickers, four blocks", 13, children.size());
        // The four entry sounds must play back to back, in this order, starting from the first
        // "018a".
        assertEquals(Arrays.asList("018a", "018balt", "018c", "020b"), room.heard.subList(room.heard.indexOf("018a"), room.heard.indexOf("018a") + 4));
        TextView count = (TextView) room.activity.findViewById(R.id.challengeStickersLabel);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());
    }

    @Test
    public void aPickedBlockFliesUpAndItsCardShowsPictureFrameAndTiltedTitle() throws Exception {
        Room room = new Room(parent -> keep(parent, false));
        // Indices follow the cube numbers: cube2 is index 2, and the super cube index 5.
        Challenge challenge = (Challenge) room.scene.challengeForCubeIndex(2);
        room.touch(room.scene.cube2);
        // 1.1 s of frames lets the block's rise end before its position is checked.
        room.frames(1100);

        assertEquals(0.269401f, room.scene.cube2.position.y, 1e-3f);
        assertEquals(0.554737f, room.scene.cube2.position.z, 1e-3f);
        View card = room.card(0);
        assertNotNull(((ImageView) card.findViewById(R.id.challengeAcceptImageView)).getDrawable());
        ImageView frame = (ImageView) card.findViewById(R.id.challengeAcceptBoxFrameImageView);
        assertEquals(challenge.getBlockFrameResourceId(), shadowOf(frame.getDrawable()).getCreatedFromResId());
        TextView title = (TextView) card.findViewById(R.id.challengeTitleView);
        assertEquals(challenge.name, title.getText().toString());
        // The title's tilt is read at the current animation time and must be -5.625 degrees.
        assertEquals(-5.625f, angleAt(title.getAnimation(), AnimationUtils.currentAnimationTimeMillis()), 1e-3f);
        assertTrue(room.heard.contains("020b") || room.heard.contains("020c") || room.heard.contains("020d"));
    }

    /** Accept's swings, one after another: out to +2, -2, +2, -2 and back to rest (the help prompt's wiggle). */
    static void assertSwingsOneAfterAnother(View button) {
        List<Animation> animations = shadowOf(button).getAnimations();
        // The wiggle is the button's last animation; its start is moved to 0 so the sample times
        // below count from its start.
        Animation wiggle = animations.get(animations.size() - 1);
        wiggle.setStartTime(0);
        int[] swings = new int[5];
        for (int i = 0; i < 5; i++) {
            // Samples at 100, 300, 500, 700 and 800 ms: the fifth would be 900, but min caps it at
            // 800, where the swing is back at rest.
            swings[i] = Math.round(angleAt(wiggle, Math.min(100 + 200 * i, 800)));
        }
        assertEquals("[2, -2, 2, -2, 0]", Arrays.toString(swings));
    }

    @Test
    public void hearsItsAudioOrReadsItsTextWithTheQuestionButton() throws Exception {
        Room room = new Room(parent -> keep(parent, false));
        Challenge spoken = (Challenge) room.scene.challengeForCubeIndex(1);
        Challenge silent = (Challenge) room.scene.challengeForCubeIndex(2);
        silent.audioPath = null; // as a parent's own challenge without a recording
        room.touch(room.scene.cube1);
        room.until(() -> room.played("063Comb") == 1);

        // The description played with its text shown, then Accept came, the title made way and
        // the help prompt wiggled Accept.
        View card = room.card(0);
        TextView text = (TextView) card.findViewById(R.id.textView1);
        // The path is turned into the form hearWhatPlays names sounds by: lower case, without
        // "achieve_".
        String audio = spoken.audioPath.toLowerCase().replace("achieve_", "");
        assertEquals(1, room.heard.stream().filter(audio::equals).count());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.challengeAcceptAcceptButton).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.challengeTitleGrouping).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.challengeAcceptQuestionButton).getVisibility());
        assertEquals(1, room.played("063Comb"));
        assertSwingsOneAfterAnother(card.findViewById(R.id.challengeAcceptAcceptButton));

        // The audio button plays it again, its text shown until it ends.
        room.tap(card, R.id.challengeAcceptAudioButton);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(spoken.text, text.getText().toString());
        // 300 ms of looper time passes the 200 ms every clip lasts, so the replay has ended and
        // its text is hidden again.
        idleFor(300);
        assertEquals(2, room.heard.stream().filter(audio::equals).count());
        assertEquals(View.GONE, text.getVisibility());

        // A challenge without audio shows its text at once, hidden after a while; "?" shows it again.
        room.tap(card, R.id.challengeAcceptCancelButton);
        // The container turning invisible marks the cancel's return as done, before another block
        // is touched.
        room.until(() -> room.view(R.id.challengeModalContainerLayout).getVisibility() == View.INVISIBLE);
        room.touch(room.scene.cube2);
        room.until(() -> room.card(0).findViewById(R.id.challengeAcceptAcceptButton).getVisibility() == View.VISIBLE);
        card = room.card(0);
        text = (TextView) card.findViewById(R.id.textView1);
        assertEquals(View.GONE, card.findViewById(R.id.challengeAcceptAudioButton).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.challengeAcceptAcceptButton).getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(silent.text, text.getText().toString());
        // 5 s of looper time passes the delay that hides the text; after "?" it is still shown 5 s
        // later.
        idleFor(5000);
        assertEquals(View.GONE, text.getVisibility());
        room.tap(card, R.id.challengeAcceptQuestionButton);
        idleFor(5000);
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void acceptsCancelsMarksCompleteAndNotFinished() throws Exception {
        Room room = new Room(parent -> keep(parent, false));
        // A copy of the block's rest position, compared with its place once both cancels have run.
        Vector3 rest = new Vector3(room.scene.cube3.position);
        room.touch(room.scene.cube3);
        room.until(() -> room.card(0).findViewById(R.id.challengeAcceptAcceptButton).getVisibility() == View.VISIBLE);
        View accept = room.card(0);
        room.tap(accept, R.id.challengeAcceptAcceptButton);
        idleFor(1000);

        // The accept card turns away, the confirm card (striped frame, Complete) turns up, and its prompt plays.
        View confirm = room.card(1);
        assertEquals(View.INVISIBLE, accept.getVisibility());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.challengeBoxStripedFrameImageView).getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.challengeAcceptCompleteButton).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(R.id.challengeAcceptAcceptButton).getVisibility());
        // Any one of these confirm prompts may play.
        assertTrue(room.heard.stream().anyMatch(Arrays.asList("072", "073", "076", "077", "080", "082", "082b", "082c", "082d")::contains));
        // 1.6 s of real time and then 300 ms of looper time let the confirm card's timers reach
        // "083".
        AppStart.waitAndIdle(1600);
        idleFor(300);
        assertEquals(1, room.played("083"));

        // Cancel on the confirm card turns back to the accept card; Accept again brings the same confirm card.
        room.tap(confirm, R.id.challengeAcceptCancelButton);
        idleFor(1000);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals(View.INVISIBLE, confirm.getVisibility());
        room.tap(accept, R.id.challengeAcceptAcceptButton);
        idleFor(1000);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // Complete brings the complete card and its congratulation; "not finished" takes it away again.
        room.tap(confirm, R.id.challengeAcceptCompleteButton);
        idleFor(1000);
        View complete = room.card(2);
        assertEquals("Great job!\n\nLet\u2019s get a picture of your accomplishment.", ((TextView) complete.findViewById(R.id.challengeCompleteText)).getText().toString());
        assertEquals(1, room.played("088"));
        room.tap(complete, R.id.notFinishedButton);
        idleFor(1200);
        // Two cards remain: the complete card is removed and the confirm card shown again.
        assertEquals(2, ((ViewGroup) room.activity.findViewById(R.id.challengeModalContainerLayout)).getChildCount());
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // Cancel twice: back to the accept card, then the block returns to the mat.
        room.tap(confirm, R.id.challengeAcceptCancelButton);
        idleFor(1000);
        room.tap(accept, R.id.challengeAcceptCancelButton);
        room.until(() -> room.view(R.id.challengeModalContainerLayout).getVisibility() == View.INVISIBLE);
        ViewGroup modal = (ViewGroup) room.activity.findViewById(R.id.challengeModalContainerLayout);
        assertEquals(0, modal.getChildCount());
        assertEquals(View.INVISIBLE, modal.getVisibility());
        assertTrue(room.view(R.id.bottomGradient).isShown());
        // Only x and z are checked against rest.
        assertEquals(rest.x, room.scene.cube3.position.x, 1e-4f);
        assertEquals(rest.z, room.scene.cube3.position.z, 1e-4f);
        assertEquals(5.8f, room.world.getPivotCam().position.z, 1e-3f);
    }

    @Test
    public void completesWithAPhotoFromTheCameraThePhonesPicturesOrTheAppsGallery() throws Exception {
        Room room = new Room(parent -> keep(parent, false));
        Profile profile = room.profile;
        // Sticker count before the first completion, for the one-more check below.
        int stickers = profile.stickers.size();

        // The camera: take, then accept the photo.
        Challenge first = (Challenge) room.scene.challengeForCubeIndex(1);
        room.pickAcceptAndComplete(room.scene.cube1);
        room.pickerRow(0);
        SesamePhotoActivity camera = room.started(SesamePhotoActivity.class);
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.cameraSurfaceView)).getHolder();
        // The surface callbacks are called by hand, as the platform calls them once the preview
        // surface exists, at 800 by 480.
        camera.surfaceCreated(holder);
        camera.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
        AppStart.tap(camera.findViewById(R.id.takePhotoButton));
        // The device's part: the camera the screen opened focuses and answers its request.
        Field lens = SesamePhotoActivity.class.getDeclaredField("theCamera");
        // The screen's camera field is private, so it is read by reflection to answer its focus
        // request.
        lens.setAccessible(true);
        Camera device = (Camera) lens.get(camera);
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        // Answers the focus request with success, which lets the photo be taken.
        shadowOf(device).invokeAutoFocusCallback(true, device);
        AppStart.idle();
        AppStart.tap(camera.findViewById(R.id.confirmPhotoButton));
        room.returnFrom(camera);

        // The photo is saved, the challenge completed with a sticker, the game saved and a parent tip scheduled.
        Completion completion = profile.getCompletions().get(0);
        assertEquals(first, completion.challenge);
        assertTrue(new File(profile.currentGalleryImagePath).isFile());
        assertTrue(new File(profile.current3dImagePath).isFile());
        assertEquals(stickers + 1, profile.stickers.size());
        assertTrue(profile.stickers.contains(completion.getRewardedSticker()));
        // game.dat in the external files directory is the saved game.
        assertTrue(new File(room.activity.getExternalFilesDir(null), "game.dat").isFile());
        // A scheduled alarm is how the parent tip shows up.
        assertNotNull(shadowOf((AlarmManager) room.activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The block returns to the mat and explodes into a framed photo; the sticker count shows.
        iModelNode block = room.scene.cube1;
        room.until(() -> room.heard.contains("normal_explode"));
        // The block is replaced by a new node, so cube1 now refers to a different object still in
        // the scene.
        assertTrue(room.scene.cube1 != block);
        assertTrue(Arrays.asList((Object[]) room.scene.children).contains(room.scene.cube1));
        // Index 1 now maps to the completion instead of the challenge.
        assertEquals(completion, room.scene.challengeForCubeIndex(1));
        room.until(() -> room.played("112") == 1 && room.view(R.id.challengeGalleryButton).isEnabled());
        assertEquals("1", ((TextView) room.view(R.id.challengeStickersLabel)).getText().toString());
        // No payoff yet: the room comes back as after a cancel.
        assertEquals(View.INVISIBLE, room.view(R.id.challengeModalContainerLayout).getVisibility());
        assertTrue(room.view(R.id.bottomGradient).isShown());

        // The phone's pictures: the chooser hands back a picture.
        room.pickAcceptAndComplete(room.scene.cube2);
        room.pickerRow(1);
        // The phone's pictures go through a chooser; no screen is built for it, and its result is
        // answered straight on the room.
        ShadowActivity.IntentForResult chooser = shadowOf(room.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content resolver serves a 64 by 48 PNG for that URI, so the room can read the
        // picture.
        shadowOf(room.activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(room.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The completion follows at once from the chooser's result, with no returnFrom since no
        // screen was built.
        assertTrue(new File(profile.current3dImagePath).isFile());
        assertEquals(2, profile.getCompletions().size());
        room.until(() -> room.view(R.id.challengeGalleryButton).isEnabled());

        // The app's gallery.
        room.pickAcceptAndComplete(room.scene.cube3);
        // Cell 3 of the gallery grid gives this completion's photo.
        room.photoFromTheAppsGallery(3);
        assertEquals(3, profile.getCompletions().size());
        assertTrue(new File(profile.current3dImagePath).isFile());
        room.until(() -> room.view(R.id.challengeGalleryButton).isEnabled());
        assertEquals(profile.getCompletions().get(2), room.scene.challengeForCubeIndex(3));

        // A framed picture leads to the gallery.
        room.touch(room.scene.cube1);
        // Touching a framed picture and 800 ms of frames start the flight to the gallery.
        room.frames(800);
        assertEquals(completion, profile.wantsToShowOffCompletion);
        assertNull(room.view(R.id.challengeView));
        // z below 5.7 means the camera has left the room's 5.8 pose toward the gallery.
        assertTrue(room.world.getPivotCam().position.z < 5.7f);

        // Saved: after a restart the game holds the three completions.
        AppTestCase.restart();
        // restart drops the singletons but keeps game.dat, so this Game is read back from the
        // file, and the profile is found by its identity.
        assertEquals(3, ((Profile) Game.getSharedInstance().idToObjectForClass(Profile.class).get(profile.identity)).getCompletions().size());
    }

    @Test
    public void theLastOfFourBringsTheBonusStickersThenTheGallery() throws Exception {
        Room room = new Room(parent -> {
            keep(parent, false);
            // With three earlier completions, cube4 is the fourth of four.
            completeEarlier(parent, 3);
        });
        room.pickAcceptAndComplete(room.scene.cube4);
        room.photoFromTheAppsGallery(0);
        // The bonus card is the first card of the emptied container.
        room.until(() -> room.card(0) != null);

        View bonus = room.card(0);
        assertEquals("You completed 4 challenges and earned some new stickers.", ((TextView) bonus.findViewById(R.id.bonusTextView)).getText().toString());
        for (int id : new int[] { R.id.bonusImageView1, R.id.bonusImageView2, R.id.bonusImageView3, R.id.bonusImageView4 }) {
            assertEquals(View.VISIBLE, bonus.findViewById(id).getVisibility());
            assertNotNull(((ImageView) bonus.findViewById(id)).getDrawable());
        }
        room.until(() -> room.view(R.id.challengeView) == null);
        assertEquals(1, room.played("124"));
        assertEquals(1, room.played("127"));
        assertTrue(room.profile.wantsToPromptStickerVO);
        // After the bonus the slate starts again with no completions.
        assertEquals("a fresh slate", 0, room.profile.numberOfCompletedChallenges());
        room.frames(300);
        assertTrue(room.world.getPivotCam().position.z < 5.7f);
    }

    @Test
    public void aSuperChallengeHasItsHaloAndUnlocksItsVideoOnTheWayToTheGallery() throws Exception {
        // With only super challenges, cube1 is never built and the super cube takes its place.
        Room room = new Room(parent -> keep(parent, true));
        ChallengeScene scene = room.scene;
        assertNull(scene.cube1);
        assertEquals("a halo of six stars", 6, scene.superCube.children.length);
        assertTrue(room.heard.contains("028"));
        // Index 5 maps to the super cube.
        Challenge challenge = (Challenge) scene.challengeForCubeIndex(5);

        room.pickAcceptAndComplete(scene.superCube);
        room.photoFromTheAppsGallery(1);
        room.until(() -> room.view(R.id.challengeView) == null);
        idleFor(300);
        assertTrue(room.heard.contains("super_explode"));
        assertTrue(room.profile.videoIsUnlocked(challenge.video));
        assertEquals("the payoff line is heard and counted", 1, room.played("132"));

        room.until(() -> room.view(R.id.galleryGallery) != null);
        idleFor(300);
        Gallery videos = (Gallery) room.view(R.id.galleryGallery);
        assertEquals(Game.getSharedInstance().getAllVideos().length, videos.getAdapter().getCount());
        // Video order counts from 1 and gallery positions from 0, so a video of order 3 is centred
        // at position 2.
        assertEquals(challenge.video.order - 1, videos.getSelectedItemPosition());
        assertEquals(1, room.played("135"));
    }

    @Test
    public void withNoChallengeLeftTheAllDonePayoffPutsThemBackAndGoesToTheGallery() throws Exception {
        Room room = new Room(parent -> {
            // Toggling every built-in leaves the profile with none, so the room has no block to
            // offer.
            for (Challenge challenge : Game.getSharedInstance().getBuiltInChallenges()) {
                parent.profile.toggleChallenge(challenge);
            }
        });
        room.until(() -> room.card(0) != null);
        View allDone = room.card(0);
        assertEquals("You completed all the challenges! Ask a grown-up to add new challenges or do the challenges again!",
                ((TextView) allDone.findViewById(R.id.bonusTextView)).getText().toString());
        assertNull(room.scene.cube1);
        assertEquals(1, room.heard.stream().filter("105"::equals).count());

        // A click on the card's content view takes the all-done payoff onward.
        allDone.findViewById(R.id.contentView).performClick();
        room.until(() -> room.view(R.id.challengeView) == null);
        // Every built-in is put back on the profile.
        assertEquals(Game.getSharedInstance().getBuiltInChallenges().length, room.profile.getChallenges().size());
        // The refreshed slate shows either a normal block or the super block.
        assertTrue(room.scene.cube1 != null || room.scene.superCube != null);
        assertTrue(room.profile.wantsToPromptStickerVO);
        room.frames(300);
        assertTrue(room.world.getPivotCam().position.z < 5.7f);
    }

    @Test
    public void theMenuOpensTheTipsResetsTheSlateAndGoesHome() throws Exception {
        Room room = new Room(parent -> {
            keep(parent, false);
            completeEarlier(parent, 1);
        });
        // The menu's tray needs 1 s of looper time to open before it is checked.
        room.tap(R.id.challengeMenuButton);
        idleFor(1000);
        assertEquals(View.VISIBLE, room.view(R.id.challengeMenuPopoutTrayContentView).getVisibility());

        room.tap(R.id.challengeTipButton);
        Intent tips = shadowOf(room.activity).getNextStartedActivity();
        assertEquals(ParentTipsListViewActivity.class.getName(), tips.getComponent().getClassName());
        // The tips screen gets the profile's identity in the "profile" extra; 0 is the default
        // when it is missing.
        assertEquals(room.profile.identity, tips.getIntExtra("profile", 0));

        room.tap(R.id.challengeResetButton);
        // Reset asks first; the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(0, room.profile.numberOfCompletedChallenges());
        // After the reset, index 1 maps to a Challenge again, not a completion.
        assertTrue(room.scene.challengeForCubeIndex(1) instanceof Challenge);
        // 500 ms of real time and 1 s of looper time let the tray close and the menu button
        // return.
        AppStart.waitAndIdle(500);
        idleFor(1000);
        assertEquals(View.VISIBLE, room.view(R.id.challengeMenuButton).getVisibility());

        room.tap(R.id.challengeMenuButton);
        idleFor(1000);
        room.tap(R.id.challengeHomeButton);
        // 5.3 s of frames carry the flight home to the profile list.
        room.frames(5300);
        assertNull(room.view(R.id.challengeView));
        assertEquals("Profile 1, Profile 2, Profile 3, Profile 4, Profile 5", AppStart.profileNames(room.activity));
        // y 1.1 is the profile pose, as the start test checks.
        assertEquals(1.1f, room.world.getPivotCam().position.y, 1e-3f);
    }

    @Test
    public void theSliderPansTheCameraAndPastItsEndDingsAndBringsNewBlocks() throws Exception {
        Room room = new Room(parent -> keep(parent, false));
        SeekBar slider = (SeekBar) room.view(R.id.challengeElmoSlider);
        iModelNode block = room.scene.cube1;
        float left = slider.getPaddingLeft();
        // The track's width excludes the padding on both sides, and left is where the track
        // begins.
        float width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();

        slide(slider, MotionEvent.ACTION_DOWN, left);
        slide(slider, MotionEvent.ACTION_MOVE, left + width / 2);
        // Camera x follows 0.91 times progress over max; a finger at the track's middle gives
        // about half of max, so x near 0.455, above the 0.4 checked next.
        assertEquals(0.91f * slider.getProgress() / slider.getMax(), room.world.getPivotCam().position.x, 1e-3f);
        assertTrue(room.world.getPivotCam().position.x > 0.4f);
        assertTrue(!room.heard.contains("ding_slider"));
        // Moving and lifting 40 pixels past the slider's end must bring exactly one ding.
        slide(slider, MotionEvent.ACTION_MOVE, slider.getWidth() + 40);
        slide(slider, MotionEvent.ACTION_UP, slider.getWidth() + 40);
        assertEquals(1, room.heard.stream().filter("ding_slider"::equals).count());

        // 600 ms of frames let the slider go back to 0, the camera to x 0, and new blocks replace
        // the old ones.
        room.frames(600);
        assertEquals(0, slider.getProgress());
        assertEquals(0f, room.world.getPivotCam().position.x, 1e-3f);
        assertTrue(room.scene.cube1 != block);
    }

    private static void slide(SeekBar slider, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch is at half the slider's height, so it lands on the track.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, slider.getHeight() / 2f, 0);
        slider.dispatchTouchEvent(event);
        event.recycle();
        // Idles after each event, so whatever the slider's handling queued runs before the next
        // event.
        AppStart.idle();
    }

    @Test
    public void theGalleryButtonFliesToTheGallery() throws Exception {
        Room room = new Room(parent -> {
            keep(parent, false);
            // One new sticker is set so the visit to the gallery can be seen to clear it to 0.
            parent.profile.newStickersInGallery = 1;
        });
        room.tap(R.id.challengeGalleryButton);
        room.frames(5300);
        assertNull(room.view(R.id.challengeView));
        assertNotNull(room.view(R.id.galleryGallery));
        // z 0 is the gallery's camera pose.
        assertEquals(0f, room.world.getPivotCam().position.z, 1e-3f);
        assertEquals(0, room.profile.newStickersInGallery);
        assertTrue(room.heard.contains("139"));
    }
}
