/*
 * Drives the app's profile screens under Robolectric, each test starting from a fresh launch and
 * acting as a user would: the profile list and its greeting, renaming, the profile photo from
 * three sources, choosing challenges by category, and creating, editing and deleting the user's
 * own challenges. The helpers at the end stand for the user's fingers and keys and for the
 * platform's part in moving between screens. opened() builds the activity that a screen has just
 * started from its intent, and closed() hands a finished screen's result back to the screen that
 * started it. launch() keeps the home screen's controller in a static field, which comeBack()
 * later pauses and resumes, so launch() must run first in every test that calls comeBack().
 */
package com.melrelia.screen.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrator.jcube.NotificationCenter;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.scene.WorldScene;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.utility.ImagePickerActivity;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.SesamePhotoActivity;
import com.melrelia.utility.TimeOuter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.PlainGL10;

/** The profile list's jobs J1 to J9, each from the app's start, driven as a user would. */
public class ProfileJobsTest extends AppTestCase {

    /**
     * JUnit runs this after every test in the class, so a test's queued voice lines are not left
     * for the next one.
     */
    @After
    public void quit() {
        // As the app's exit does: pending idle voice lines are held.
        NotificationCenter.getDefaultCenter().postNotification("2B_APPLICATION_WILL_EXIT");
    }

