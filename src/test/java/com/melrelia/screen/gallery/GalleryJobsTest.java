package com.melrelia.screen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Completion;
import com.melrelia.model.CompletionSticker;
import com.melrelia.model.Game;
import com.melrelia.model.Video;
import com.melrelia.utility.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The gallery's jobs, each from the start as a user takes it. */
public class GalleryJobsTest extends GalleryTestCase {

    @Test
    public void theGalleryOpensOnTheCompletionPicturesOldestFirst() throws Exception {
        // launch completes slots in order and sleeps between them, so done[0] is the older picture
        // and should land at position 0.
        Completion[] done = launch(0xFF2060A0, 0xFFA06020);
        // One sticker goes on the first completion only and is saved before the gallery builds its
        // tiles. That makes tile 0 hold one placed sticker and tile 1 none, which 1 - i checks
        // (i=0 gives 1, i=1 gives 0).
        CompletionSticker placed = done[0].addSticker(done[0].rewardedSticker);
        placed.centerX = 60;
        placed.centerY = 50;
        Game.getSharedInstance().save();

        Gallery gallery = enterGallery();
        awaitImages();
        // Arriving at the wall leaves the camera at y .5, z 0.
        assertCamera(world, .5f, 0f);
        assertEquals(2, gallery.getCount());
        assertEquals(0, gallery.getSelectedItemPosition());
        int[] colours = { 0xFF2060A0, 0xFFA06020 };
        for (int i = 0; i < 2; i++) {
            View tile = tile(i);
            assertSame(done[i], gallery.getItemAtPosition(i));
            ImageView photo = (ImageView) tile.findViewById(R.id.galleryItemImage);
            // The point (30, 20) lies inside the 64x48 photo that complete() fills, so it reads
            // back that completion's colour.
            assertEquals(colours[i], ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(30, 20));
            ImageView frame = (ImageView) tile.findViewById(R.id.galleryItemFrame);
            // shadowOf reports which resource the frame drawable was made from, so this compares
            // resource ids rather than pixels.
            assertEquals(done[i].challenge.getFrameResourceId(), shadowOf(frame.getDrawable()).getCreatedFromResId());
            assertNotNull(((ImageView) tile.findViewById(R.id.galleryItemStickerImageView)).getDrawable());
            assertEquals(done[i].challenge.name, ((TextView) tile.findViewById(R.id.galleryItemPlaque)).getText().toString());
            assertEquals(1 - i, ((ViewGroup) tile.findViewById(R.id.stickerContainer)).getChildCount());
        }
    }

    @Test
    public void togglesToTheVideosWithTheirStatesAndBack() throws Exception {
        // Only the file for video 1 exists. Video 2 stays undownloaded, so the three tiles cover
        // three different states.
        writeDownloadedVideo(1);
        launch(0xFF2060A0);
        Video[] videos = Game.getSharedInstance().getAllVideos();
        profile.unlockVideo(videos[1]);   // downloaded
        profile.unlockVideo(videos[2]);   // still to download
        profile.wantsToShowOffNewVideo = null;   // already shown off
        Gallery gallery = enterGallery();

        AppStart.tap(activity.findViewById(R.id.galleryToggleButton));
        // Centring position 1 keeps positions 0 to 2 laid out, so tile(i), which indexes children
        // from the first visible position, finds all three.
        swipeTo(1);
        awaitImages();
        assertEquals(10, gallery.getCount());
        // Expected states: video 0 is locked (lock icon shown), video 1 is unlocked and downloaded
        // (play icon shown), and video 2 is unlocked but missing (play icon hidden while the
        // downloading progress shows).
        int[] icons = { R.drawable.gallery_lock_icon, R.drawable.gallery_play_icon, R.drawable.gallery_play_icon };
        int[] iconVisibility = { View.VISIBLE, View.VISIBLE, View.INVISIBLE };
        for (int i = 0; i < 3; i++) {
            View tile = tile(i);
            assertSame(videos[i], gallery.getItemAtPosition(i));
            ImageView keyframe = (ImageView) tile.findViewById(R.id.galleryItemImage);
            // sameAs compares pixels, so the tile must hold exactly the keyframe decoded from the
            // video's own resource.
            assertTrue(BitmapFactory.decodeResource(activity.getResources(), videos[i].keyframeRes).sameAs(((BitmapDrawable) keyframe.getDrawable()).getBitmap()));
            ImageView icon = (ImageView) tile.findViewById(R.id.galleryItemSelectButton);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(iconVisibility[i], icon.getVisibility());
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, tile.findViewById(R.id.galleryItemDownloadingProgress).getVisibility());
        }

