package com.melrelia.screen.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrator.jcube.cGlobal;
import com.evrator.jimmersion.scene3d.iModelNode;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Game;
import com.melrelia.screen.challenge.ChallengeRoomJobsTest.Room;
import com.melrelia.utility.AudioManager;
import com.melrelia.utility.SesameGalleryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the challenge room's jobs rest on: the voice queue, the idle prompt, the payoffs, the picture grid. */
public class ChallengeRoomRulesTest extends AppTestCase {

    @Test
    public void aFakedClipEndsAfterTwoSecondsUnlessItsOwnerClearedIt() {
        cGlobal.setApplicationContext(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        AudioManager voice = AudioManager.getSharedInstance();
        List<String> ended = new ArrayList<>();
        Object room = new Object();
        Object card = new Object();

        // Clearing another owner's clips leaves the faked clip playing to its end.
        voice.playAudio("achieve_018a.ogg", () -> ended.add("018a"), room);
        voice.playAudio("achieve_018c.ogg", () -> ended.add("018c"), card);
        ChallengeRoomJobsTest.idleFor(1000);
        voice.clearAudioForObject(card);
        ChallengeRoomJobsTest.idleFor(1100);
        assertEquals(Arrays.asList("018a"), ended);

        // A cleared clip's pending finish does not cut the next clip short.
        voice.playAudio("achieve_020a.ogg", () -> ended.add("020a"), room);
        ChallengeRoomJobsTest.idleFor(1000);
        voice.clearAudioForObject(room);
        voice.playAudio("achieve_020b.ogg", () -> ended.add("020b"), card);
        ChallengeRoomJobsTest.idleFor(1500);
        assertEquals(Arrays.asList("018a"), ended);
        ChallengeRoomJobsTest.idleFor(600);
        assertEquals(Arrays.asList("018a", "020b"), ended);
    }

    @Test
    public void anIdleRoomPromptsAfterTenSecondsAndTheBlocksStillToDoHop() throws Exception {
        Room room = new Room(parent -> ChallengeRoomJobsTest.keep(parent, false));
        iModelNode[] blocks = { room.scene.cube1, room.scene.cube2, room.scene.cube3, room.scene.cube4 };
        float rest = blocks[0].position.y;
        long entered = System.currentTimeMillis();
        while (!room.heard.contains("023")) {
            assertTrue("no prompt after 20 s", System.currentTimeMillis() - entered < 20000);
            room.frames(10);
        }
        long waited = System.currentTimeMillis() - entered;
        assertTrue("prompted after " + waited + " ms", waited > 9000);

        float[] highest = new float[4];
        long end = System.currentTimeMillis() + 1800;
        while (System.currentTimeMillis() < end) {
            room.frames(10);
            for (int i = 0; i < 4; i++) {
                highest[i] = Math.max(highest[i], blocks[i].position.y);
            }
        }
        assertEquals(1, room.played("023"));
        for (int i = 0; i < 4; i++) {
            assertTrue("block " + (i + 1) + " rose to " + highest[i], highest[i] > rest + 0.05f);
            assertEquals(rest, blocks[i].position.y, 1e-4f);
        }
    }

    @Test
    public void aBonusWithNoStickerLeftToWinStillShowsAndSaysASticker() throws Exception {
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
        assertNull(room.profile.getCompletions().get(0).getRewardedSticker());
        room.until(() -> room.card(0) != null);

        View bonus = room.card(0);
        assertEquals("You completed a challenge and earned a new sticker.", ((TextView) bonus.findViewById(R.id.bonusTextView)).getText().toString());
        assertTrue(bonus.findViewById(R.id.bonusImageView1).getVisibility() != View.VISIBLE);
        bonus.findViewById(R.id.contentView).performClick();
        room.until(() -> room.view(R.id.challengeView) == null);
        assertTrue(room.profile.wantsToPromptStickerVO);
    }

    @Test
    public void aRecycledPictureCellShowsAndReturnsItsOwnPicture() {
        SesameGalleryActivity gallery = Robolectric.buildActivity(SesameGalleryActivity.class).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.sesame_gallery_activity_grid);
        View recycled = grid.getAdapter().getView(5, grid.getAdapter().getView(0, null, grid), grid);

        ImageView picture = (ImageView) recycled.findViewById(R.id.sesame_gallery_cell_image);
        assertEquals(R.drawable.sesame_gallery_06, shadowOf(picture.getDrawable()).getCreatedFromResId());
        recycled.findViewById(R.id.sesame_gallery_cell_button).performClick();
        assertEquals(R.drawable.sesame_gallery_06, shadowOf(gallery).getResultIntent().getIntExtra(SesameGalleryActivity.CHOSEN_RESOURCE_KEY, 0));
    }
}
