package com.melrelia.screen.parenttips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrator.jcube.cColor;
import com.evrator.jcube.cGlobal;
import com.melrelia.AppStart;
import com.melrelia.AppTestCase;
import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.ParentTip;
import com.melrelia.scene.ChallengeScene;
import com.melrelia.scene.WorldScene;
import com.melrelia.screen.SesameChallengeActivity;
import com.melrelia.screen.profile.ProfileDetailsActivity;
import com.melrelia.screen.profile.ProfileJobsTest;
import com.melrelia.utility.ImagePickerActivity;
import com.melrelia.utility.NotificationAlarmReceiver;
import com.melrelia.utility.SesameGalleryActivity;
import com.melrelia.utility.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.PlainGL10;

/** Parent tips (J10-J13): the tips list from the room's menu, a tip's page, notifications on/off, the tip notification. */
public class ParentTipsJobsTest extends AppTestCase {

    private static final String CURRENT = "## Tips for Current Challenges";
    private static final String ALL = "## Tips for All Challenges";
    private static final List<String> GENERIC = List.of("Talk About Money Every Day", "Practise Waiting", "Let Your Child Choose");

    @Test
    public void theRoomMenuOpensTheTipsListWhoseRowsOpenATipsPage() throws Exception {
        SesameChallengeActivity room = enterChallengeRoom(new PlainGL10());
        ParentTipsListViewActivity tips = openTips(room);
        ListView list = tips.getListView();
        assertEquals("Parent Tips", text(tips, R.id.navBarTitleTextView));
        assertEquals("Disable notifications", text(tips, R.id.parent_tips_header_notificationsButton));

        // The tips of the four blocks on the mat, then every other tip: the challenges' with their pictures, the generic ones.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            String row = describe(list.getAdapter().getView(i, null, list));
            if (row != null) {
                rows.add(row);
            }
        }
        List<String> current = new ArrayList<>();
        for (int cube = 1; cube <= 4; cube++) {
            current.add(((Challenge) scene(room).challengeForCubeIndex(cube)).parentTipTitle + " +picture");
        }
        assertEquals(16, rows.size());
        assertEquals(CURRENT, rows.get(0));
        assertEquals(current, rows.subList(1, 5));
        assertEquals(ALL, rows.get(5));
        for (String row : rows.subList(6, 13)) {
            assertTrue(row, row.endsWith(" +picture") && !current.contains(row));
        }
        assertEquals(GENERIC, rows.subList(13, 16));

