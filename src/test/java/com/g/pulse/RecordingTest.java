/*
 * Drives HomeStartActivity's tab fragments through clicks, simulated GPS fixes and the main
 * looper's virtual clock, then checks the timers, distance and speed on screen, the lock bar, the
 * stop dialog, and the records saved through DatabaseHelper. Each test starts from reset static
 * record states, a Phone whose service binders are in place, and a freshly set-up home activity
 * whose startService intents have been delivered. The helpers chain into the usual order: play,
 * then pauseAndStop, then save. save polls with real sleeps because the record is written on
 * another thread. Each call to fix moves 0.001 degree further north, so successive fixes lie about
 * 111 m apart.
 */
package com.g.pulse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.g.pulse.bike.BikeFragment;
import com.g.pulse.bike.BikeService;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.GlobalFunc;
import com.g.pulse.global.Record;
import com.g.pulse.hrm.HRMService;
import com.g.pulse.hrm.RunningFragment;
import com.g.pulse.setting.UserSettingINI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Issue 6: recording a ride or a run from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The Phone keeps the service instances so tests can feed HRMService directly.
     */
    private Phone phone;
    /**
     * The controller is kept so that tests can drive home through pause, stop and destroy.
     */
    private ActivityController<HomeStartActivity> ac;
    private HomeStartActivity a;
    /**
     * Counts the fixes sent so far; fix number n has latitude 25.00n, for example 25.001 first and
     * then 25.002.
     */
    private int step = 0;

    @Before
    public void setUp() throws Exception {
        // Both record states are static, so a ride left recording by an earlier test would
        // otherwise carry over into this one.
        BikeFragment.RecordState = 0;
        RunningFragment.RecordState = 0;
        phone = new Phone();
        ac = Robolectric.buildActivity(HomeStartActivity.class).setup();
        a = ac.get();
        phone.deliverStarts();
        idle(0);
    }

    private static void idle(long ms) {
        // idleFor moves the virtual clock forward and runs each task that falls due; with 0 ms it
        // runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(View v) {
        v.performClick();
        idle(0);
    }

    private View view(int id) {
        // Ids are looked up only within the fragment currently in realtabcontent, so the same id
        // on another screen is never found.
        return home().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Fragment home() {
        return a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private boolean shown(String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that exists but is hidden counts as not shown.
        return f != null && f.isVisible();
    }

    /** A GPS fix 111 m north of the last one, moving at 10 m/s, then a second passes. */
    private void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // 0.001 degree of latitude is about 111 m, and a speed of 10 m/s is 36 km/h, which the
        // tests assert.
        l.setLatitude((25000 + ++step) / 1000.0);
        l.setLongitude(121.5);
        l.setSpeed(10f);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Each fix is followed by one second on the virtual clock, so six fixes span about 6000 ms
        // of ride time.
        idle(1000);
    }

    /** Opens the bike screen, or the running screen after it, and presses play. */
    private void play(boolean run) {
        click(a.optionS);
        if (run)
            click(a.optionB);
        // play(true) clicks optionS and then optionB before pressing the run screen's play button.
        click(view(run ? R.id.running_play : R.id.biking_play));
    }

    private AlertDialog pauseAndStop(boolean run) {
        click(view(R.id.imageViewPause));
        click(view(run ? R.id.running_stop : R.id.biking_stop));
        // The result is null when stop shows no dialog, which happens while a ride is still
        // playing.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Saves from the stop dialog and waits (bounded) for the saving thread to come back. */
    private void save(AlertDialog d) throws Exception {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives up after 250 rounds of 20 ms, that is 5 s of real time, and then leaves the
        // assertions to fail.
        for (int i = 0; i < 250 && !saved(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // The final short sleep and idle let tasks posted just after the detail screen or the
        // activity start run before the assertions.
        Thread.sleep(50);
        idle(0);
    }

    private boolean saved() {
        // A save ends either on the Detail fragment or with an activity start such as
        // GoalActivity; peek leaves that start in place for the test to take.
        return shown("Detail") || shadowOf(a).peekNextStartedActivity() != null;
    }

    private static List<Record> records() {
        // Tests read get(0) as the first save and get(1) as the second.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllRecords();
    }

    @Test
    public void startAndRunIconsOpenTheScreens() {
        click(a.optionS);
        assertTrue(shown("BikeFragment"));
        click(a.optionB);
        assertTrue(shown("RunningFragment"));
        // From the running screen, optionR shows the bike screen again.
        click(a.optionR);
        assertTrue(shown("BikeFragment"));
        // While a ride is recording the run icon is refused.
        click(view(R.id.biking_play));
        click(a.optionB);
        assertTrue(shown("BikeFragment"));
    }

    @Test
    public void playStartsTheTimer() {
        play(false);
        assertEquals("00:00:00", text(R.id.biking_timer));
        idle(3000);
        // Three virtual seconds show as 00:00:03, with no real waiting.
        assertEquals("00:00:03", text(R.id.biking_timer));
    }

    @Test
    public void fixesGrowDistanceAndSpeed() {
        play(false);
        for (int i = 0; i < 4; i++)
            fix();
        // Four fixes leave three gaps of about 111 m, or 0.33 km, which is shown as 0.3; at 10 m/s
        // the speed shows as 36.0.
        assertEquals("0.3", text(R.id.biking_km));
        assertEquals("36.0", text(R.id.biking_speed_per_hour));
    }

    @Test
    public void controlsLockAfterFiveSecondsAndSlideUnlocks() {
        play(false);
        // At 4.9 s the controls are still shown; 200 ms later, after the five-second mark, the
        // lock bar has replaced stop and pause.
        idle(4900);
        assertEquals(View.VISIBLE, view(R.id.biking_stop).getVisibility());
        idle(200);
        SlideToUnlock bar = (SlideToUnlock) view(R.id.slidetounlock);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, view(R.id.biking_stop).getVisibility());
        assertEquals(View.GONE, view(R.id.imageViewPause).getVisibility());
        float w = bar.getWidth(), y = bar.getHeight() / 2f;
        // A zero width would mean the bar had no layout, and the swipe below would cover no
        // distance.
        assertTrue(w > 0);
        long t = SystemClock.uptimeMillis();
        // A drag at mid-height from x=1 to the full width, completed within 60 ms, must unlock and
        // bring back stop and pause.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w, y, 0));
        idle(0);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.biking_stop).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageViewPause).getVisibility());
    }

    @Test
    public void stopAsksToSaveOnlyAfterPause() {
        play(false);
        click(view(R.id.biking_stop));
        // Stop while playing shows no dialog; the save question comes only after pause.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog d = pauseAndStop(false);
        assertTrue(d.isShowing());
        assertNotNull(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void saveWritesTheRecordAndShowsRecords() throws Exception {
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // Stores this week's goal value as week:40; the saved record's goal is then expected to
        // read "40".
        UserSettingINI.setWeekGoalVal(week + ":40");
        play(false);
        for (int i = 0; i < 6; i++)
            fix();
        save(pauseAndStop(false));
        assertTrue(shown("Detail"));
        List<Record> r = records();
        assertEquals(1, r.size());
        Record rec = r.get(0);
        assertEquals("true", rec.BikeType);
        // Six fixes give about 6000 ms (±100) and five gaps of about 111 m, so 555 m (±10);
        // PathData holds six latitude,longitude pairs, which is 12 fields.
        assertEquals(6000, Long.parseLong(rec.Total_time), 100);
        assertEquals(555f, Float.parseFloat(rec.TotalDistance), 10f);
        assertEquals("1", rec.Cal);
        assertEquals("40", rec.goal);
        assertEquals(12, rec.PathData.split(",").length);
        assertTrue(rec.PathData.startsWith("25.001,121.5,25.002,121.5"));
    }

    @Test
    public void discardReturnsToTheStartPage() {
        play(false);
        fix();
        // The negative button discards the ride: the start page and its start icon come back, and
        // nothing is stored.
        pauseAndStop(false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(shown("HomeStart"));
        assertEquals(View.VISIBLE, a.optionS.getVisibility());
        assertTrue(records().isEmpty());
    }

    @Test
    public void nextRunStartsWithAnEmptyPath() throws Exception {
        play(true);
        fix();
        fix();
        save(pauseAndStop(true));
        // After a save, tab 0 is the way back to the screen; the third fix lies at latitude 25.003
        // because step keeps counting.
        a.switchCurrentTab(0);
        idle(0);
        click(view(R.id.running_play));
        fix();
        save(pauseAndStop(true));
        List<Record> r = records();
        assertEquals(2, r.size());
        assertEquals("false", r.get(1).BikeType);
        // The second run's path holds only its own fix, so none of the first run's points carry
        // over.
        assertEquals("25.001,121.5,25.002,121.5", r.get(0).PathData);
        assertEquals("25.003,121.5", r.get(1).PathData);
    }

    /** A fix, then time for the running screen's thread, which samples the latest fix each second. */
    private void sampledFix() throws InterruptedException {
        fix();
        // The running screen samples on its own thread in real time, so a real 1.5 s sleep is
        // needed before the virtual second lets its posts run.
        Thread.sleep(1500);
        idle(1000);
    }

    @Test
    public void runningDistanceCountsOnlyWhilePlaying() throws Exception {
        click(a.optionS);
        click(a.optionB);
        sampledFix();
        sampledFix(); // 111 m before play
        assertEquals("0.0", text(R.id.running_km));
        click(view(R.id.running_play));
        sampledFix();
        sampledFix(); // 222 m while playing
        // Fixes sent before play leave the distance at 0.0; only the ones after play add to it,
        // and the paused fix adds nothing.
        assertEquals("0.2", text(R.id.running_km));
        click(view(R.id.imageViewPause));
        sampledFix(); // 111 m while paused
        assertEquals("0.2", text(R.id.running_km));
        save(pauseAndStop(true));
        // The saved distance must count only the 222 m covered while playing (±5 m).
        assertEquals(222f, Float.parseFloat(records().get(0).TotalDistance), 5f);
    }

    @Test
    public void goalReachedOpensGoalActivityOnce() throws Exception {
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // Presetting one below GOAL_LIMIT for this week makes this ride reach the goal, so
        // GoalActivity is started instead of Detail being shown.
        UserSettingINI.setWeekGoalVal(week + ":" + (GlobalFunc.GOAL_LIMIT - 1));
        play(false);
        // A heart rate value is fed straight into the running HRMService, bypassing any sensor.
        phone.service(HRMService.class).onHRValueReceived(150);
        fix();
        save(pauseAndStop(false));
        Intent goal = shadowOf(a).getNextStartedActivity();
        assertEquals(GoalActivity.class.getName(), goal.getComponent().getClassName());
        assertFalse(shown("Detail"));

        // Its button returns RESULT_OK, and the ride screen then shows the records.
        Activity g = Robolectric.buildActivity(GoalActivity.class, goal).setup().get();
        // Takes the second child of the content view's root layout as the button; this depends on
        // GoalActivity's layout order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        // Delivers RESULT_OK back to home as though GoalActivity had returned; only then does
        // Detail appear.
        shadowOf(a).receiveResult(goal, Activity.RESULT_OK, null);
        idle(0);
        assertTrue(shown("Detail"));

        // A later save in the same week does not open it again.
        a.switchCurrentTab(0);
        idle(0);
        click(view(R.id.biking_play));
        phone.service(HRMService.class).onHRValueReceived(150);
        fix();
        save(pauseAndStop(false));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shown("Detail"));
        // Java evaluates left to right, so GOAL_LIMIT + 1 is added before the empty string makes
        // the sum text; a limit of 100 would give "101".
        assertEquals(GlobalFunc.GOAL_LIMIT + 1 + "", records().get(1).goal);
    }

    /** With none of their services running, the binders stay null; rides and runs still record and save. */
    @Test
    public void rideAndRunWithoutServicesRecordAndSave() throws Exception {
        // Each bindService for these three services then fails, so their binders are never set.
        for (Class<?> c : new Class<?>[] {BikeService.class, HRMService.class, GPSService.class})
            shadowOf(a.getApplication()).declareComponentUnbindable(new ComponentName(a, c));
        play(false);
        idle(2000);
        assertEquals("00:00:02", text(R.id.biking_timer));
        save(pauseAndStop(false));
        a.switchCurrentTab(0);
        idle(0);
        click(a.optionB);
        click(view(R.id.running_play));
        idle(3000);
        assertEquals("00:00:03", text(R.id.running_timer));
        save(pauseAndStop(true));
        List<Record> r = records();
        assertEquals(2, r.size());
        assertEquals(2000, Long.parseLong(r.get(0).Total_time), 100);
        assertEquals(3000, Long.parseLong(r.get(1).Total_time), 100);
        // Driving home to destroy also runs the teardown paths while the binders are null.
        ac.pause().stop().destroy();
    }

    /** The ride screen's speed refresh runs only while it has a view; the run screen's GPS thread ends with it. */
    @Test
    public void screensEndTheirLoops() throws Exception {
        click(a.optionS);
        // Reads the private handler; a pending message with what 1 means the next speed refresh is
        // queued.
        Handler km = ReflectionHelpers.getField(home(), "mKmHandler");
        assertTrue(km.hasMessages(1));
        click(a.optionB);
        // Once the bike screen's view is gone, no refresh is queued; it is queued again when the
        // screen returns.
        assertFalse(km.hasMessages(1));
        // The running screen's sampling thread is read here, before leaving, while that fragment
        // is still current.
        Thread sampler = ReflectionHelpers.getField(home(), "t1");
        click(a.optionR);
        assertTrue(km.hasMessages(1));
        ac.pause().stop().destroy();
        // Waits up to 3 s of real time; the thread must have ended once the activity is destroyed.
        sampler.join(3000);
        assertFalse(sampler.isAlive());
    }
}
