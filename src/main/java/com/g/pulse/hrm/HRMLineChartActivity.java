/*
 * Displays one stored record's heart-rate samples as a zoomable line chart, with the peak and the
 * stored average shown beside it. onCreate reads the record id from the "ID" extra and opens a
 * DatabaseHelper. It then swaps in a custom action bar, runs setWidget before setValue, and wires
 * the logout icon. setValue looks the record up through the shared db and id fields, splits its
 * comma-separated readings into chart entries, and fills the two text views. The logout icon opens
 * a popup that can log out, open a web page or end the process.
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
import com.g.pulse.setting.UserSettingINI;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

public class HRMLineChartActivity extends FragmentActivity {

    private LineChart mChart;

    /**
     * -1 means no record was passed; setValue then leaves the chart empty.
     */
    private int mId = -1;
    private DatabaseHelper db = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrmline_chart);

        db = new DatabaseHelper(this);

        // With no extras at all, mId stays -1.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            mId= extras.getInt("ID", -1);

        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setCustomView(R.layout.actionbar_custom1);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("");


        TextView title = (TextView) findViewById(R.id.textViewTit);
        title.setText(R.string.heart_beat_title);

        // setWidget must run first, because setValue fills mChart, which setWidget looks up.
        setWidget();
        setValue();

        ImageView logOut = (ImageView) findViewById(R.id.imageButtonLogout);
        logOut.setOnClickListener(logoutListener);
    }

    /**
     * menu1 logs out, menu2 opens the app's URL in a browser, and any other item ends the process.
     */
    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(HRMLineChartActivity.this, v);
            popupMenu.getMenuInflater().inflate(R.menu.popupmenu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (R.id.menu1 == item.getItemId()) {
                                // While a recording runs, choosing logout does nothing beyond
                                // closing the popup.
                                if(!UserSettingINI.getRecording()){
                                    UserSettingINI.setAlarmSoundEnable(false);

                                    // Clears the Facebook session token and the email-login flag
                                    // before returning to LoginActivity. finish() keeps this
                                    // screen off the back stack.
                                    if (Session.getActiveSession() != null) {
                                        Session.getActiveSession().closeAndClearTokenInformation();
                                    }
                                    Session.setActiveSession(null);
                                    UserSettingINI.setEmailLogin(false);
                                    Intent intent = new Intent(HRMLineChartActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (R.id.menu2 == item.getItemId()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gpulse_url)));
                                startActivity(browserIntent);
                            } else {
                                // Kills the whole process, not just this activity.
                                System.exit(0);
                            }
                            return true;
                        }
                    }
            );
            popupMenu.show();
        }
    };

    private void setWidget(){
        mChart = (LineChart) findViewById(R.id.chart);
        mChart.setDescription("");
        mChart.setHighlightEnabled(true);
        // The marker inflates marker_view to show the highlighted point's value.
        LineChartMarker marker = new LineChartMarker(this, R.layout.marker_view);
        mChart.setMarkerView(marker);
        mChart.setPinchZoom(true);
    }

    private void setValue() {

        // The "0" check matches HRMData.getAllHRM's output for a session with no readings.
        if (mId > -1) {

            int max = 0;

            Record _record = db.getRecord(mId);
            if(!TextUtils.isEmpty(_record.AllBpm)){
                if(!_record.AllBpm.equals("0")){
                    String[] data = _record.AllBpm.split(",");
                    ArrayList<String> x = new ArrayList<>();
                    // X labels are the sample indices as strings, so "0" through "n-1".
                    for (int i = 0; i < data.length; i++) {
                        x.add("" + i);
                    }

                    ArrayList<Entry> y = new ArrayList<>();

                    float val;
                    for (int i = 0; i < data.length; i ++) {
                          // A non-numeric token throws here. The peak is kept as an int, so 97.6
                          // would show as 97.
                          val = Float.valueOf(data[i]);
                          y.add(new Entry(val, i));
                          if(val>max){
                              max = (int)val;
                          }
                    }
                    LineDataSet set = new LineDataSet(y,"心率圖");
                    set.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set.setColor(ColorTemplate.getHoloBlue());
                    set.setCircleColor(Color.WHITE);
                    set.setLineWidth(2f);
                    set.setCircleSize(3f);
                    set.setFillAlpha(65);
                    set.setFillColor(ColorTemplate.getHoloBlue());
                    set.setHighLightColor(Color.rgb(244, 117, 117));
                    set.setDrawCircleHole(false);
                    set.setDrawValues(false);
                    // Circles and per-point values are off, so only the line is drawn.
                    set.setDrawCircles(false);

                    ArrayList<LineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set);

                    LineData lData = new LineData(x, dataSets);
                    mChart.setData(lData);
                    // Skipping 59 labels shows one x label every 60 samples, at indices 0, 60, 120
                    // and so on.
                    mChart.getXAxis().setLabelsToSkip(59);
                    TextView maxText = (TextView) findViewById(R.id.max_bpm);
                    TextView avgText = (TextView) findViewById(R.id.avg_bpm);
                    maxText.setText(String.valueOf(max));
                    // The average shown is the record's stored Bpm text, not one computed from
                    // these samples.
                    avgText.setText(_record.Bpm);
                }
            }
        }
    }
}
