/*
 * Runs a background check every five minutes that posts a reminder notification when last week's
 * saved goal total stayed below GlobalFunc.GOAL_LIMIT. onStartCommand opens a fresh DatabaseHelper
 * and schedules showTime after one second; showTime reposts itself on the same handler until
 * onDestroy removes it and closes the database. The static States list flags, per week number,
 * whether that week's reminder was already posted. The check is skipped during the week stored as
 * the first-startup week.
 */
package com.g.pulse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.GlobalFunc;
import com.g.pulse.global.Record;
import com.g.pulse.setting.UserSettingINI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NickyService extends Service {

    /**
     * Flags indexed by week number, 1 marking a week already reminded; each start command appends
     * 60 zeros, while the code only reads and writes indices 0 to 59.
     */
    static ArrayList<Integer> States = new ArrayList<Integer>(100);

    static Integer hasNotify[] = {
            -1, 0
    };

    static Integer LastWeekNum = 0;

    private Handler handler = new Handler();

    private DatabaseHelper db = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (db != null) {
            db.close();
        }

        db = new DatabaseHelper(this);

        handler.postDelayed(showTime, 1000);

        Calendar calendar = Calendar.getInstance();
        Integer _w = calendar.get(Calendar.WEEK_OF_YEAR);
        // Stores the previous week number in slot 0, e.g. week 20 gives 19.
        hasNotify[0] = _w - 1;

        for (int i = 0; i < 60; ++i) {
            NickyService.States.add(0);
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    private Runnable showTime = new Runnable() {
        @Override
        public void run() {
            // 檢查目標

            Calendar calendar = Calendar.getInstance();
            Integer _w = calendar.get(Calendar.WEEK_OF_YEAR);
            Integer _y = calendar.get(Calendar.YEAR);
            // The stored value is year and week joined by a colon; data[0] and data[1] are
            // compared with the current year and week as decimal strings.
            String[] data = UserSettingINI.getFirstStartupYearWeek().split(":");

            if (_y.toString().equals(data[0]) && _w.toString().equals(data[1])) {

                handler.postDelayed(this, 5 * 60 * 1000); // 300000
                return;
            }

            // ---------------------------------------------------------

            Integer _LastW = 1;

            // Previous week number; week 1 maps to 52, and e.g. week 10 gives 9.
            if (calendar.get(Calendar.WEEK_OF_YEAR) == 1) {
                _LastW = 52;
            } else {
                _LastW = calendar.get(Calendar.WEEK_OF_YEAR) - 1;
            }

            db.getRecordCount();

            ArrayList<Record> recordsList = GetWeeklyRecordsList();

            int lastallgoalval = 0;
            for (Record item : recordsList) {
                // Each goal is the week's running total at that save, a decimal integer string, so
                // the largest is the week's total.
                lastallgoalval = Math.max(lastallgoalval, Integer.parseInt(item.goal));
            }

            // Posts only when last week's total fell short of the limit and that week is not yet
            // flagged; flagging it and clearing all other weeks means the reminder can repeat only
            // after the previous week changes.
            if ((GlobalFunc.GOAL_LIMIT > lastallgoalval) && (NickyService.States.get(_LastW) == 0)) {

                NickyService.States.set(_LastW, 1);

                for (int i = 0; i < 60; ++i) {
                    if (_LastW != i) {
                        NickyService.States.set(i, 0);
                    }
                }

                createNotification();
            }

            handler.postDelayed(this, 5 * 60 * 1000); // 300000
        }
    };

    @Override
    public void onDestroy() {

        handler.removeCallbacks(showTime);
        db.close(); // release the memory
        db = null;

        super.onDestroy();
    }

    /**
     * Uses the fixed ID 201, so a newer reminder replaces one still shown.
     */
    private void createNotification() {

        // 取得系統的通知服務
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 設定按下通知後的行為
        Notification notification = new Notification.Builder(this).setAutoCancel(true) // 點擊通知之後是否會自動取消
                .setContentTitle("GPULSE") // 通知標題
                .setContentText(getString(R.string.goal_m)) // 通知內容
                .setSmallIcon(R.drawable.app) // 小圖示
                .build(); // 建立 Notification 物件

        // 顯示通知
        nm.notify(201, notification);

    }

    /**
     * Returns the records created in the previous Monday-to-Sunday week by parsing each
     * CreatedDate as yyyy-MM-dd HH:mm:ss; records that fail to parse are logged and skipped.
     */
    public ArrayList<Record> GetWeeklyRecordsList() {

        ArrayList<Record> _ret = new ArrayList<Record>();

        ArrayList<Record> _lists = new ArrayList<Record>(db.getAllRecords());

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        int shift;

        // Calendar counts Sunday as 1 and Monday as 2, so shift reaches this week's Monday: on
        // Wednesday (4) it is -2, on Sunday -6.
        if (day == Calendar.SUNDAY) {
            shift = -6;
        } else {
            shift = -(day - 2);
        }

        Date nowDate = calendar.getTime();

        Date startDate = new Date();
        startDate.setYear(nowDate.getYear());
        startDate.setMonth(nowDate.getMonth());
        // Seven more days back gives last week's Monday; an out-of-range day such as -3 rolls into
        // the previous month through Date's normalization.
        startDate.setDate(nowDate.getDate() + shift - 7);
        startDate.setHours(0);
        startDate.setMinutes(0);
        startDate.setSeconds(0);

        if (day == Calendar.SUNDAY) {
            shift = 0;
        } else {
            // Shift to this week's Sunday: on Wednesday 8 - 4 = 4, and minus 7 gives last Sunday,
            // ending at 23:59:59.
            shift = 8 - day;
        }

        Date endDate = new Date();
        endDate.setYear(nowDate.getYear());
        endDate.setMonth(nowDate.getMonth());
        endDate.setDate(nowDate.getDate() + shift - 7);
        endDate.setHours(23);
        endDate.setMinutes(59);
        endDate.setSeconds(59);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");

        for (Record item : _lists) {
            Date tmpDate;
            try {
                tmpDate = sdf.parse(item.CreatedDate);

                // Both comparisons are strict, so a record stamped exactly at a boundary is left
                // out.
                if (tmpDate.after(startDate) && tmpDate.before(endDate)) {
                    _ret.add(item);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return _ret;

    }
}