    /**
     * Native graphics gives bitmaps real pixels, so the PNG written below decodes at its true size
     * and the width check on the second card means something.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j1ListsFiveProfilesGreetsAndFliesTheChosenOneToItsChallenges() throws IOException {
        // Written under the external files directory before launch, so profile 2's card can load
        // it as its thumbnail when the list is built.
        writePng(new File(files(), "dataAchieve/profile/profile2/profile_thumb_2.png"), 225, 150);
        SesameChallengeActivity home = launch();
        // The five default names, in list order.
        assertEquals("Profile 1, Profile 2, Profile 3, Profile 4, Profile 5", AppStart.profileNames(home));
        Gallery gallery = (Gallery) home.findViewById(R.id.galleryView);
        View card = gallery.getSelectedView();
        // The centred first profile has no photo file, so its card shows the camera drawable.
        assertEquals(R.drawable.camera, shadowOf(((ImageView) card.findViewById(R.id.singleProfileUserImageView)).getDrawable()).getCreatedFromResId());
        // Builds a fresh view for adapter position 1 rather than reading an on-screen child, so it
        // is profile 2's card that shows the 225-pixel-wide thumbnail written above.
        assertEquals(225, photoOn(gallery.getAdapter().getView(1, null, gallery)).getWidth());
        // Lets the main thread run 1.5 s of queued work so the greeting can start; each line is
        // then checked to have played exactly once.
        AppStart.waitAndIdle(1500);
        // The welcome lines: the introduction, then how to choose.
        assertEquals(1, Game.getSharedInstance().audioResourceForIdentifier("001").playCount);
        assertEquals(1, Game.getSharedInstance().audioResourceForIdentifier("006").playCount);

        // Tapping the centred card chooses that profile.
        tap(card);
        // The chosen card's picture gets a colour filter straight after the tap.
        assertNotNull(((ImageView) card.findViewById(R.id.singleProfileImage)).getColorFilter());
        AppStart.waitAndIdle(400);
        WorldScene world = (WorldScene) home.findViewById(R.id.world);
        PlainGL10 gpu = new PlainGL10();
        // Plays 4000 ms of frame time into the PlainGL10, which is how long the camera flight into
        // the room lasts.
        AppStart.playFrames(world, gpu, 4000);
        // The flight lasts 4 s of frame time; a slow machine draws a few frames more.
        for (long end = System.currentTimeMillis() + 20000; home.findViewById(R.id.challengeView) == null && System.currentTimeMillis() < end;) {
            // Each extra frame gives the scene the chance to post the challenge view once the
            // flight is over; the loop gives up after 20 s of wall time.
            world.onDrawFrame(gpu.gl);
            // Runs what the frame posted to the main thread before the view is looked for again.
            AppStart.waitAndIdle(15);
        }
        // The flight ends with the pivot camera at z 5.8, checked to within 0.001.
        assertEquals(5.8f, world.getPivotCam().position.z, 1e-3f);
        // The challenge view must sit inside the overlay container, not just somewhere in the
        // window.
        assertNotNull(home.findViewById(R.id.overlayContainer).findViewById(R.id.challengeView));
    }

    @Test
    public void j2OpensTheCentredProfilesDetails() {
        // Centres the third profile (index 2) before the edit button is tapped.
        SesameChallengeActivity home = launch();
        ((Gallery) home.findViewById(R.id.galleryView)).setSelection(2);
        ProfileDetailsActivity details = details(home);
        // The details screen shows the centred profile's name both in the field and as its title.
        assertEquals("Profile 3", nameField(details).getText().toString());
        assertEquals("Profile 3", text(details, R.id.navBarTitleTextView));
    }

    @Test
    public void j3SavesAValidNewNameAndBackReverts() throws Exception {
        SesameChallengeActivity home = launch();
        ProfileDetailsActivity details = details(home);
        // A blank name and a name that another profile already has are both refused in the same
        // way.
        for (String refused : new String[] { "  ", "Profile 2" }) {
            nameField(details).setText(refused);
            tap(details.findViewById(R.id.rightNavButton));
            // A refused name keeps the screen open and shows an alert, which is dismissed before
            // the next try so the following check sees a new dialog.
            assertFalse(details.isFinishing());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // The spaces around the name are trimmed: the list later begins "Mia", not " Mia ".
        nameField(details).setText(" Mia ");
        tap(details.findViewById(R.id.rightNavButton));
        assertTrue(details.isFinishing());
        // The home screen must resume to reload its list after the details screen closes.
        comeBack();
        assertTrue(AppStart.profileNames(home).startsWith("Mia, Profile 2"));

        details = details(home);
        nameField(details).setText("Zed");
        // Back leaves the screen without keeping "Zed", so the first profile stays "Mia".
        back(details);
        assertTrue(details.isFinishing());
        assertEquals("Mia", Game.getSharedInstance().getAllProfiles()[0].name);
        // After restart() the name is still "Mia", so the rename was written to the save and not
        // only held in memory.
        restart();
        assertEquals("Mia", Game.getSharedInstance().getAllProfiles()[0].name);
    }

    @Test
    public void j3bIdlePromptComesFromTheCustomisedLinesOnceTwoProfilesAreSaved() throws Exception {
        SesameChallengeActivity home = launch();
        String[] names = { "Ava", "Ben", "Cal" };
        // Renames the first three profiles; the first two are kept with Save and the third is left
        // by Back, so only two count as customised.
        for (int i = 0; i < 3; i++) {
            ((Gallery) home.findViewById(R.id.galleryView)).setSelection(i);
            ProfileDetailsActivity details = details(home);
            nameField(details).setText(names[i]);
            if (i < 2) {
                tap(details.findViewById(R.id.rightNavButton));
            } else {
                back(details);
            }
            comeBack();
        }
        // Restarting reloads the save that the two renames wrote.
        restart();
        // Sets six lines to a play count of 3 before the list starts, so the sum below counts
        // plays among the other six lines only.
        for (String line : new String[] { "015", "016", "017", "007Alt", "008", "005" }) {
            Game.getSharedInstance().audioResourceForIdentifier(line).playCount = 3;
        }
        home = launch();
        AppStart.waitAndIdle(1500);
        // The profile list's idle countdown runs out.
        TimeOuter idle = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "profileVC"), "mTimeOuterForAudio");
        // Fires the idle countdown at once instead of waiting for it.
        idle.timeout();
        AppStart.waitAndIdle(1500);
        int played = 0;
        for (String line : new String[] { "010", "010Alt1", "010Alt2", "010Alt3", "013", "014" }) {
            played += Game.getSharedInstance().audioResourceForIdentifier(line).playCount;
        }
        // Exactly one of the six prompt lines played once during the 1.5 s after the timeout.
        assertEquals(1, played);
        assertEquals(2, Game.getSharedInstance().numberOfCustomisedProfiles());
    }

    @Test
    public void j4TakesTheProfilePhotoFromTheCameraThePhonesPicturesOrTheAppsGallery() throws Exception {
        SesameChallengeActivity home = launch();
        Gallery gallery = (Gallery) home.findViewById(R.id.galleryView);
        // Each source goes to a different profile (0 camera, 1 phone pictures, 2 app gallery), so
        // each profile's files come from one source only.
        for (int source = 0; source < 3; source++) {
            gallery.setSelection(source);
            ProfileDetailsActivity details = details(home);
            Profile profile = details.theProfile;
            choosePhoto(details, source);
            // Whatever the source's size (a camera surface set to 800x480, a 640x480 picture or a
            // gallery image), the details screen shows a bitmap 450 pixels wide.
            assertEquals(450, ((BitmapDrawable) ((ImageView) details.findViewById(R.id.profilePhotoImageView)).getDrawable()).getBitmap().getWidth());
            tap(details.findViewById(R.id.rightNavButton));
            comeBack();
            // The list shows the thumbnail; the details screen the large photo.
            assertSize(profile.thumbnailPath(), 225, 150);
            // The saved photo is 450x300 and the thumbnail checked above is 225x150, half the size
            // on each side.
            assertSize(profile.imagePath(), 450, 300);
            // A freshly built card for the same position shows the 225-pixel thumbnail.
            assertEquals(225, photoOn(gallery.getAdapter().getView(source, null, gallery)).getWidth());
        }
    }

    @Test
    public void j5ChoosesTheProfilesChallengesByCategory() {
        ProfileDetailsActivity details = details(launch());
        Profile profile = details.theProfile;
        tap(details.findViewById(R.id.selectChallengesButton));
        ChallengeTypeSelectionActivity types = opened(details, ChallengeTypeSelectionActivity.class);
        ListView typeList = types.getListView();
        // Lets the type list lay out its rows before their texts are read.
        settle();
        assertEquals("[Saving, Sharing, Spending, Super Challenges]", texts(typeList, R.id.cellLeftTitle).toString());
        assertEquals("[All selected, All selected, All selected, All selected]", texts(typeList, R.id.cellRightTitle).toString());

        ChallengeSelectionActivity saving = category(types, "Saving");
        ListView list = (ListView) saving.findViewById(R.id.challenge_selection_activity_list);
        assertEquals("[Coin a Day, Count Your Coins, Saving Jar]", texts(list, R.id.challenge_selection_cell_challengename).toString());
        // Unticking one challenge drops the profile from 11 to 10 challenges, and Saving's button
        // then offers Select All.
        tap(row(list, R.id.challenge_selection_cell_challengename, "Saving Jar").findViewById(R.id.challenge_selection_cell_tick));
        assertEquals(10, profile.getChallenges().size());
        assertEquals("Select All", text(saving, R.id.rightNavButton));
        // Select All brings the profile back to 11, and the button turns into Deselect All.
        tap(saving.findViewById(R.id.rightNavButton));
        assertEquals(11, profile.getChallenges().size());
        assertEquals("Deselect All", text(saving, R.id.rightNavButton));
        tap(saving.findViewById(R.id.rightNavButton));
        // After Deselect All leaves 8 (11 less Saving's 3), ticking Coin a Day gives 9.
        click(list, R.id.challenge_selection_cell_challengename, "Coin a Day");
        assertEquals(9, profile.getChallenges().size());
        back(saving);
        closed(saving, types);
        // Back in the type list, the Saving row now reads "1 selected".
        assertEquals("[1 selected, All selected, All selected, All selected]", texts(typeList, R.id.cellRightTitle).toString());

        for (String name : new String[] { "Sharing", "Spending" }) {
            ChallengeSelectionActivity other = category(types, name);
            // In these fully selected categories the button reads Deselect All, so one tap each
            // clears the six challenges of Sharing and Spending: 9 becomes 3, Coin a Day and the
            // two Super Challenges.
            tap(other.findViewById(R.id.rightNavButton));
            back(other);
            closed(other, types);
        }
        assertEquals(3, profile.getChallenges().size());
        // Leaving with 3 challenges, fewer than 4, brings up a warning and keeps the screen open.
        back(types);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Less than 4 Challenges Selected", shadowOf(warning).getTitle());
        assertFalse(types.isFinishing());
        // The warning's negative button lets the screen finish.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertTrue(types.isFinishing());
    }

    @Test
    public void j6ListsMyChallengesAndOpensEachForEditing() {
        CustomChallengeListActivity list = myChallenges(launch());
        // With no challenges of the user's own, the Edit button is hidden.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.rightNavButton).getVisibility());
        create(list, "Tidy up", false);
        create(list, "Water plants", false);
        assertTrue(texts(list.getListView(), R.id.cellTitleTextView).containsAll(Arrays.asList("Tidy up", "Water plants")));
        // Once two challenges exist, the Edit button shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.rightNavButton).getVisibility());

        // A row's item click opens the editor filled with that row's challenge.
        click(list.getListView(), R.id.cellTitleTextView, "Water plants");
        NewOrEditCustomChallengeActivity editor = opened(list, NewOrEditCustomChallengeActivity.class);
        assertEquals("Water plants", ((EditText) editor.findViewById(R.id.new_or_edit_custom_challenge_nameText)).getText().toString());
        back(editor);
        closed(editor, list);
        // The Edit button opens the delete screen.
        tap(list.findViewById(R.id.rightNavButton));
        assertNotNull(opened(list, EditCustomChallengeListActivity.class));
    }

    @Test
    public void j7CreatesAndEditsAChallengeWithNamePhotoAndRecordedVoice() throws Exception {
        CustomChallengeListActivity list = myChallenges(launch());
        // The list's header opens an empty editor for a new challenge.
        tap(header(list));
        NewOrEditCustomChallengeActivity editor = opened(list, NewOrEditCustomChallengeActivity.class);
        tap(editor.findViewById(R.id.new_or_edit_custom_challenge_photoButton));
        // Source 2 is the app's gallery; its first cell's button picks a picture and closes it.
        pickSource(editor, 2);
        SesameGalleryActivity pictures = opened(editor, SesameGalleryActivity.class);
        tap(pictures.findViewById(R.id.sesame_gallery_cell_button));
        closed(pictures, editor);

        // The bytes of "my voice" become the recording, so the saved audio file can be compared
        // with them later.
        record(editor, "my voice");
        tap(editor.findViewById(R.id.new_or_edit_custom_challenge_playButton));
        // While the recording plays, the record icon shows the stop icon.
        assertEquals(R.drawable.custom_challenge_stop_icon, iconOf(editor));
        AppStart.waitAndIdle(600);
        // Within 600 ms the icon has gone back to the record icon.
        assertEquals(R.drawable.custom_challenge_record_icon, iconOf(editor));

        ((EditText) editor.findViewById(R.id.new_or_edit_custom_challenge_nameText)).setText("Feed the cat");
        tap(editor.findViewById(R.id.rightNavButton));
        closed(editor, list);
        // The challenge just saved is the first of the user's challenges.
        Challenge made = Game.getSharedInstance().getMyChallenges()[0];
        assertEquals("Feed the cat", made.name);
        // The challenge's audio file holds exactly the bytes written to the temporary recording.
        assertEquals("my voice", new String(Files.readAllBytes(new File(made.getFullAudioPath()).toPath())));
        // The gallery picture is saved at 256x256.
        assertSize(made.getFullImagePath(), 256, 256);
        // Every profile, not only the one on screen, gets the new challenge.
        for (Profile p : Game.getSharedInstance().getAllProfiles()) {
            assertTrue(p.getChallenges().contains(made));
        }

        // Opening the same challenge again edits it rather than creating another one.
        click(list.getListView(), R.id.cellTitleTextView, "Feed the cat");
        editor = opened(list, NewOrEditCustomChallengeActivity.class);
        tap(editor.findViewById(R.id.new_or_edit_custom_challenge_playButton));
        assertEquals(R.drawable.custom_challenge_stop_icon, iconOf(editor));
        ((EditText) editor.findViewById(R.id.new_or_edit_custom_challenge_nameText)).setText("Feed the dog");
        tap(editor.findViewById(R.id.rightNavButton));
        closed(editor, list);
        // The rename replaces the row; the list shows a single challenge.
        assertEquals("[Feed the dog]", texts(list.getListView(), R.id.cellTitleTextView).toString());
        // Renaming without recording again keeps the earlier voice file and its bytes.
        assertEquals("my voice", new String(Files.readAllBytes(new File(made.getFullAudioPath()).toPath())));
    }

    @Test
    public void j8DeletesTheTickedChallengesWithTheirFiles() {
        SesameChallengeActivity home = launch();
        CustomChallengeListActivity list = myChallenges(home);
        // Only "Tidy up" gets a recorded voice, so deleting it must also remove an audio file.
        create(list, "Tidy up", true);
        create(list, "Water plants", false);
        back(list);
        // Opened afresh, the list offers Edit.
        list = myChallenges(home);
        Challenge tidy = byName("Tidy up");
        File voice = new File(tidy.getFullAudioPath());
        assertTrue(voice.exists());
        tap(list.findViewById(R.id.rightNavButton));
        EditCustomChallengeListActivity edit = opened(list, EditCustomChallengeListActivity.class);
        // The delete screen's action button is hidden until a row is ticked.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.rightNavButton).getVisibility());
        ListView ticks = (ListView) edit.findViewById(R.id.edit_custom_challenge_list_activity_list);
        tap(tickBox(row(ticks, R.id.edit_custom_challenge_cell_text, "Tidy up")));
        // With a row ticked, the action button deletes the ticked challenges and closes the
        // screen.
        tap(edit.findViewById(R.id.rightNavButton));
        closed(edit, list);
        assertEquals("[Water plants]", texts(list.getListView(), R.id.cellTitleTextView).toString());
        // The deleted challenge's voice file has been removed from disk.
        assertFalse(voice.exists());
        // The first profile no longer holds the deleted challenge.
        assertFalse(Game.getSharedInstance().getAllProfiles()[0].getChallenges().contains(tidy));
    }

    @Test
    public void j9ShowsTheTipsForCustomChallenges() {
        CustomChallengeListActivity list = myChallenges(launch());
        tap(header(list));
        NewOrEditCustomChallengeActivity editor = opened(list, NewOrEditCustomChallengeActivity.class);
        // The info button in the editor's navigation bar opens the tips page.
        tap(editor.findViewById(R.id.navBarInfoButton));
        NewOrEditCustomChallengeTipsActivity tips = opened(editor, NewOrEditCustomChallengeTipsActivity.class);
        assertEquals("Tips For Your Challenges", text(tips, R.id.navBarTitleTextView));
        WebView page = (WebView) tips.findViewById(R.id.new_or_edit_custom_challenge_tips_webView);
        // The tips come from an HTML file in the app's assets.
        assertEquals("file:///android_asset/new_or_edit_custom_challenge_tips.html", shadowOf(page).getLastLoadedUrl());
        // The web view is disabled.
        assertFalse(page.isEnabled());
    }

    // ---- steps of the jobs

    public static ProfileDetailsActivity details(SesameChallengeActivity home) {
        // Taps the home screen's edit button; the details screen is then built for whichever
        // profile is centred.
        tap(home.findViewById(R.id.editProfileButton));
        return opened(home, ProfileDetailsActivity.class);
    }

    public static CustomChallengeListActivity myChallenges(SesameChallengeActivity home) {
        tap(home.findViewById(R.id.editCustomChallengesButton));
        return opened(home, CustomChallengeListActivity.class);
    }

    private static View header(CustomChallengeListActivity list) {
        // The first child of the list's first row on screen; tapping it opens a new challenge's
        // editor.
        return ((ViewGroup) list.getListView().getChildAt(0)).getChildAt(0);
    }

    /** From My Challenges: the create button, a name, maybe a recorded voice, Save. */
    public static void create(CustomChallengeListActivity list, String name, boolean voice) {
        tap(header(list));
        NewOrEditCustomChallengeActivity editor = opened(list, NewOrEditCustomChallengeActivity.class);
        if (voice) {
            // Using the name as the sound gives each challenge's audio file different contents.
            record(editor, name);
        }
        ((EditText) editor.findViewById(R.id.new_or_edit_custom_challenge_nameText)).setText(name);
        tap(editor.findViewById(R.id.rightNavButton));
        closed(editor, list);
    }

