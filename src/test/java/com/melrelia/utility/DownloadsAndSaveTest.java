/*
 * Runs the app end to end under Robolectric in three tests. The two download tests point the video
 * address system property at a local HTTP server. One server serves a temp folder of small video
 * files; the other address is a loopback port with nothing listening. Those tests check the
 * finished files, the progress notification and the gallery tile that plays a video. The save test
 * makes a custom challenge and completes one, flattens the shared Game into text with savedGame,
 * calls restart(), launches again and compares the text. The listener methods are looked up by
 * name by NotificationCenter and set fields that the tests' polling loops read.
 */
package com.melrelia.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.evrator.jcube.NotificationCenter;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.Completion;
import com.melrelia.model.Game;
import com.melrelia.model.Profile;
import com.melrelia.model.Video;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.screen.parenttips.ParentTipsJobsTest;
import com.melrelia.screen.profile.CustomChallengeListActivity;
import com.melrelia.screen.profile.NewOrEditCustomChallengeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.FileServer;
import standin.PlainGL10;

/** The videos' download (J14) and the game saved and restored across launches (J15). */
public class DownloadsAndSaveTest extends AppTestCase {

    /**
     * Ten file names put in the served folder; the gallery check expects the first entry to be the
     * file the first Video plays.
     */
    private static final String[] VIDEOS = { "SC_1_ThreeJarsv2.mp4", "SC_2_PlantFlower.mp4", "SC_3_PretendStore.mp4",
        "SC_4_LaundryTime.mp4", "SC_5_ATMs.mp4", "SC_6_GroceryShopping.mp4", "SC_7_HelpGiveMoney.mp4",
        "SC_8_SortingCoins.mp4", "SC_9_WorkVisits.mp4", "SC_10_Sharing.mp4" };
    /**
     * Notification id that the polling loop and assertions look up in the shadow
     * NotificationManager, so it has to match the id the progress notification is posted under.
     */
    private static final int PROGRESS_NOTIFICATION = 42;

    /** The progress notification as it stood when the downloads finished. */
    private Notification progress;