        // The intro video button and a tip's row.
        AppStart.tap(tips.findViewById(R.id.parent_tips_header_videoButton));
        Intent video = shadowOf(tips).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("android.resource://com.melrelia/raw/intro_video", video.getStringExtra("video_path"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        Activity page = Robolectric.buildActivity(ParentTipViewActivity.class, shadowOf(tips).getNextStartedActivity()).setup().get();
        Challenge first = (Challenge) scene(room).challengeForCubeIndex(1);
        assertEquals(first.parentTipTitle, text(page, R.id.navBarTitleTextView));
        assertEquals(first.parentTip, text(page, R.id.parent_tip_view_activity_text));

        // Scrolled down through the other tips to the end, the generic tips show no picture in recycled rows (gap L).
        for (int step = 0; step < 40 && list.getLastVisiblePosition() < list.getCount() - 1; step++) {
            list.scrollListBy(100);
            AppStart.idle();
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(describe(list.getChildAt(i)));
        }
        assertEquals(GENERIC, shown.subList(shown.size() - 4, shown.size() - 1));
    }

    @Test
    public void withNotificationsOffCompletingAChallengeSchedulesNoTip() throws Exception {
        PlainGL10 gpu = new PlainGL10();
        SesameChallengeActivity room = enterChallengeRoom(gpu);
        ParentTipsListViewActivity tips = openTips(room);
        View toggle = tips.findViewById(R.id.parent_tips_header_notificationsButton);
        AppStart.tap(toggle);
        assertEquals("Enable notifications", ((TextView) toggle).getText().toString());
        assertEquals(false, room.getSharedPreferences("com.melrelia", 0).getBoolean("2B_SHOULD_SEND_NOTIFICATIONS_KEY", true));
        tips.onBackPressed();

        completeChallenge(room, gpu, 1);
        assertEquals(0, alarms().getScheduledAlarms().size());
        AppStart.tap(toggle);
        assertEquals("Disable notifications", ((TextView) toggle).getText().toString());
    }

    @Test
    public void completingAChallengeSendsItsTipLaterWhoseNotificationOpensTheTip() throws Exception {
        PlainGL10 gpu = new PlainGL10();
        SesameChallengeActivity room = enterChallengeRoom(gpu);
        Challenge done = completeChallenge(room, gpu, 1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(System.currentTimeMillis() + 30 * 60 * 1000, alarm.triggerAtTime, 60 * 1000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(done.parentTipTitle, broadcast.getStringExtra("tipTitle"));

        // Only one tip a day: the next completion schedules nothing more.
        awaitMenu(room, gpu);
        completeChallenge(room, gpu, 2);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Half an hour later the app's process is gone; the alarm starts it again for the receiver (gap B).
        restart();
        Field context = cGlobal.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        deliver(shadowOf(alarm.operation).getSavedIntent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1001);
        assertEquals(done.parentTipTitle, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(done.parentTip, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);

        // The notification is tapped once that process has ended too.
        restart();
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ParentTipViewActivity.class, open).setup().get();
        assertEquals(done.parentTipTitle, text(page, R.id.navBarTitleTextView));
        assertEquals(done.parentTip, text(page, R.id.parent_tip_view_activity_text));
    }

    @Test
    public void afterTheGameIsReloadedEachTipsRowStillOpensItsOwnTip() throws Exception {
        // Saved once by a rename; a tip opened from the room; then back home, a profile's details
        // left by Back, which reloads the save.
        PlainGL10 gpu = new PlainGL10();
        SesameChallengeActivity room = ProfileJobsTest.launch();
        ProfileDetailsActivity details = ProfileJobsTest.details(room);
        ProfileJobsTest.nameField(details).setText("Mia");
        AppStart.tap(details.findViewById(R.id.rightNavButton));
        ProfileJobsTest.comeBack();
        chooseProfile(room, gpu);
        openTipsPages(openTips(room), 2);
        ProfileJobsTest.comeBack();
        AppStart.tap(room.findViewById(R.id.challengeMenuButton));
        AppStart.tap(room.findViewById(R.id.challengeHomeButton));
        playFramesUntil(room, gpu, R.id.editProfileButton);
        ProfileJobsTest.back(ProfileJobsTest.details(room));
        ProfileJobsTest.comeBack();
        chooseProfile(room, gpu);
        assertEquals(14, openTipsPages(openTips(room), Integer.MAX_VALUE));
    }

    // ---- helpers, shared    // ---- helpers, shared with the other jobs' tests ----

    /** The start, with the intro video of a first launch taken off. */
    public static SesameChallengeActivity launchApp() throws Exception {
        SesameChallengeActivity room = AppStart.launch().get();
        shadowOf(room).getNextStartedActivity();
        return room;
    }

    /** Chooses the centred profile by an item click on the profile Gallery and plays the 4 s camera flight into its room. */
    public static void chooseProfile(SesameChallengeActivity room, PlainGL10 gpu) {
        Gallery profiles = (Gallery) room.findViewById(R.id.galleryView);
        profiles.performItemClick(profiles.getSelectedView(), profiles.getSelectedItemPosition(), 0);
        playFramesUntil(room, gpu, R.id.challengeMenuButton);
    }

    /** Plays frames (a camera flight, an animation) until the view with the id is on screen, for at most 15 s. */
    public static void playFramesUntil(SesameChallengeActivity room, PlainGL10 gpu, int id) {
        for (int wait = 0; wait < 30 && (room.findViewById(id) == null || !room.findViewById(id).isShown()); wait++) {
            AppStart.playFrames(world(room), gpu, 500);
        }
    }

    private static SesameChallengeActivity enterChallengeRoom(PlainGL10 gpu) throws Exception {
        SesameChallengeActivity room = launchApp();
        chooseProfile(room, gpu);
        return room;
    }

    /** Taps the block at the cube index through GL picking and takes it to a completion with a picture of the Sesame gallery. */
    public static Challenge completeChallenge(SesameChallengeActivity room, PlainGL10 gpu, int cube) {
        Challenge challenge = (Challenge) scene(room).challengeForCubeIndex(cube);
        cColor colour = scene(room).cubeForCubeIndex(cube).getPickingColor();
        gpu.pixel[0] = (byte) colour.r;
        gpu.pixel[1] = (byte) colour.g;
        gpu.pixel[2] = (byte) colour.b;
        AppStart.tap(world(room));
        playFramesUntil(room, gpu, R.id.challengeAcceptAcceptButton);
        ViewGroup cards = (ViewGroup) room.findViewById(R.id.challengeModalContainerLayout);
        AppStart.tap(cards.getChildAt(0).findViewById(R.id.challengeAcceptAcceptButton));
        AppStart.waitAndIdle(1600);
        AppStart.tap(cards.getChildAt(1).findViewById(R.id.challengeAcceptCompleteButton));
        AppStart.tap(room.findViewById(R.id.pictureButton));
        Intent picker = shadowOf(room).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ImagePickerActivity.RESULT_CODE, ImagePickerActivity.CHOOSE_SESAME_GALLERY));
        Intent gallery = shadowOf(room).getNextStartedActivity();
        assertEquals(SesameGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(room).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra(SesameGalleryActivity.CHOSEN_RESOURCE_KEY, R.drawable.sesame_gallery_01));
        return challenge;
    }

    /** Plays frames while the completed block returns to the mat and explodes into its picture, until the menu is back. */
    private static void awaitMenu(SesameChallengeActivity room, PlainGL10 gpu) {
        for (int wait = 0; wait < 10 && !room.findViewById(R.id.challengeMenuButton).isEnabled(); wait++) {
            AppStart.playFrames(world(room), gpu, 1000);
        }
    }

    /**
     * The platform's part when an alarm goes off: its broadcast goes to the receiver the manifest
     * names (Robolectric registers no receivers from a binary manifest, so this is done by hand).
     */
    private static void deliver(Intent broadcast) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance()).onReceive(app, broadcast);
        AppStart.idle();
    }

    private static ParentTipsListViewActivity openTips(SesameChallengeActivity room) {
        AppStart.tap(room.findViewById(R.id.challengeMenuButton));
        AppStart.tap(room.findViewById(R.id.challengeTipButton));
        Intent intent = shadowOf(room).getNextStartedActivity();
        return Robolectric.buildActivity(ParentTipsListViewActivity.class, intent).setup().get();
    }

    /** Taps the tip rows up to the position, each opening its page, which must show the row's tip; gives the number opened. */
    private static int openTipsPages(ParentTipsListViewActivity tips, int last) {
        ListView list = tips.getListView();
        int opened = 0;
        for (int i = 0; i < list.getCount() && i <= last; i++) {
            if (list.getAdapter().getItem(i) instanceof ParentTip) {
                list.performItemClick(null, i, i);
                Activity page = Robolectric.buildActivity(ParentTipViewActivity.class, shadowOf(tips).getNextStartedActivity()).setup().get();
                assertEquals(((ParentTip) list.getAdapter().getItem(i)).title, text(page, R.id.navBarTitleTextView));
                opened++;
            }
        }
        return opened;
    }

    public static WorldScene world(SesameChallengeActivity room) {
        return (WorldScene) room.findViewById(R.id.world);
    }

    private static ChallengeScene scene(SesameChallengeActivity room) {
        return world(room).room.challenge;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A row as the user reads it: a section title as "## title", a tip by its title with "+picture" where it shows one. */
    private static String describe(View row) {
        TextView title = (TextView) row.findViewById(R.id.cellTitleTextView);
        if (title != null) {
            return title.getText() + (((ImageView) row.findViewById(R.id.cellImageView)).getDrawable() != null ? " +picture" : "");
        }
        return row instanceof TextView ? "## " + ((TextView) row).getText() : null;
    }
}