    /** Record, the microphone's part (the recorder stand-in writes no file), then stop. */
    static void record(NewOrEditCustomChallengeActivity editor, String sound) {
        // The first tap starts recording, which the stop icon confirms.
        tap(editor.findViewById(R.id.new_or_edit_custom_challenge_stopOrRecordButton));
        assertEquals(R.drawable.custom_challenge_stop_icon, iconOf(editor));
        // Writes the sound where the editor expects the temporary recording, between start and
        // stop, as a microphone would.
        try (FileOutputStream out = new FileOutputStream(new File(files(), "dataAchieve/customAssets/ChallengeAudio_temp"))) {
            out.write(sound.getBytes());
        } catch (IOException e) {
            // Turns the IOException into an unchecked one so callers need no throws clause.
            throw new RuntimeException(e);
        }
        // The second tap stops recording, and the icon returns to record.
        tap(editor.findViewById(R.id.new_or_edit_custom_challenge_stopOrRecordButton));
        assertEquals(R.drawable.custom_challenge_record_icon, iconOf(editor));
    }

    private static int iconOf(Activity editor) {
        // Runs pending main-thread work first so an icon change the last tap posted is applied
        // before it is read.
        AppStart.idle();
        // Gives the resource id the icon's drawable was made from, for comparison with R.drawable
        // ids.
        return shadowOf(((ImageView) editor.findViewById(R.id.new_or_edit_custom_challenge_stopOrRecordIcon)).getDrawable()).getCreatedFromResId();
    }

