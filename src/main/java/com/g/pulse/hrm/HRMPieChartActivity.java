/*
 * Shows how one stored heart-rate recording splits across four maximum-heart-rate zones as a pie
 * chart, with a popup menu for logging out, opening the website or exiting. onCreate loads the
 * record ID from the intent, sets up the custom action bar, then calls setWidget to configure the
 * chart before setValues fills it. setValues reads the record's comma-separated BPM list and the
 * user's birthday, gets per-zone counts from Utility, and builds aligned label, value and colour
 * lists that skip empty zones. The logout button's listener drives the menu.
 */
package com.g.pulse.hrm;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.Session;
import com.g.pulse.LoginActivity;
import com.g.pulse.R;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.global.Utility;
import com.g.pulse.setting.UserSettingINI;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HRMPieChartActivity extends FragmentActivity
{
    /**
     * Configured in setWidget and filled in setValues, so setWidget must run first.
     */
    private PieChart mChart;
    /**
     * Stays -1 when the intent has no "ID" extra, which makes setValues draw nothing.
     */
    private int mId = -1;
    private DatabaseHelper db = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before any findViewById below, or the lookups return null.
        setContentView(R.layout.activity_hrmpie_chart);

        // Created before setValues, which reads the record through it.
        db = new DatabaseHelper(this);

        Bundle data = getIntent().getExtras();
        if (data != null)
            mId = data.getInt("ID", -1);

        ActionBar actionBar = getActionBar();
        assert actionBar != null;

        actionBar.setCustomView(R.layout.actionbar_custom1);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setTitle("");

        TextView tv = (TextView) findViewById(R.id.textViewTit);
        tv.setText(R.string.heart_beat_title);

        setWidget();
        setValues();

        ImageView logOut = (ImageView) findViewById(R.id.imageButtonLogout);
        logOut.setOnClickListener(logoutListener);
    }

    private void setWidget()
    {
        mChart = (PieChart) findViewById(R.id.pie_chart);
        mChart.setDescription("");
        mChart.setDrawHoleEnabled(false);
        mChart.setUsePercentValues(true);

        mChart.setTouchEnabled(false);
    }

    /**
     * Draws nothing unless a valid ID was passed and the record's AllBpm is neither empty nor "0".
     * The zone list must hold at least four counts, since indexes 0 to 3 are read. For zone counts
     * [0, 30, 50, 20], the labels become MHR65%, MHR75% and >MHR85%, coloured green, yellow and
     * red. Because percent values are on, the slices read 30%, 50% and 20%.
     */
    private void setValues()
    {
        if (mId > -1)
        {
            Record _record = db.getRecord(mId);

            if (!TextUtils.isEmpty(_record.AllBpm) && !_record.AllBpm.equals("0"))
            {
                String[] AllHeart = _record.AllBpm.split(",");
                // The birthday is stored as epoch milliseconds, so it is wrapped in a Date to
                // extract year, month and day; Calendar.MONTH is zero-based.
                Long BirthDayL = UserSettingINI.getBirthDay();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(BirthDayL));

                int age = Utility.getAge(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                List<Integer> heart = Utility.getHeartRateZones(AllHeart, age);

                ArrayList<String> x = new ArrayList<>();

                // Labels, entries and colours each skip zero-count zones in the same order, so the
                // nth label, entry and colour describe the same zone.
                if (heart.get(0) != 0)
                    x.add("<MHR55%");

                if (heart.get(1) != 0)
                    x.add("MHR65%");

                if (heart.get(2) != 0)
                    x.add("MHR75%");

                if (heart.get(3) != 0)
                    x.add(">MHR85%");

                ArrayList<Entry> y = new ArrayList<>();

                // Each entry keeps its zone index i as its x index, even when earlier zones were
                // skipped.
                for (int i = 0; i < 4; i++)
                    if (heart.get(i) != 0)
                        y.add(new Entry(heart.get(i), i));

                PieDataSet dataSet = new PieDataSet(y, "MHR");
                dataSet.setSliceSpace(0f);
                dataSet.setSelectionShift(5f);
                dataSet.setValueTextColor(Color.BLACK);
                dataSet.setValueTextSize(20f);

                ArrayList<Integer> colors = new ArrayList<>();

                if (heart.get(0) != 0)
                    colors.add(Color.BLUE);

                if (heart.get(1) != 0)
                    colors.add(Color.GREEN);

                if (heart.get(2) != 0)
                    colors.add(Color.YELLOW);

                if (heart.get(3) != 0)
                    colors.add(Color.RED);

                dataSet.setColors(colors);

                PieData Pdata = new PieData(x, dataSet);
                Pdata.setValueFormatter(new PercentFormatter());
                Pdata.setValueTextSize(16f);
                Pdata.setValueTextColor(Color.BLACK);

                // Flips the chart's current slice-text setting rather than setting a fixed value.
                mChart.setDrawSliceText(!mChart.isDrawSliceTextEnabled());
                mChart.setData(Pdata);
                mChart.highlightValues(null);

                mChart.getLegend().setTextSize(14f);
                Legend legend = mChart.getLegend();

                // The legend is set to all four zones and colours, so it shows zones that have no
                // slice.
                ArrayList<String> ComputedLabels = new ArrayList<>();
                ComputedLabels.add("<MHR55%");
                ComputedLabels.add("MHR65%");
                ComputedLabels.add("MHR75%");
                ComputedLabels.add(">MHR85%");

                ArrayList<Integer> ComputedColors = new ArrayList<>();
                ComputedColors.add(Color.BLUE);
                ComputedColors.add(Color.GREEN);
                ComputedColors.add(Color.YELLOW);
                ComputedColors.add(Color.RED);

                legend.setCustom(ComputedColors, ComputedLabels);

                // Forces a redraw so the new data and legend appear.
                mChart.invalidate();
            }
        }
    }

    /**
     * menu1 logs out only when no recording is in progress: it disables the alarm sound, closes
     * and clears any Facebook session, clears the email-login flag, and opens LoginActivity before
     * finishing this screen. menu2 opens the website URL from resources in a browser. Any other
     * item ends the whole process through System.exit(0). Returning true marks the click as
     * handled.
     */
    private View.OnClickListener logoutListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            PopupMenu popupMenu = new PopupMenu(HRMPieChartActivity.this, v);
            popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (R.id.menu1 == item.getItemId())
                    {
                        if (!UserSettingINI.getRecording())
                        {
                            UserSettingINI.setAlarmSoundEnable(false);

                            if (Session.getActiveSession() != null)
                                Session.getActiveSession().closeAndClearTokenInformation();

                            Session.setActiveSession(null);
                            UserSettingINI.setEmailLogin(false);

                            Intent intent = new Intent(HRMPieChartActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    else if (R.id.menu2 == item.getItemId())
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gpulse_url)));
                        startActivity(browserIntent);
                    }
                    else
                    {
                        System.exit(0);
                    }

                    return true;
                }
            });
            popupMenu.show();
        }
    };
}