    @Test
    public void missingVideosDownloadFromTheVideoAddressAndTheirTilesBecomePlayable() throws Exception {
        // Each file's body is "frames of " plus its own name, so reading the files back shows
        // whether every file landed under the right name.
        File folder = Files.createTempDirectory("videos").toFile();
        for (String name : VIDEOS) {
            Files.write(new File(folder, name).toPath(), ("frames of " + name).getBytes(UTF_8));
        }
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address to build the URL.
        HttpServer server = FileServer.start(0, folder);
        // The previous value is kept so the finally block can put it back, or clear the property
        // if it was unset.
        String address = System.getProperty(VideoManager.VIDEO_ADDRESS_SETTING);
        System.setProperty(VideoManager.VIDEO_ADDRESS_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // Registered before launch so the finish event can't fire unheard.
            NotificationCenter.getDefaultCenter().addListener(this, "downloadsFinished", FileDownloader.ALL_FILES_FINISHED_DOWNLOADING);
            SesameChallengeActivity room = ParentTipsJobsTest.launchApp();
            NotificationManager manager = (NotificationManager) room.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls at most 100 times, 100 ms each (about 10 s), until the listener has captured
            // the notification and the app has also removed it; if time runs out with progress
            // still null, the next line throws a NullPointerException.
            for (int wait = 0; wait < 100 && (progress == null || shadowOf(manager).getNotification(PROGRESS_NOTIFICATION) != null); wait++) {
                AppStart.waitAndIdle(100);
            }
            assertEquals("Downloading...", progress.tickerText.toString());
            assertEquals(Notification.FLAG_ONGOING_EVENT, progress.flags & Notification.FLAG_ONGOING_EVENT);
            assertEquals(R.layout.download_notification_layout, progress.contentView.getLayoutId());
            // The notification captured while downloads finished must be gone afterwards.
            assertNull(shadowOf(manager).getNotification(PROGRESS_NOTIFICATION));
            for (String name : VIDEOS) {
                String path = ExternalAssetsManager.pathForVideo(name);
                assertEquals("frames of " + name, new String(Files.readAllBytes(Paths.get(path)), UTF_8));
                // A file at the video path plus ".temp" left beside a finished video fails the
                // test.
                assertFalse(new File(path + ".temp").exists());
            }

            // Once the first super challenge's video is unlocked (as completing that challenge does), its tile in the gallery plays it.
            Video video = Game.getSharedInstance().getAllVideos()[0];
            // Unlocks the video directly on the first profile so the gallery tile becomes playable
            // without finishing the challenge.
            Game.getSharedInstance().getAllProfiles()[0].unlockVideo(video);
            PlainGL10 gpu = new PlainGL10();
            ParentTipsJobsTest.chooseProfile(room, gpu);
            AppStart.tap(room.findViewById(R.id.challengeGalleryButton));
            ParentTipsJobsTest.playFramesUntil(room, gpu, R.id.galleryGallery);
            // Extra idle time before reading the gallery's selected tile.
            AppStart.waitAndIdle(300);
            Gallery tiles = (Gallery) room.findViewById(R.id.galleryGallery);
            View tile = tiles.getSelectedView();
            assertTrue(tile.findViewById(R.id.galleryItemSelectButton).isShown());
            assertFalse(tile.findViewById(R.id.galleryItemDownloadingProgress).isShown());
            // Clicking the tile should start the player with the downloaded file's path in the
            // "video_path" extra.
            tiles.performItemClick(tile, tiles.getSelectedItemPosition(), 0);
            Intent play = shadowOf(room).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(ExternalAssetsManager.pathForVideo(VIDEOS[0]), play.getStringExtra("video_path"));
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
            if (address == null) {
                System.clearProperty(VideoManager.VIDEO_ADDRESS_SETTING);
            } else {
                System.setProperty(VideoManager.VIDEO_ADDRESS_SETTING, address);
            }
        }
    }

    /** Called by NotificationCenter on the downloader's thread, before the app takes the notification down. */
    @SuppressWarnings("unused")
    private void downloadsFinished() {
        // Takes the manager from the application, as the listener holds no activity.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        progress = shadowOf(manager).getNotification(PROGRESS_NOTIFICATION);
    }

    /**
     * Volatile because it is set on the thread NotificationCenter calls the listener on and read
     * by the test's polling loop.
     */
    private volatile boolean endedInError;

    @SuppressWarnings("unused")
    private void downloadsEndedInError() {
        endedInError = true;
    }

