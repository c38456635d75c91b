/*
 * Drives the Profile model and the profile screens, with helpers shared from ProfileJobsTest, to
 * pin the rules the profile jobs rest on: unticking with completed blocks on the slate, the
 * greeting voice-over across saves and restarts, a custom challenge edit keeping each profile's
 * choice, and deleting the row a tick marks after scrolling. Between launches inside one test,
 * restart followed by provideMediaInfo plays a new process, as beginAnew does before each test.
 */
package com.melrelia.model;

import static com.melrelia.screen.profile.ProfileJobsTest.byName;
import static com.melrelia.screen.profile.ProfileJobsTest.click;
import static com.melrelia.screen.profile.ProfileJobsTest.closed;
import static com.melrelia.screen.profile.ProfileJobsTest.create;
import static com.melrelia.screen.profile.ProfileJobsTest.details;
import static com.melrelia.screen.profile.ProfileJobsTest.launch;
import static com.melrelia.screen.profile.ProfileJobsTest.myChallenges;
import static com.melrelia.screen.profile.ProfileJobsTest.opened;
import static com.melrelia.screen.profile.ProfileJobsTest.row;
import static com.melrelia.screen.profile.ProfileJobsTest.settle;
import static com.melrelia.screen.profile.ProfileJobsTest.tap;
import static com.melrelia.screen.profile.ProfileJobsTest.texts;
import static com.melrelia.screen.profile.ProfileJobsTest.tickBox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ListView;

import com.evrator.jcube.NotificationCenter;
import com.evrator.jcube.cGlobal;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.screen.profile.CustomChallengeListActivity;
import com.melrelia.screen.profile.EditCustomChallengeListActivity;
import com.melrelia.screen.profile.NewOrEditCustomChallengeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the profile jobs rest on: the slate, what a save keeps, and custom challenge edits. */
public class ProfileRulesTest extends AppTestCase {

    @After
    public void quit() {
        // Each test ends with the exit notification that AppTestCase.restart also posts, so idle
        // timers a test left running are held before the next test starts.
        NotificationCenter.getDefaultCenter().postNotification("2B_APPLICATION_WILL_EXIT");
    }

    /** Gap A: unticking challenges until one is left, with two completed blocks on the slate. */
    @Test
    public void deselectingKeepsEachCompletedBlockOnceAndNeverFreezes() throws Exception {
        // This test works on the model without launching the activity, so it hands the application
        // context to cGlobal itself first.
        cGlobal.setApplicationContext(RuntimeEnvironment.getApplication());
        Profile[] profiles = Game.getSharedInstance().getAllProfiles();
        // Each row pairs a profile with the two slate positions it completes: profile 0 completes
        // positions 0 and 3, profile 1 positions 2 and 3.
        int[][] completedSlots = { { 0, 3 }, { 2, 3 } };
        for (int k = 0; k < completedSlots.length; k++) {
            final Profile profile = profiles[k];
            // Super challenges are removed first; the loop walks a copy so it never reads the list
            // it removes from.
            for (Challenge c : new ArrayList<Challenge>(profile.getChallenges())) {
                if (c.isSuperChallenge()) {
                    profile.removeChallenge(c);
                }
            }
            profile.resetCurrentChallenges();
            List<Object> slate = profile.getCurrentChallenges();
            // Both completions take their challenges from the slate read before either one
            // completed; the slate is read again after them.
            Completion first = profile.completeChallenge((Challenge) slate.get(completedSlots[k][0]), null, null);
            Completion second = profile.completeChallenge((Challenge) slate.get(completedSlots[k][1]), null, null);
            slate = profile.getCurrentChallenges();
            // Completed slate entries are Completion objects, not Challenges, so this leaves the
            // profile only the challenges still open on the slate; get(0) and get(1) below need at
            // least two of them.
            for (Challenge c : new ArrayList<Challenge>(profile.getChallenges())) {
                if (!slate.contains(c)) {
                    profile.removeChallenge(c);
                }
            }
            final Challenge unticked = profile.getChallenges().get(0);
            Challenge kept = profile.getChallenges().get(1);
            // The toggle runs on a daemon thread so a refresh that never ends cannot hang the
            // test: join waits at most 5 s, and the daemon flag lets the JVM exit past a stuck
            // thread.
            Thread parent = new Thread(() -> profile.toggleChallenge(unticked));
            parent.setDaemon(true);
            parent.start();
            parent.join(5000);
            assertFalse("the refresh never ends", parent.isAlive());

            slate = profile.getCurrentChallenges();
            // Expected after unticking: the two completions once each plus the one challenge still
            // ticked, 3 entries in all.
            assertEquals(3, slate.size());
            assertTrue(slate.contains(first) && slate.contains(second) && slate.contains(kept));
        }
    }

