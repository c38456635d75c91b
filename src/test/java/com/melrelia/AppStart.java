package com.melrelia;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrelia.scene.WorldScene;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.utility.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.PlainGL10;

/**
 * The start: launches SesameChallengeActivity under Robolectric, its host, and plays the host's
 * part (GL frames, media info, taps), then writes target/screen.png and prints what it shows.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Tests use the same host helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {

    /**
     * Media info for every sound the app plays: each clip lasts 200 ms, but the looping background
     * music an hour (Robolectric's player stalls after some loops). Sounds from the app's package
     * come as file descriptors, told apart by their offset in it.
     */
    public static void provideMediaInfo() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource background;
        try {
            background = DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets().openFd("background_loop.ogg").getStartOffset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(background) ? 3600000 : 200, 0));
    }

    /** Launches the app's single-activity host, as the launcher does. */
    public static ActivityController<SesameChallengeActivity> launch() {
        provideMediaInfo();
        ActivityController<SesameChallengeActivity> controller = Robolectric.buildActivity(SesameChallengeActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time (timers and frame time are the wall clock), then idles the main looper. */
    public static void waitAndIdle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The GL host's part: creates the surface, then draws frames for the given real time. */
    public static void playFrames(WorldScene world, PlainGL10 gpu, long millis) {
        world.onSurfaceCreated(gpu.gl, null);
        world.onSurfaceChanged(gpu.gl, 800, 480);
        long end = System.currentTimeMillis() + millis;
        do {
            world.onDrawFrame(gpu.gl);
            waitAndIdle(15);
        } while (System.currentTimeMillis() < end);
    }

    /** A finger's tap in the middle of a view: a real ACTION_DOWN then ACTION_UP. */
    public static void tap(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** The names on the profile list's cards, in order. */
    public static String profileNames(SesameChallengeActivity activity) {
        Gallery gallery = (Gallery) activity.findViewById(R.id.galleryView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < gallery.getCount(); i++) {
            View card = gallery.getAdapter().getView(i, null, gallery);
            names.append(i == 0 ? "" : ", ").append(((TextView) card.findViewById(R.id.playerNameTextView)).getText());
        }
        return names.toString();
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(SesameChallengeActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        SesameChallengeActivity activity = launch().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && VideoPlayerActivity.class.getName().equals(next.getComponent().getClassName())) {
            // The intro plays on top; the host's player runs it to its end.
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, next).setup().get();
            VideoView video = (VideoView) player.findViewById(R.id.video_player_activity_videoView);
            System.out.println("First launch: the intro video plays in VideoPlayerActivity on top ("
                    + shadowOf(video).getVideoPath() + ", playing: " + video.isPlaying() + ")");
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            idle();
        }
        WorldScene world = (WorldScene) activity.findViewById(R.id.world);
        playFrames(world, new PlainGL10(), 3000);

        File png = new File("target/screen.png");
        screenshot(activity, png);
        System.out.println("The app shows the profile list over the 3D world: " + profileNames(activity));
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