    @Test
    public void whenTheVideoAddressCannotBeReachedTheDownloadsEndWithoutTheirNotification() throws Exception {
        String address = System.getProperty(VideoManager.VIDEO_ADDRESS_SETTING);
        int port;
        // Binds a free port and closes it at once, so nothing is likely to be listening there when
        // the app tries to download.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        System.setProperty(VideoManager.VIDEO_ADDRESS_SETTING, "http://127.0.0.1:" + port + "/");
        try {
            NotificationCenter.getDefaultCenter().addListener(this, "downloadsEndedInError", FileDownloader.DOWNLOAD_ENDED_DUE_TO_ERROR);
            SesameChallengeActivity room = ParentTipsJobsTest.launchApp();
            for (int wait = 0; wait < 100 && !endedInError; wait++) {
                AppStart.waitAndIdle(100);
            }
            assertTrue(endedInError);
            // Gives the app another 500 ms after the error event before checking that no progress
            // notification remains.
            AppStart.waitAndIdle(500);
            NotificationManager manager = (NotificationManager) room.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(manager).getNotification(PROGRESS_NOTIFICATION));
        } finally {
            if (address == null) {
                System.clearProperty(VideoManager.VIDEO_ADDRESS_SETTING);
            } else {
                System.setProperty(VideoManager.VIDEO_ADDRESS_SETTING, address);
            }
        }
    }

    @Test
    public void theGameComesBackOnTheNextLaunch() throws Exception {
        SesameChallengeActivity room = ParentTipsJobsTest.launchApp();
        // A custom challenge made from the profile list.
        AppStart.tap(room.findViewById(R.id.editCustomChallengesButton));
        // Robolectric only records the started intent, so the list activity is built from it here;
        // the editor below is built the same way.
        Activity custom = Robolectric.buildActivity(CustomChallengeListActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
        ListView list = (ListView) custom.findViewById(R.id.custom_challenge_list_activity_list);
        // Taps the first child of the list's first row, which must start
        // NewOrEditCustomChallengeActivity for the next line to work.
        AppStart.tap(((ViewGroup) list.getChildAt(0)).getChildAt(0));
        Activity editor = Robolectric.buildActivity(NewOrEditCustomChallengeActivity.class, shadowOf(custom).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.new_or_edit_custom_challenge_nameText)).setText("Coin Hunt");
        AppStart.tap(editor.findViewById(R.id.rightNavButton));
        // Tapping the right navigation button should save and finish the editor.
        assertTrue(editor.isFinishing());

        // A challenge completed in the room.
        PlainGL10 gpu = new PlainGL10();
        ParentTipsJobsTest.chooseProfile(room, gpu);
        Challenge done = ParentTipsJobsTest.completeChallenge(room, gpu, 1);
        String saved = savedGame();
        // Custom challenges come first in the summary; the whole summary is the failure message.
        assertTrue(saved, saved.startsWith("custom Coin Hunt\n"));
        // Cuts out the first profile's line, from "Profile 1: " to just before "\nProfile 2: "; if
        // either is missing, indexOf gives -1 and substring throws.
        String first = saved.substring(saved.indexOf("Profile 1: "), saved.indexOf("\nProfile 2: "));
        // The cut ends before the newline, so matches sees one line. For example, "…, 1 stickers,
        // 3 plays" passes, while "0 plays" or "2 stickers" fails.
        assertTrue(first, first.contains(", completed " + done.name + " in image0.png with ") && first.matches(".*, 1 stickers, [1-9]\\d* plays"));

        // After restart and a fresh launch, an equal summary means every field it records came
        // back.
        restart();
        ParentTipsJobsTest.launchApp();
        assertEquals(saved, savedGame());
    }

    /**
     * What the saved game holds: the custom challenges, and per profile its name, chosen
     * challenges, slate, completions with their pictures and stickers, and voice-over play counts.
     */
    private static String savedGame() {
        Game game = Game.getSharedInstance();
        StringBuilder state = new StringBuilder();
        // Names only, one line per custom challenge, in the order getMyChallenges returns them.
        for (Challenge challenge : game.getMyChallenges()) {
            state.append("custom ").append(challenge.name).append('\n');
        }
        for (Profile profile : game.getAllProfiles()) {
            state.append(profile.name).append(": ").append(profile.getChallenges().size()).append(" challenges, slate");
            for (Object slot : profile.getCurrentChallenges()) {
                // Each slate slot is written as a Completion (" done name") or else cast to
                // Challenge; any other type throws ClassCastException.
                state.append(slot instanceof Completion ? " done " + ((Completion) slot).challenge.name : " " + ((Challenge) slot).name);
            }
            for (Completion completion : profile.getCompletions()) {
                state.append(", completed ").append(completion.challenge.name).append(" in ").append(completion.imagePath)
                        .append(" with ").append(completion.getRewardedSticker().thumbPath);
            }
            int plays = 0;
            // Only these three voice-over clips are summed, so play counts of other clips don't
            // affect the comparison.
            for (String clip : new String[] { "018a", "020b", "063Comb" }) {
                plays += profile.getAudioResourceForIdentifier(clip).playCount;
            }
            // Ends each profile with a newline; the first-profile cut in the save test relies on
            // it.
            state.append(", ").append(profile.stickers.size()).append(" stickers, ").append(plays).append(" plays\n");
        }
        return state.toString();
    }
}