        // A second tap switches back to completions, and launch made only one.
        AppStart.tap(activity.findViewById(R.id.galleryToggleButton));
        assertEquals(1, gallery.getCount());
        assertSame(profile.getCompletions().get(0), gallery.getItemAtPosition(0));
    }

    @Test
    public void openingACompletionZoomsItInAndShowsTheStickerTray() throws Exception {
        launch(0xFF2060A0, 0xFFA06020);
        enterGallery();
        tapSelectedTile();

        View contents = tile(0).findViewById(R.id.galleryItemCompletionContents);
        Transformation zoom = new Transformation();
        // The tile's animation is sampled at the current time, after the 300 ms that
        // tapSelectedTile idles. matrix[0] is the x scale.
        contents.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), zoom);
        float[] matrix = new float[9];
        zoom.getMatrix().getValues(matrix);
        assertEquals(1f, matrix[0], 1e-4f);
        // The camera moves in to z -.7 while the editor is open.
        assertCamera(world, .5f, -.7f);
        assertEquals(View.INVISIBLE, tile(1).findViewById(R.id.galleryItemPlaqueContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.galleryToggleButton).getVisibility());
        // 59 stickers: the two this profile won first, then the locked ones dimmed.
        assertEquals(59, tray().getChildCount());
        for (int i = 0; i < 59; i++) {
            ImageView thumb = (ImageView) tray().getChildAt(i);
            // Each thumb's tag is compared with the profile's stickers. Owned ones must be fully
            // opaque and clickable, and the rest must be dimmed to alpha 90 and not clickable.
            assertEquals(i < 2, profile.stickers.contains(thumb.getTag()));
            assertEquals(i < 2 ? 255 : 90, thumb.getImageAlpha());
            assertEquals(i < 2, thumb.isClickable());
        }
    }

    @Test
    public void stickersArePlacedMovedAndRemovedThenSavedOnLeaving() throws Exception {
        Completion done = launch(0xFF2060A0, 0xFFA06020)[0];
        enterGallery();
        tapSelectedTile();

        // Three ways of placing a sticker are tried: a tap, a long press, and a 150 px drag
        // upwards out of the tray. Each one adds a view and a model sticker.
        AppStart.tap(tray().getChildAt(0));
        assertEquals(1, placedStickers().getChildCount());
        View first = placedStickers().getChildAt(0);   // centred on the picture
        // A tapped sticker lands centred in the container.
        assertEquals(placedStickers().getWidth() / 2, first.getLeft() + first.getWidth() / 2);
        assertEquals(placedStickers().getHeight() / 2, first.getTop() + first.getHeight() / 2);
        longPress(tray().getChildAt(1));
        assertEquals(2, placedStickers().getChildCount());
        drag(tray().getChildAt(0), 0, -150);   // up out of the tray
        assertEquals(3, placedStickers().getChildCount());
        assertEquals(3, done.getCompletionStickers().size());

        View sticker = placedStickers().getChildAt(0);
        Rect before = globalRect(sticker);
        // drag moves in four steps and lifts at the end point, so the sticker should move by
        // exactly (20, 10) on screen.
        drag(sticker, 20, 10);
        Rect after = globalRect(sticker);
        assertEquals(before.left + 20, after.left);
        assertEquals(before.top + 10, after.top);
        // Dragged 400 px sideways, the sticker leaves the picture, and both its view and its model
        // entry are removed.
        drag(sticker, 400, 0);   // off the picture
        assertEquals(2, placedStickers().getChildCount());
        assertEquals(2, done.getCompletionStickers().size());

        // Reset empties the picture and the model. One sticker is then tapped back, so exactly one
        // should survive the save.
        AppStart.tap(activity.findViewById(R.id.galleryStickerResetButton));
        assertEquals(0, placedStickers().getChildCount());
        assertEquals(0, done.getCompletionStickers().size());
        AppStart.tap(tray().getChildAt(1));

        AppStart.tap(activity.findViewById(R.id.galleryStickerBackButton));
        // 400 ms on the looper plus 500 ms of frames give the zoom-out and the camera's return
        // time to finish.
        idleFor(400);
        AppStart.playFrames(world, gpu, 500);
        assertCamera(world, .5f, 0f);
        assertNull(activity.findViewById(R.id.gallery_sticker_tray));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryToggleButton).getVisibility());
        // Only saved data survives the restart, so a count of 1 shows that leaving the editor
        // stored the sticker placed after the reset.
        AppTestCase.restart();   // what was saved comes back
        assertEquals(1, Game.getSharedInstance().getAllProfiles()[0].getCompletions().get(0).getCompletionStickers().size());
    }

    @Test
    public void emailsThePictureWithTheTipText() throws Exception {
        Completion done = launch(0xFF2060A0)[0];
        enterGallery();
        tapSelectedTile();
        AppStart.tap(activity.findViewById(R.id.galleryStickerEmailButton));

        // The email button starts a chooser that wraps an ACTION_SEND intent carrying a JPEG
        // stream and text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("emailImage.jpg", image.getName());
        // The attached image has the tile's width, which shows it was captured from the tile
        // rather than taken from the stored photo.
        assertEquals(tile(0).getWidth(), BitmapFactory.decodeFile(image.getPath()).getWidth());   // the tile, captured
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Parent tip: " + done.challenge.parentTipTitle));
    }

    @Test
    public void playsAnUnlockedDownloadedVideoAndWigglesALockedOne() throws Exception {
        writeDownloadedVideo(0);
        launch();
        Video video = Game.getSharedInstance().getAllVideos()[0];
        profile.unlockVideo(video);   // as a super challenge's payoff does: the gallery opens on it
        Gallery gallery = enterGallery();
        // An unlocked video is selected on arrival without any swipe.
        assertSame(video, gallery.getSelectedItem());

        // The click starts the player for a result, passing a path under dataAchieve/video, which
        // is where writeDownloadedVideo put the file.
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        ShadowActivity.IntentForResult play = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), play.intent.getComponent().getClassName());
        assertTrue(play.requestCode >= 0);   // for a result, which the platform then gives back
        assertTrue(play.intent.getStringExtra("video_path").endsWith("/dataAchieve/video/" + video.fileName));
        // The player is built from the started intent to check that it plays that same path.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play.intent).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.video_player_activity_videoView);
        assertEquals(play.intent.getStringExtra("video_path"), shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
        // When playback completes, the player finishes itself.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        // Back in the gallery its voice resumes: the idle prompt after 5 s.
        shadowOf(activity).receiveResult(play.intent, Activity.RESULT_CANCELED, null);
        // The prompt's count is taken before waiting, so only a new play counts. await gives it up
        // to 10 s.
        int prompts = profile.getAudioResourceForIdentifier("150Comb").playCount;
        assertTrue(await(() -> profile.getAudioResourceForIdentifier("150Comb").playCount > prompts));

        // Video 2 is locked, so the click wiggles its icon, vibrates for 100 ms and starts
        // nothing.
        swipeTo(2);
        gallery.performItemClick(gallery.getSelectedView(), 2, 0);
        assertNotNull(gallery.getSelectedView().findViewById(R.id.galleryItemSelectButton).getAnimation());
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backReturnsToTheRoom() throws Exception {
        launch(0xFF2060A0);
        enterGallery();
        // The back button removes the gallery. A 5 s flight then returns the camera to the room's
        // position, .45 and 5.8.
        AppStart.tap(activity.findViewById(R.id.galleryBackButton));
        assertNull(gallery());
        fly(5000, R.id.challengeView);
        assertCamera(world, .45f, 5.8f);
        assertNotNull(activity.findViewById(R.id.challengeGalleryButton));
    }
}