    /**
     * Gaps E and F: the first save is made with the screen off, before any voice-over ran; the next
     * launches still greet, first with the introduction, and after it once, with "welcome back".
     */
    @Test
    public void theGreetingSurvivesSavesAndRestarts() throws Exception {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // The first launch and its save run with the screen reported off, the later ones with it
        // on.
        shadowOf(power).setIsScreenOn(false);
        saveFromDetails(launch());
        shadowOf(power).setIsScreenOn(true);
        restart();
        AppStart.provideMediaInfo();

        saveFromDetails(launch());
        // By the second save "001" has one play in all, and the third launch below must not add
        // another.
        assertEquals(1, Game.getSharedInstance().audioResourceForIdentifier("001").playCount);
        restart();
        AppStart.provideMediaInfo();

        launch();
        // 1.5 s of real time lets the third launch's timers pick and start its greeting before the
        // counts are read.
        AppStart.waitAndIdle(1500);
        Game game = Game.getSharedInstance();
        // "001" stays at one play and none of its alternates play; exactly one of "002", "002Alt"
        // and "003" plays instead.
        assertEquals(1, game.audioResourceForIdentifier("001").playCount);
        assertEquals(0, game.audioResourceForIdentifier("001Alt1").playCount + game.audioResourceForIdentifier("001Alt2").playCount
                + game.audioResourceForIdentifier("001Alt3").playCount);
        assertEquals(1, game.audioResourceForIdentifier("002").playCount + game.audioResourceForIdentifier("002Alt").playCount
                + game.audioResourceForIdentifier("003").playCount);
    }

    /** Gap I: a profile that unticked a custom challenge keeps it unticked when it is edited. */
    @Test
    public void editingACustomChallengeKeepsEachProfilesChoice() {
        CustomChallengeListActivity list = myChallenges(launch());
        create(list, "Tidy up", false);
        Profile[] profiles = Game.getSharedInstance().getAllProfiles();
        Challenge tidy = Game.getSharedInstance().getMyChallenges()[0];
        // Profile 0 unticks the new custom challenge while profile 1 keeps it, so the edit below
        // must leave both choices as they are.
        profiles[0].toggleChallenge(tidy);

        click(list.getListView(), R.id.cellTitleTextView, "Tidy up");
        NewOrEditCustomChallengeActivity editor = opened(list, NewOrEditCustomChallengeActivity.class);
        ((EditText) editor.findViewById(R.id.new_or_edit_custom_challenge_nameText)).setText("Tidy the room");
        tap(editor.findViewById(R.id.rightNavButton));
        closed(editor, list);
        // The edit renames the same Challenge object the profiles hold, so the two checks below
        // read each profile's list against that object.
        assertEquals("Tidy the room", tidy.name);
        assertFalse(profiles[0].getChallenges().contains(tidy));
        assertTrue(profiles[1].getChallenges().contains(tidy));
    }

    /** Gap K: after scrolling, a tick marks the challenge its row shows, and that one is deleted. */
    @Test
    public void aTickAfterScrollingDeletesTheChallengeItsRowShows() {
        SesameChallengeActivity home = launch();
        // Nine custom challenges are made straight in the model, enough rows that scrolling brings
        // unseen ones into view.
        for (int i = 1; i <= 9; i++) {
            Challenge c = new Challenge();
            c.name = "Task " + i;
            c.isCustomChallenge = true;
            c.categoryName = "My Challenges";
            c.uniquelyIdentify();
        }
        CustomChallengeListActivity list = myChallenges(home);
        tap(list.findViewById(R.id.rightNavButton));
        EditCustomChallengeListActivity edit = opened(list, EditCustomChallengeListActivity.class);
        ListView rows = (ListView) edit.findViewById(R.id.edit_custom_challenge_list_activity_list);
        List<String> first = texts(rows, R.id.edit_custom_challenge_cell_text);
        // Five scrolls of 200 pixels, each settled, move the list until its last shown row was not
        // among the first ones, which is checked below.
        for (int i = 0; i < 5; i++) {
            rows.scrollListBy(200);
            settle();
        }
        List<String> shown = texts(rows, R.id.edit_custom_challenge_cell_text);
        String last = shown.get(shown.size() - 1);
        Challenge shownLast = byName(last);
        assertFalse(first.contains(last));
        // The tick box is found in the row that shows the name now, so a tick tied to the row's
        // earlier position would mark another challenge.
        tap(tickBox(row(rows, R.id.edit_custom_challenge_cell_text, last)));
        tap(edit.findViewById(R.id.rightNavButton));
        closed(edit, list);
        // Nine minus the deleted one leaves eight, and the deleted one must be the challenge the
        // row showed.
        assertEquals(8, Game.getSharedInstance().getMyChallenges().length);
        assertTrue(shownLast.deleted);
    }

    private static void saveFromDetails(SesameChallengeActivity home) {
        // 1.5 s of real time lets the launch's greeting start before the details screen's right
        // nav button saves.
        AppStart.waitAndIdle(1500);
        tap(details(home).findViewById(R.id.rightNavButton));
    }
}
