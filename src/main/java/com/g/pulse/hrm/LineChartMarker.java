/*
 * Chart marker that writes the touched entry's value, as an int, into the layout's tvContent view,
 * and offsets itself so it sits centred above the point.
 */
package com.g.pulse.hrm;

import android.content.Context;
import android.widget.TextView;

import com.g.pulse.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

/**
 * Marker of the heart-rate line chart: shows the bpm of the touched point, centred above it.
 */
public class LineChartMarker extends MarkerView {

    private TextView tvContent;

    public LineChartMarker(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, int dataSetIndex) {
        // The cast truncates, so 72.9 shows as 72.
        tvContent.setText(String.valueOf((int) e.getVal()));
    }

    @Override
    public int getXOffset() {
        // The negative offsets move the marker left by half its width and up by its full height.
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset() {
        return -getHeight();
    }
}
