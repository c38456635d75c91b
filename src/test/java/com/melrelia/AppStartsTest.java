/*
 * Checks what a fresh start shows and does, through AppStart's launch helpers: the profile list in
 * the overlay container, the intro requested on a first launch only, background music following
 * stop and restart, frames of the 3D world, and the stroked challenge title. AppTestCase drops the
 * singletons before each test, so each test's first launch behaves as a new process, while a
 * second launch inside one test keeps what the first wrote and the singletons it made.
 */
package com.melrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrelia.scene.WorldScene;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.utility.BackgroundAudioManager;
import com.melrelia.utility.CustomTextView;
import com.melrelia.utility.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.PlainGL10;

/** The app starts: the profile list over the 3D world, the intro video on a first launch. */
public class AppStartsTest extends AppTestCase {

    @Test
    public void opensOnTheProfileListWithItsFiveProfilesAndPlaysTheIntroOnce() {
        SesameChallengeActivity activity = AppStart.launch().get();
        LinearLayout overlays = (LinearLayout) activity.findViewById(R.id.overlayContainer);
        assertEquals(1, overlays.getChildCount());
        assertNotNull(overlays.findViewById(R.id.galleryView));
        assertEquals("Profile 1, Profile 2, Profile 3, Profile 4, Profile 5", AppStart.profileNames(activity));

        // The first launch does not play the intro itself; it starts VideoPlayerActivity with the
        // video's path in the "video_path" extra.
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getStringExtra("video_path").endsWith("/raw/intro_video"));
        // Not on the next launch.
        assertEquals(null, shadowOf(AppStart.launch().get()).getNextStartedActivity());
    }

    @Test
    public void homeHushesTheMusicAndComingBackPlaysItAgain() {
        ActivityController<SesameChallengeActivity> app = AppStart.launch();
        // The player is read from the shared manager's private "player" field, so the same
        // instance is followed through the whole lifecycle below.
        MediaPlayer music = ReflectionHelpers.getField(BackgroundAudioManager.getSharedInstance(), "player");
        assertTrue(music.isPlaying());
        // pause then stop is what pressing Home does to the activity; restart then resume is
        // coming back to it.
        app.pause().stop();
        assertFalse(music.isPlaying());
        app.restart().resume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void framesOfTheWorldDrawWithoutAGlError() {
        SesameChallengeActivity activity = AppStart.launch().get();
        WorldScene world = (WorldScene) activity.findViewById(R.id.world);
        // 300 ms of real time with a 15 ms wait per frame draws about twenty frames, and an
        // exception in any frame fails the test.
        AppStart.playFrames(world, new PlainGL10(), 300);
        // The camera holds the profile pose, looking down on the crayons.
        assertEquals(1.1f, world.getPivotCam().position.y, 1e-4f);
        assertEquals(4, world.getRoomScene().children.length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void challengeTitlesInflateWithTheirStroke() {
        SesameChallengeActivity activity = AppStart.launch().get();
        View card = LayoutInflater.from(activity).inflate(R.layout.challenge_accept_layout, null);
        CustomTextView title = (CustomTextView) card.findViewById(R.id.challengeTitleView);
        title.setText("Save");
        title.setTextColor(0xFFFFFFFF);
        // UNSPECIFIED lets the title take the size its text needs, and layout applies that size,
        // so the bitmap below matches the view.
        title.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        title.layout(0, 0, title.getMeasuredWidth(), title.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888);
        title.draw(new Canvas(bitmap));

        // The black outline shows around the white letters.
        int outline = 0;
        int fill = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Only exact opaque black and exact opaque white count, so anti-aliased edge
                // pixels add to neither count.
                outline += pixel == 0xFF000000 ? 1 : 0;
                fill += pixel == 0xFFFFFFFF ? 1 : 0;
            }
        }
        assertTrue("outline " + outline, outline > 20);
        assertTrue("fill " + fill, fill > 20);
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
    }
}
