/*
 * Tests the weekly reminder posted by NickyService. Each test seeds the app database with records
 * dated a given number of days back, each carrying a goal count, then starts the service through
 * Robolectric, advances the main looper's virtual clock and reads what the shadow
 * NotificationManager has posted. NickyService.States is static and outlives a single test, so it
 * is cleared before each one.
 */
package com.g.pulse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.g.pulse.alarm.BLEProximityBridge;
import com.g.pulse.alarm.BLEProximityService;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.global.GlobalFunc;
import com.g.pulse.global.Record;
import com.g.pulse.setting.UserSettingINI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Issue 12: the weekly reminder of NickyService. */
@RunWith(RobolectricTestRunner.class)
public class NickyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void reset() {
        NickyService.States.clear();
    }

    /** A saved ride with its goal count, daysAgo days ago at noon. */
    private void record(int daysAgo, int goal) {
        // Moving back by whole days and then setting only the hour keeps the record inside the
        // chosen calendar day; the minutes and seconds stay those of the current time, so daysAgo
        // 7 gives the same weekday last week at 12:mm:ss.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 12);
        Record r = new Record(true);
        // This is the same date and time pattern that the other tests' records use.
        r.CreatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
        r.goal = String.valueOf(goal);
        // Each record opens and closes its own helper, so no database connection is left open
        // between calls.
        DatabaseHelper db = new DatabaseHelper(app);
        db.createRecord(r);
        db.close();
    }

    /** Starts the service and lets its check run, then lets minutes pass. */
    private List<Notification> run(int minutes) {
        // Arguments are start flags 0 and start id 1.
        Robolectric.buildService(NickyService.class).create().startCommand(0, 1);
        // The extra second lets the first check run; run(0) advances the clock 1 s and run(6)
        // advances it 361 s, running every task that falls due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1 + minutes * 60));
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void shortWeekPostsReminderOnce() {
        // Each record keeps the week's running total: 3000, then 4000 of the limit.
        record(7, 3000);
        record(7, 4000);
        record(0, 6000); // this week's ride does not count for last week
        List<Notification> n = run(0);
        // Only the two records from seven days ago count, and their total falls short of the
        // limit, so exactly one notification carries goal_m as its text.
        assertEquals(1, n.size());
        assertEquals(app.getString(R.string.goal_m), n.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the notification is cancelled, eleven more virtual minutes must pass with nothing
        // reposted, showing that the reminder is posted only once.
        nm.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void reachedGoalPostsNothing() {
        // The running total reaches GOAL_LIMIT, so even after six minutes nothing is posted.
        record(7, GlobalFunc.GOAL_LIMIT - 400);
        record(7, GlobalFunc.GOAL_LIMIT);
        assertEquals(0, run(6).size());
    }

    @Test
    public void reminderStaysWhileKeyRingCheckRunsWithSoundOff() throws Exception {
        Phone phone = new Phone();
        // Storing a paired key-ring address before the connection is answered again makes the
        // proximity service run its checks.
        DevInfoStore.setAlarmMAC(app, "00:11:22:AA:BB:CC");
        // The application's start bind, answered again now that a key-ring is paired.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(app, BLEProximityService.class), phone.service(BLEProximityService.class).onBind(null));
        record(7, 1000);
        try {
            assertEquals(1, run(0).size());
            // Real sleep, because the virtual clock does not drive that service's checks.
            Thread.sleep(2500); // the key-ring service checks its flags each second, in real time
            // A notification with id 201 must still be present after those checks have run.
            assertNotNull(shadowOf(nm).getNotification(201));
        } finally {
            // Done in finally, so the next test does not start with the key-ring connection still
            // open.
            BLEProximityBridge.Disconnect();
        }
    }

    @Test
    public void stoppedServiceChecksNoMore() {
        record(7, 1000);
        // Destroyed immediately after its start, the service must post nothing across six minutes,
        // despite a short week.
        Robolectric.buildService(NickyService.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void setupWeekPostsNothing() {
        Calendar c = Calendar.getInstance();
        // The value is written as year:week for the current week, which makes this week the setup
        // week; no reminder follows.
        UserSettingINI.setFirstStartupYearWeek(c.get(Calendar.YEAR) + ":" + c.get(Calendar.WEEK_OF_YEAR));
        assertEquals(0, run(6).size());
    }
}
