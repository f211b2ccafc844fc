/*
 * Drives the splash and home activities under Robolectric, idling the main looper after each click
 * so posted work finishes before any assertion. The home tests build a Phone before the activity
 * and call its deliverStarts after setup. They then read the screen through bar(), a one-line
 * summary of the current tab tag, the visible option icons and the title text. Settings are set
 * and read back through UserSettingINI, and records through DatabaseHelper. The static record
 * states of both fragments are reset before each test so no state carries over.
 */
package com.g.pulse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.g.pulse.bike.BikeFragment;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.hrm.RunningFragment;
import com.g.pulse.setting.FirstSettingActivity;
import com.g.pulse.setting.UserSettingINI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** Issue 12: the splash, the home screen's tabs, icons and top menu, and the weekly goal at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeStartActivity home;

    @Before
    public void reset() {
        // Static fields outlive a single test in the same JVM, so both are set back to 0 here.
        RunningFragment.RecordState = 0;
        BikeFragment.RecordState = 0;
    }

    private static void idle() {
        // Runs every task due on the main looper without advancing its clock; delayed work needs
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<HomeStartActivity> open() throws Exception {
        Phone phone = new Phone();
        // setup() takes the activity through create, start, resume and visible before the test
        // touches it.
        ActivityController<HomeStartActivity> c = Robolectric.buildActivity(HomeStartActivity.class).setup();
        home = c.get();
        phone.deliverStarts();
        idle();
        return c;
    }

    private void click(int id) {
        click(home.findViewById(id));
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /** The tag of the home tab's page, then the option icons shown (B, R, S, A, D), then the title. */
    private String bar() {
        // For example, "BikeFragment B " means the current tab tag is BikeFragment, only optionB
        // is visible and the title is empty.
        StringBuilder s = new StringBuilder(((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag()).append(' ');
        View[] icons = {home.optionB, home.optionR, home.optionS, home.optionA, home.optionD};
        for (int i = 0; i < icons.length; i++)
            if (icons[i].getVisibility() == View.VISIBLE)
                s.append("BRSAD".charAt(i));
        return s.append(' ').append(((TextView) home.findViewById(R.id.textViewTit)).getText()).toString();
    }

    private void tab(int i) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(i).performClick();
        idle();
    }

    /** Polls the splash (its own timer thread) until it starts the next screen; at most maxMs. */
    private Intent splash(long maxMs, boolean touch) throws Exception {
        return splash(Robolectric.buildActivity(LogoActivity.class).setup().get(), maxMs, touch);
    }

    private Intent splash(Activity logo, long maxMs, boolean touch) throws Exception {
        if (touch)
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Uses wall-clock time because the splash timer runs on its own thread; idling every 20 ms
        // lets whatever it posts to the main thread run.
        for (long end = System.currentTimeMillis() + maxMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            Intent next = shadowOf(logo).getNextStartedActivity();
            if (next != null) {
                // A splash that starts the next screen must also finish itself.
                assertTrue(logo.isFinishing());
                return next;
            }
        }
        return null;
    }

    @Test
    public void splashOpensSetupOnFirstRunAfterThreeSeconds() throws Exception {
        long t0 = System.currentTimeMillis();
        Intent next = splash(8000, false);
        assertEquals(FirstSettingActivity.class.getName(), next.getComponent().getClassName());
        // Without a touch, at least 3000 ms pass before the splash moves on.
        assertTrue(System.currentTimeMillis() - t0 >= 3000);
    }

    @Test
    public void splashOpensHomeAtTouchAfterSetup() throws Exception {
        UserSettingINI.setFirstStartup(false);
        long t0 = System.currentTimeMillis();
        Intent next = splash(3000, true);
        assertEquals(HomeStartActivity.class.getName(), next.getComponent().getClassName());
        // After setup is done, a touch leaves before the 3000 ms have passed.
        assertTrue(System.currentTimeMillis() - t0 < 3000);
    }

    @Test
    public void splashLeftAndReturnedToStillLeavesAtTouch() throws Exception {
        ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
        // Going to the background and back must not stop a touch from working; this is still a
        // first run, so the setup screen follows.
        c.pause().stop().start().resume();
        assertEquals(FirstSettingActivity.class.getName(), splash(c.get(), 3000, true).getComponent().getClassName());
    }

    @Test
    public void splashLeftByBackOpensNothing() throws Exception {
        ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class).setup();
        // Once the splash is destroyed, a touch within 500 ms starts nothing.
        c.pause().stop().destroy();
        assertNull(splash(c.get(), 500, true));
    }

    @Test
    public void homeStartsServicesAndShowsFourTabs() throws Exception {
        new Phone();
        home = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        Set<String> started = new HashSet<>();
        // Drains every started service; getShortClassName gives names relative to the app package,
        // hence the leading dots.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            started.add(i.getComponent().getShortClassName());
        assertTrue(started.containsAll(java.util.Arrays.asList(".hrm.HRMService", ".bike.BikeService", ".GPSService", ".NickyService")));
        idle();
        assertEquals(4, ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        // On the home tab only optionS shows and the title is empty; the Setting tab shows optionD
        // and the setup title.
        assertEquals("HomeStart S ", bar());
        tab(1);
        assertEquals("Detail  " + home.getString(R.string.record1), bar());
        tab(2);
        assertEquals("Alarm  ", bar());
        tab(3);
        assertEquals("Setting D " + home.getString(R.string.setup1), bar());
        tab(0);
        assertEquals("HomeStart S ", bar());
    }

    @Test
    public void optionIconsSwitchHomeTab() throws Exception {
        open();
        click(home.optionS);
        assertEquals("BikeFragment B ", bar());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("BikeFragment").isVisible());
        click(home.optionB);
        assertEquals("RunningFragment R ", bar());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("RunningFragment").isVisible());
        click(home.optionR);
        assertEquals("BikeFragment B ", bar());
    }

    @Test
    public void switchRefusedWhileRecordingOrLocked() throws Exception {
        open();
        click(home.optionS);
        // Play starts a recording, so optionB leaves the bike page in place; after pause the
        // switch is still refused.
        click(R.id.biking_play);
        click(home.optionB);
        assertEquals("BikeFragment B ", bar());
        click(R.id.imageViewPause);
        click(home.optionB);
        assertEquals("BikeFragment B ", bar());
        click(R.id.biking_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the screen locks after 5 s
        // After play and 6 s of looper time, RecordState is 3; in this state the switch is refused
        // and the top-menu button opens no popup.
        assertEquals(3, BikeFragment.RecordState);
        click(home.optionB);
        assertEquals("BikeFragment B ", bar());
        click(R.id.imageButtonLogout);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void clearIconAsksThenDeletesAllRecords() throws Exception {
        // Two records are stored before home opens; the negative button keeps both and the
        // positive one deletes them all.
        DatabaseHelper db = new DatabaseHelper(app);
        db.createRecord(new Record(true));
        db.createRecord(new Record(false));
        open();
        tab(3);
        click(home.optionD);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.is_clear_data), shadowOf(d).getMessage().toString());
        click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, db.getAllRecords().size());
        click(home.optionD);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, db.getAllRecords().size());
    }

    /** Opens the top menu and picks the item. */
    private void menu(int item) {
        click(R.id.imageButtonLogout);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item instead of clicking a view.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        idle();
    }

    @Test
    public void menuWebSiteOpensBrowser() throws Exception {
        open();
        menu(R.id.menu2);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(home.getString(R.string.gpulse_url)), i.getData());
    }

    @Test
    public void menuLogOutOpensLoginButNotWhileRecording() throws Exception {
        open();
        UserSettingINI.setEmailLogin(true);
        // While recording, log-out starts nothing and home stays open; once recording is cleared
        // it opens login, finishes home and clears the email-login flag.
        UserSettingINI.setRecording(true);
        menu(R.id.menu1);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        UserSettingINI.setRecording(false);
        menu(R.id.menu1);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(UserSettingINI.getEmailLogin());
    }

    @Test
    public void newWeekRestartsGoalCount() throws Exception {
        int w = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // The stored value is "week:count"; with the current week it is kept as it is when home
        // opens.
        UserSettingINI.setWeekGoalVal(w + ":3");
        UserSettingINI.setReachGoal(true);
        ActivityController<HomeStartActivity> c = open();
        assertEquals(w + ":3", UserSettingINI.getWeekGoalVal());
        assertTrue(UserSettingINI.getReachGoal());
        // w % 52 + 1 always gives a different week: 10 becomes 11 and 52 becomes 1. The restart in
        // onStart then resets to "w:0" and clears the reach flag.
        UserSettingINI.setWeekGoalVal(w % 52 + 1 + ":3");
        c.stop().start();
        assertEquals(w + ":0", UserSettingINI.getWeekGoalVal());
        assertFalse(UserSettingINI.getReachGoal());
    }
}