    /** The photo button, then a source: 0 camera, 1 the phone's pictures, 2 the app's gallery. */
    private static void choosePhoto(ProfileDetailsActivity details, int source) throws Exception {
        tap(details.findViewById(R.id.profiledetailsactivity_photo_button));
        // The photo button opens the source picker, and pickSource chooses the row numbered by
        // source.
        pickSource(details, source);
        if (source == 0) {
            SesamePhotoActivity camera = opened(details, SesamePhotoActivity.class);
            SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.cameraSurfaceView)).getHolder();
            // The surface callbacks are called by hand, the second with an 800x480 surface, before
            // the photo is taken.
            camera.surfaceCreated(holder);
            camera.surfaceChanged(holder, PixelFormat.OPAQUE, 800, 480);
            tap(camera.findViewById(R.id.takePhotoButton));
            // The camera is read by reflection from the photo screen's field.
            Camera device = ReflectionHelpers.getField(camera, "theCamera");
            // Completes the focus that the take-photo button started, reporting success to the
            // screen's callback.
            shadowOf(device).invokeAutoFocusCallback(true, device);
            // Runs the work that the focus result queued before the confirm button is tapped.
            settle();
            tap(camera.findViewById(R.id.confirmPhotoButton));
            closed(camera, details);
        } else if (source == 1) {
            // The phone's-pictures source starts a chooser that wraps an ACTION_PICK intent in
            // EXTRA_INTENT.
            Intent chooser = shadowOf(details).getNextStartedActivity();
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // A 640x480 PNG is registered for this content URI so the app can read it through its
            // content resolver.
            Uri picture = Uri.parse("content://media/external/images/media/7");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            shadowOf(details.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
            // Returns the picture's URI as the chooser's result, as the gallery app would.
            shadowOf(details).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        } else {
            SesameGalleryActivity pictures = opened(details, SesameGalleryActivity.class);
            // The gallery's first cell button chooses its picture and finishes the gallery screen.
            tap(pictures.findViewById(R.id.sesame_gallery_cell_button));
            closed(pictures, details);
        }
        // Lets the chosen photo be decoded and shown before the caller checks it.
        AppStart.idle();
    }

    private static void pickSource(Activity from, int source) {
        ImagePickerActivity picker = opened(from, ImagePickerActivity.class);
        ListView sources = (ListView) picker.findViewById(R.id.image_picker_activity_list);
        // Lets the picker's rows lay out so getChildAt finds one for each source.
        settle();
        // The child index and the position are both the source number; this relies on all the
        // picker's rows being on screen from the top.
        sources.performItemClick(sources.getChildAt(source), source, source);
        closed(picker, from);
    }

    private static ChallengeSelectionActivity category(ChallengeTypeSelectionActivity types, String name) {
        click(types.getListView(), R.id.cellLeftTitle, name);
        ChallengeSelectionActivity screen = opened(types, ChallengeSelectionActivity.class);
        // Lets the category's list lay out before callers read or click its rows.
        settle();
        return screen;
    }

    /** The tick box of a row of the delete screen. */
    public static View tickBox(View row) {
        // The tick box is the first child of the row's tick layout.
        return ((ViewGroup) row.findViewById(R.id.edit_custom_challenge_cell_tick_layout)).getChildAt(0);
    }

    /**
     * Gives the first of the user's challenges with exactly this name, or null when none has it.
     */
    public static Challenge byName(String name) {
        for (Challenge c : Game.getSharedInstance().getMyChallenges()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    // ---- what the user sees

    public static EditText nameField(Activity details) {
        return (EditText) details.findViewById(R.id.profileNameField);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Bitmap photoOn(View card) {
        return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.singleProfileUserImageView)).getDrawable()).getBitmap();
    }

    /** The texts the list's visible rows show in the given text view. */
    public static List<String> texts(ListView list, int id) {
        // Only rows on screen are read, after a layout pass; rows without the given view, such as
        // headers, are skipped.
        settle();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null) {
                result.add(view.getText().toString());
            }
        }
        return result;
    }

    public static View row(ListView list, int id, String text) {
        // Settles first so the rows are laid out, then returns the first on-screen row whose view
        // shows exactly this text.
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test here rather than with a null pointer later.
        throw new AssertionError("no row " + text);
    }

    /** An item click on the row that shows the text. */
    public static void click(ListView list, int id, String text) {
        View row = row(list, id, text);
        // The position comes from the row itself, so header rows above it are counted in.
        list.performItemClick(row, list.getPositionForView(row), 0);
        settle();
    }

    public static void assertSize(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Comparing "widthxheight" strings reports both sides at once, with the path as the
        // message.
        assertEquals(path, width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    static File files() {
        // The app's external files directory, under which its dataAchieve folders are read and
        // written.
        return org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static void writePng(File file, int width, int height) throws IOException {
        // Creates the missing folders so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- the user's taps and keys, and the platform's part in moving between screens

    private static ActivityController<SesameChallengeActivity> app;

    public static SesameChallengeActivity launch() {
        // Keeps the home screen's controller for comeBack().
        app = AppStart.launch();
        // Drops the activities started during launch, so opened() later sees only the screens that
        // the test's own taps start.
        shadowOf(app.get()).clearNextStartedActivities();
        return app.get();
    }

    /** A finger's tap where the view shows on screen, routed through its window. */
    public static void tap(View view) {
        Rect rect = new Rect();
        // A tap only counts when the view is shown and has a visible rectangle; its centre is
        // where the finger lands.
        assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(rect));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // DOWN and UP carry the same time and point, a quick press with no movement.
            MotionEvent event = MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0);
            // Sent to the root view, so the window's touch routing picks the target, and a view
            // lying on top would receive the tap instead.
            view.getRootView().dispatchTouchEvent(event);
            // Each event goes back to the pool once it has been dispatched.
            event.recycle();
        }
        settle();
    }

    public static void back(Activity screen) {
        // Both halves are sent, since Activity's default Back handling acts on the key's release
        // after seeing it pressed.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Runs what is due on the main thread, layout passes included. */
    public static void settle() {
        // Moves the paused main looper on by 100 ms, running each task due in that time, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the screen the activity has just started, as the platform does. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Takes the intent the screen started last and checks it names the expected class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume so it is visible and laid
        // out.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    /** The screen has finished: the platform hands its result to the screen that started it. */
    public static void closed(Activity screen, Activity to) {
        assertTrue(screen.isFinishing());
        // Hands back the code and data that the finished screen set, with its own intent as the
        // request, to the screen that started it.
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    /** The home screen comes back to the front. */
    public static void comeBack() {
        // Pausing and resuming the home screen runs its resume code again, as when the user
        // returns to it; this needs launch() to have set the controller.
        app.pause().resume();
        settle();
    }
}
