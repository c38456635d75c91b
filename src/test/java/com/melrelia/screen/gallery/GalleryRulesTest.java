/*
 * Tests the rules the gallery's jobs depend on, using the same way in as GalleryJobsTest: launch
 * first, then the room or the gallery through the inherited helpers. It covers picking a block
 * through the GPU's read-back colour, recycled video tiles, repeated resets, stickers dragged off
 * the picture, locked stickers, and a download that finishes while its tile is showing. The
 * download test points VideoManager at a local HttpServer through a system property and restores
 * that property afterwards.
 */
package com.melrelia.screen.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evrator.jcube.cColor;
import com.melrelia.AppStart;
import com.melrelia.R;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Video;
import com.melrelia.utility.VideoManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** The rules the gallery's jobs rest on, and the gaps mended in them. */
public class GalleryRulesTest extends GalleryTestCase {

    @Test
    public void tappingACompletedBlockOpensTheGalleryOnThatPicture() throws Exception {
        Completion[] done = launch(0xFF2060A0, 0xFFA06020, 0xFF20A060);
        enterRoom();
        // The finger on the second block's frame: the GPU reads back its picking colour.
        cColor picked = world.room.challenge.cube2.getPickingColor();
        gpu.pixel[0] = (byte) picked.r;
        gpu.pixel[1] = (byte) picked.g;
        gpu.pixel[2] = (byte) picked.b;
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one down time and go through the decor view at (400, 300), as a
        // finger's tap would.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 400, 300, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        AppStart.playFrames(world, gpu, 100);
        // The pixel is cleared before the flight so that later frames pick nothing.
        gpu.pixel[0] = gpu.pixel[1] = gpu.pixel[2] = 0;
        fly(5000, R.id.galleryGallery);

        // The gallery opens on position 1, the second completion, and the show-off request is used
        // up.
        assertEquals(1, gallery().getSelectedItemPosition());
        assertSame(done[1], gallery().getSelectedItem());
        assertNull(profile.wantsToShowOffCompletion);   // shown off once
    }

    @Test
    public void movedAlongTheVideosEachTileOnScreenShowsItsOwnVideo() throws Exception {
        launch();
        Gallery gallery = enterGallery();
        AppStart.tap(activity.findViewById(R.id.galleryToggleButton));
        Video[] videos = Game.getSharedInstance().getAllVideos();
        // At each position, every laid-out child must show the keyframe for its own position.
        // shown is the first visible position plus the child index, so with first visible 2, child
        // 0 must show video 2.
        for (int position = 1; position < videos.length; position++) {
            swipeTo(position);
            awaitImages();
            assertEquals(position, gallery.getSelectedItemPosition());
            for (int i = 0; i < gallery.getChildCount(); i++) {
                Bitmap keyframe = ((BitmapDrawable) ((ImageView) gallery.getChildAt(i).findViewById(R.id.galleryItemImage)).getDrawable()).getBitmap();
                int shown = gallery.getFirstVisiblePosition() + i;
                assertTrue("tile " + shown, BitmapFactory.decodeResource(activity.getResources(), videos[shown].keyframeRes).sameAs(keyframe));
            }
        }
    }

    @Test
    public void resetLeavesOneTray() throws Exception {
        launch(0xFF2060A0);
        enterGallery();
        tapSelectedTile();
        // Two resets in a row must still leave one tray of 59 thumbs, with the owned sticker first
        // and a dimmed one after it.
        for (int i = 0; i < 2; i++) {
            AppStart.tap(activity.findViewById(R.id.galleryStickerResetButton));
        }
        assertEquals(59, tray().getChildCount());
        assertTrue(profile.stickers.contains(tray().getChildAt(0).getTag()));
        assertEquals(90, ((ImageView) tray().getChildAt(1)).getImageAlpha());
    }

    @Test
    public void aStickerDraggedOffThePictureStaysOff() throws Exception {
        Completion done = launch(0xFF2060A0)[0];
        enterGallery();
        tapSelectedTile();
        AppStart.tap(tray().getChildAt(0));
        // Dragging 400 px sideways drops the sticker off the picture before leaving the editor.
        drag(placedStickers().getChildAt(0), 400, 0);
        AppStart.tap(activity.findViewById(R.id.galleryStickerBackButton));
        idleFor(400);

        // The tile is built anew from the completion, as after videos and back.
        AppStart.tap(activity.findViewById(R.id.galleryToggleButton));
        // Toggling back builds the tile again from the completion, and no sticker returns.
        AppStart.tap(activity.findViewById(R.id.galleryToggleButton));
        assertEquals(0, placedStickers().getChildCount());
        assertEquals(0, done.getCompletionStickers().size());
    }

    @Test
    public void aLockedStickerNeverDragsOutOfTheTray() throws Exception {
        Completion done = launch(0xFF2060A0)[0];
        enterGallery();
        tapSelectedTile();
        // Tray child 1 is one the profile does not own, and dragging it out like an owned one
        // places nothing.
        View locked = tray().getChildAt(1);
        assertTrue(!profile.stickers.contains(locked.getTag()));
        drag(locked, 0, -150);
        assertEquals(0, placedStickers().getChildCount());
        assertEquals(0, done.getCompletionStickers().size());
    }

    @Test
    public void aVideoDownloadingWhenTheGalleryOpensTurnsPlayableWhenItArrives() throws Exception {
        // The video host on this machine, holding its answer until the gallery shows the tile.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back when building the address.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            try {
                // The handler blocks on the latch, so the first video's download stays in flight
                // until the test releases it.
                answer.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
            // The body is the same 8 bytes that writeDownloadedVideo writes.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
            exchange.close();
        });
        host.start();
        // The previous address is kept so that finally can put it back for the other tests.
        String address = System.getProperty(VideoManager.VIDEO_ADDRESS_SETTING);
        System.setProperty(VideoManager.VIDEO_ADDRESS_SETTING, "http://127.0.0.1:" + host.getAddress().getPort() + "/");
        try {
            // Files for positions 1 to 9 are written, so video 0 is the one that downloads.
            for (int position = 1; position < 10; position++) {
                writeDownloadedVideo(position);
            }
            launch();   // starts downloading the first video
            Video video = Game.getSharedInstance().getAllVideos()[0];
            profile.unlockVideo(video);
            Gallery gallery = enterGallery();
            View tile = tile(0);
            ImageView icon = (ImageView) tile.findViewById(R.id.galleryItemSelectButton);
            assertEquals(View.VISIBLE, tile.findViewById(R.id.galleryItemDownloadingProgress).getVisibility());
            assertEquals(View.INVISIBLE, icon.getVisibility());
            // While the download is in flight, a click only vibrates for 100 ms and starts no
            // player.
            gallery.performItemClick(tile, 0, 0);
            assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            // Once the answer is released, the tile must switch by itself to a visible play icon
            // with its progress hidden, and a click then starts the player.
            answer.countDown();
            assertTrue(await(() -> icon.getVisibility() == View.VISIBLE));
            assertEquals(View.INVISIBLE, tile.findViewById(R.id.galleryItemDownloadingProgress).getVisibility());
            gallery.performItemClick(tile, 0, 0);
            assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            // The latch is counted down again here so the server's handler thread is not left
            // blocked when an assertion fails before the release; stop(0) then stops the server.
            answer.countDown();
            host.stop(0);
            System.setProperty(VideoManager.VIDEO_ADDRESS_SETTING, address);
        }
    }
}
