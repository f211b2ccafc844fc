/*
 * Drives the records tab of HomeStartActivity and the screens it opens, using records written
 * straight into the app's database under Robolectric. Each test builds its data with add, starts
 * the home activity, switches to tab 1 and idles the main looper so queued work lands before any
 * assertion. next follows each click to the activity it started and builds that activity from the
 * same intent. This lets a chain run from list to map to chart, or from totals to year to month.
 * The fields home and firstBpm are set per test and read by the shared helpers.
 */
package com.g.pulse.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.hrm.HRMLineChartActivity;
import com.g.pulse.hrm.HRMPieChartActivity;
import com.g.pulse.map.DetailMapActivity;
import com.g.pulse.setting.UserSettingINI;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Issue 8: the records tab, a record's map and charts, and the yearly and monthly screens. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Three latitude,longitude pairs in order: tapOpensTheRecordWithItsPath expects the first as
     * the red start marker and camera target, the last as the green end marker, and all three on
     * the polyline.
     */
    private static final String PATH = "25.0,121.5,25.01,121.51,25.02,121.52";
    /**
     * Opened on the Robolectric application, which is the database the activities read in these
     * tests, so rows created here show on screen.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    private HomeStartActivity home;
    /**
     * Per-sample heart rates stored as AllBpm of today's ride; a test may replace it before
     * recordsTab runs, as the birthday case does with a single sample.
     */
    private String firstBpm = "90,110,120,150,160";

    @Before
    public void setUp() throws Exception {
        // Built before each test; the instance is not kept.
        new Phone();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, so posted UI updates and list
        // refreshes have happened before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar daysAgo(int days) {
        // Keeps the current time of day, so daysAgo(0) is now and the records differ only in their
        // date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    private void add(Calendar when, boolean bike, long ms, int cal, int metres, String path, String bpm, String all) {
        Record r = new Record(bike);
        // The creation date is written in the helper's own date-time text format, taken from the
        // calendar's instant.
        r.CreatedDate = DatabaseHelper.getDateTimeString(when.getTimeInMillis());
        // Numbers are kept as strings: 3600000 ms becomes "3600000", which the screens show as
        // 01:00:00.
        r.Total_time = "" + ms;
        r.Cal = "" + cal;
        r.TotalDistance = "" + metres;
        r.PathData = path;
        r.Bpm = bpm;
        r.AllBpm = all;
        // Fixed for every record; tapOpensTheRecordWithItsPath reads them back as 18.5 and 80 on
        // the detail screen.
        r.MaxSpeed = "18.5";
        r.Rpm = "80";
        db.createRecord(r);
    }

    /** A ride today, a run two days ago, a ride thirty days ago; then the records tab. */
    private ListView recordsTab() {
        // Only this ride has a path and per-sample heart rates, so every map and chart test opens
        // row 0.
        add(daysAgo(0), true, 3600000, 300, 12000, PATH, "140", firstBpm);
        add(daysAgo(2), false, 1800000, 150, 5000, "", "0", "0");
        add(daysAgo(30), true, 7200000, 600, 40000, "", "0", "0");
        // setup() runs create, start and resume; idling afterwards lets the records load before
        // the tab switch.
        home = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        idle();
        // Tab 1 is the records tab; its list is looked up only after the switch has been idled.
        home.switchCurrentTab(1);
        idle();
        return (ListView) home.findViewById(R.id.detail_list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Robolectric pops the most recent intent this activity started; the class check fails the
        // test if the click opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new activity is built from that very intent, so extras such as the chosen record
        // reach it as they would in the app.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private DetailMapActivity openFirstRecord() {
        // Row 0 is today's ride, the one holding PATH and the heart-rate samples.
        recordsTab().performItemClick(null, 0, 0);
        return next(home, DetailMapActivity.class);
    }

    private static GoogleMap map(DetailMapActivity m) {
        // Reads the map held by the fragment in the layout's map slot; markers, polylines and the
        // camera are then inspected on that object.
        return ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void recordsTabListsThisWeekAndShowsTotals() {
        ListView list = recordsTab();
        ListAdapter ad = list.getAdapter();
        // Three records exist but only two rows show: the ride from thirty days ago is left out,
        // while the totals below still count it.
        assertEquals(2, ad.getCount());
        View row = ad.getView(0, null, list);
        // 3600000 ms renders as hours:minutes:seconds, and 12000 m as kilometres with one decimal.
        assertEquals("01:00:00", text(row, R.id.detail_list_time));
        assertEquals("300", text(row, R.id.detail_list_cal2));
        assertEquals("12.0", text(row, R.id.detail_list_km));
        assertEquals("00:30:00", text(ad.getView(1, null, list), R.id.detail_list_time));
        // The totals add up every record.
        assertEquals("03:30:00", text(home.getWindow().getDecorView(), R.id.detail_total_time));
        // Calories 300 + 150 + 600 = 1050; distance 12 + 5 + 40 km = 57.0.
        assertEquals("1050", text(home.getWindow().getDecorView(), R.id.detail_total_cal));
        assertEquals("57.0", text(home.getWindow().getDecorView(), R.id.detail_total_km));
    }

    @Test
    public void longPressDeletesAfterYes() {
        ListView list = recordsTab();
        // Row 1 is the run from two days ago; the long press opens a confirm dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // The negative button cancels, so all three records remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, db.getAllRecords().size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button deletes the run; the two rides remain, both stored with BikeType
        // "true".
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Record> left = db.getAllRecords();
        assertEquals(2, left.size());
        assertEquals("true", left.get(0).BikeType);
        assertEquals("true", left.get(1).BikeType);
        // One row is left, because the thirty-day-old ride is still not listed.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapOpensTheRecordWithItsPath() {
        DetailMapActivity m = openFirstRecord();
        assertEquals("01:00:00", text(m.getWindow().getDecorView(), R.id.detail_time));
        assertEquals("12.0", text(m.getWindow().getDecorView(), R.id.detail_km));
        assertEquals("300", text(m.getWindow().getDecorView(), R.id.detail_cal));
        assertEquals("18.5", text(m.getWindow().getDecorView(), R.id.detail_speed));
        assertEquals("140", text(m.getWindow().getDecorView(), R.id.bpm));
        assertEquals("80", text(m.getWindow().getDecorView(), R.id.rpm));
        GoogleMap map = map(m);
        List<MarkerOptions> markers = map.getMarkers();
        // Only two markers are placed, at the path's first and last points, not one per point.
        assertEquals(2, markers.size());
        assertLatLng(25.0, 121.5, markers.get(0).getPosition());
        // Hue red marks the start of the path.
        assertEquals(BitmapDescriptorFactory.HUE_RED, markers.get(0).getIcon().getHue(), 0);
        assertLatLng(25.02, 121.52, markers.get(1).getPosition());
        // Hue green marks the end of the path.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, markers.get(1).getIcon().getHue(), 0);
        assertEquals(1, map.getPolylines().size());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        // The line keeps every point, so the middle pair 25.01,121.51 sits at index 1.
        assertEquals(3, points.size());
        assertLatLng(25.01, 121.51, points.get(1));
        // The camera opens on the start of the path at zoom level 18.
        assertLatLng(25.0, 121.5, map.getCameraTarget());
        assertEquals(18f, map.getCameraZoom(), 0);
    }

    private static void assertLatLng(double lat, double lng, LatLng p) {
        // Doubles parsed from text are compared within 1e-9 rather than exactly.
        assertEquals(lat, p.latitude, 1e-9);
        assertEquals(lng, p.longitude, 1e-9);
    }

    @Test
    public void zoomCentreAndBackActOnTheMap() {
        DetailMapActivity m = openFirstRecord();
        GoogleMap map = map(m);
        m.findViewById(R.id.buttonZoomIn).performClick();
        // Each zoom button moves one level from 18: in gives 19, then two outs give 17.
        assertEquals(19f, map.getCameraZoom(), 0);
        m.findViewById(R.id.buttonZoomOut).performClick();
        m.findViewById(R.id.buttonZoomOut).performClick();
        assertEquals(17f, map.getCameraZoom(), 0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.5);
        here.setLongitude(121.0);
        here.setTime(System.currentTimeMillis());
        // Feeds a GPS fix through the shadowed LocationManager; the idle lets the activity's
        // listener receive it before the centre button is pressed.
        shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        m.findViewById(R.id.buttonCenter).performClick();
        assertLatLng(24.5, 121.0, map.getCameraTarget());
        // Centring moves the camera to the device's fix, not to the path, and sets the zoom back
        // to 18.
        assertEquals(18f, map.getCameraZoom(), 0);
        m.findViewById(R.id.buttonBack).performClick();
        // Back finishes the activity rather than starting another one.
        assertTrue(m.isFinishing());
    }

    @Test
    public void lineChartShowsBpmWithMaxAndAverage() {
        DetailMapActivity m = openFirstRecord();
        m.findViewById(R.id.btn_line_chart).performClick();
        HRMLineChartActivity c = next(m, HRMLineChartActivity.class);
        List<Float> vals = new ArrayList<>();
        // The first data set's Y values are the AllBpm samples in stored order.
        for (Entry e : ((LineChart) c.findViewById(R.id.chart)).getData().getDataSets().get(0).getYVals())
            vals.add(e.getVal());
        assertEquals(Arrays.asList(90f, 110f, 120f, 150f, 160f), vals);
        // The maximum shown is the largest sample.
        assertEquals("160", text(c.getWindow().getDecorView(), R.id.max_bpm));
        // 140 is the record's stored Bpm; the mean of the five samples would be 126, so the screen
        // shows the stored value.
        assertEquals("140", text(c.getWindow().getDecorView(), R.id.avg_bpm));
    }

    /** Labels and counts of the pie chart's slices for the first record. */
    private List<String> pie(int birthYearsAgo, int birthDaysAgo) {
        // The birth date is birthDaysAgo days and then birthYearsAgo years back from now; pie(30,
        // 180) puts the last birthday about half a year ago.
        Calendar born = daysAgo(birthDaysAgo);
        born.add(Calendar.YEAR, -birthYearsAgo);
        // Set before the record is opened, so the chart reads the age as of that moment.
        UserSettingINI.setBirthDay(born.getTimeInMillis());
        DetailMapActivity m = openFirstRecord();
        m.findViewById(R.id.btn_pie_chart).performClick();
        HRMPieChartActivity c = next(m, HRMPieChartActivity.class);
        PieChart chart = (PieChart) c.findViewById(R.id.pie_chart);
        List<String> out = new ArrayList<>();
        List<Entry> y = chart.getData().getDataSet().getYVals();
        for (int i = 0; i < y.size(); i++)
            out.add(chart.getData().getXVals().get(i) + "=" + (int) y.get(i).getVal());
        return out;
    }

    @Test
    public void pieChartShowsZoneShares() {
        // Age 30: maximum 187; 90 is under 55 %, 110 under 65 %, 120 and 150 under 85 %, 160 over.
        assertEquals(Arrays.asList("<MHR55%=1", "MHR65%=1", "MHR75%=2", ">MHR85%=1"), pie(30, 180));
    }

    @Test
    public void pieChartAgeCountsTheBirthdayJustPassed() {
        // Twenty since ten days ago: maximum 194, so 163 is over 85 % (at 19 it would not be).
        firstBpm = "163";
        // One sample gives one slice; zones with no samples do not appear.
        assertEquals(Arrays.asList(">MHR85%=1"), pie(20, 10));
    }

    @Test
    public void yearShowsMonthBarsAndMonthListsItsRecords() {
        // Two records today and one a year ago; only today's pair belongs to the year shown.
        add(daysAgo(0), true, 3600000, 300, 12000, PATH, "140", "0");
        add(daysAgo(0), false, 1800000, 100, 5000, "", "0", "0");
        Calendar lastYear = daysAgo(0);
        lastYear.add(Calendar.YEAR, -1);
        // Same date last year, so it must not be counted in this year's current month.
        add(lastYear, true, 7200000, 600, 40000, "", "0", "0");
        home = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        idle();
        home.switchCurrentTab(1);
        idle();
        // Tapping the total time opens the yearly screen.
        home.findViewById(R.id.detail_total_time).performClick();
        YearRecordFragment y = next(home, YearRecordFragment.class);
        ListView list = (ListView) y.findViewById(R.id.detail_list);
        // One row per month with January at position 0, so the current month sits at
        // Calendar.MONTH.
        assertEquals(12, list.getAdapter().getCount());
        int month = Calendar.getInstance().get(Calendar.MONTH);
        View row = list.getAdapter().getView(month, null, list);
        // 1 h + 30 min = 01:30:00 and 300 + 100 = 400; startsWith leaves any text after the number
        // unchecked.
        assertTrue(text(row, R.id.textViewTime).startsWith("01:30:00"));
        assertTrue(text(row, R.id.textViewCal).startsWith("400"));
        ProgressBar time = (ProgressBar) row.findViewById(R.id.time_bar);
        // The only month with records is the busiest one, so its time bar is full.
        assertEquals(time.getMax(), time.getProgress());
        ProgressBar cal = (ProgressBar) row.findViewById(R.id.cal_bar);
        // The calorie bar's progress is the month's calories, 400.
        assertEquals(400, cal.getProgress());
        // The following month, wrapped from December to January by % 12, has no records and shows
        // zero.
        View other = list.getAdapter().getView((month + 1) % 12, null, list);
        assertEquals(0, ((ProgressBar) other.findViewById(R.id.time_bar)).getProgress());
        assertTrue(text(other, R.id.textViewCal).startsWith("0"));

        // Tapping the current month opens its month screen.
        list.performItemClick(null, month, 0);
        MonthRecordFragment mr = next(y, MonthRecordFragment.class);
        ListView rows = (ListView) mr.findViewById(R.id.detail_list);
        // Both of today's records are listed, the ride first.
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("01:00:00", text(first, R.id.detail_time));
        assertEquals("300", text(first, R.id.detail_cal));
        assertEquals("12.0", text(first, R.id.detail_km));
        assertEquals("00:30:00", text(rows.getAdapter().getView(1, null, rows), R.id.detail_time));
    }

    @Test
    public void yearShowsMonthsOfSixtyHoursAndMore() {
        // 61 hours in milliseconds, 219600000.
        add(daysAgo(0), true, 61 * 3600000L, 300, 12000, PATH, "140", "0");
        home = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        idle();
        home.switchCurrentTab(1);
        idle();
        home.findViewById(R.id.detail_total_time).performClick();
        ListView list = (ListView) next(home, YearRecordFragment.class).findViewById(R.id.detail_list);
        View row = list.getAdapter().getView(Calendar.getInstance().get(Calendar.MONTH), null, list);
        // The hour field does not wrap at 24 or 60: 61 hours show as 61:00:00.
        assertTrue(text(row, R.id.textViewTime).startsWith("61:00:00"));
    }

    /** The album's picture goes to the crop app, which writes no file: the photo stays. */
    @Test
    public void cropWithoutResultLeavesThePhoto() {
        recordsTab();
        // The picture lives in the fragment tagged "Detail"; its drawable is kept so it can be
        // compared by identity at the end.
        ImageView photo = home.getSupportFragmentManager().findFragmentByTag("Detail").getView().findViewById(R.id.imageViewB);
        Drawable before = photo.getDrawable();
        home.getSupportFragmentManager().findFragmentByTag("Detail").onActivityResult(103, Activity.RESULT_OK, null); // made anew
        photo.performClick();
        // Item 1 of the photo dialog takes the album path, which starts a picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(home).getNextStartedActivity();
        // The picker returns a content URI, which the fragment passes on to the crop action.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop returns OK with no data, and no file has been written.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
        // Same instance: the image view was not given a new drawable.
        assertSame(before, photo.getDrawable());
    }
}
