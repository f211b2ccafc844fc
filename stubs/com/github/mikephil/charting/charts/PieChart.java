// Stand-in for MPAndroidChart's PieChart: draws a slice per entry by its share, in the data set's
// colours, with the values written on the slices and the legend below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;

import java.util.List;

public class PieChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private final float mDensity;
    private PieData mData;
    private String mDescription = "";
    private boolean mDrawHole = true;
    private boolean mUsePercentValues = false;
    private boolean mTouchEnabled = true;
    private boolean mDrawSliceText = true;
    private Entry[] mHighlighted;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /**
     * Only stored: this stub handles no touches, while the library's chart rotates and highlights
     * slices when touched.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    public boolean isDrawSliceTextEnabled() {
        return mDrawSliceText;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public PieData getData() {
        return mData;
    }

    /** Keeps the highlighted entries (none when null); the stand-in draws no highlight. */
    public void highlightValues(Entry[] highs) {
        mHighlighted = highs;
    }

    public Legend getLegend() {
        return mLegend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, where the library writes its no-data text.
        if (mData == null)
            return;
        PieDataSet set = mData.getDataSet();
        float total = 0;
        for (Entry e : set.getYVals())
            total += e.getVal();
        float textSize = mLegend.getTextSize() * mDensity;
        // Only labels set through Legend.setCustom are drawn here; the library builds its legend
        // from the data set when none are set.
        List<String> labels = mLegend.getLabels();
        float legendH = labels.size() * textSize * 1.5f;
        float r = Math.min(getWidth(), getHeight() - legendH) / 2f - 8 * mDensity;
        float cx = getWidth() / 2f, cy = r + 8 * mDensity;
        if (total <= 0 || r <= 0)
            return;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        PercentFormatter formatter = mData.getValueFormatter();
        float angle = 270f;
        for (int i = 0; i < set.getYVals().size(); i++) {
            float val = set.getYVals().get(i).getVal(), sweep = val / total * 360f;
            mPaint.setColor(set.getColors().isEmpty() ? Color.GRAY : set.getColors().get(i % set.getColors().size()));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            double mid = Math.toRadians(angle + sweep / 2);
            float tx = cx + (float) Math.cos(mid) * r * 0.65f, ty = cy + (float) Math.sin(mid) * r * 0.65f;
            float shown = mUsePercentValues ? val / total * 100f : val;
            mPaint.setColor(mData.getValueTextColor());
            mPaint.setTextSize(mData.getValueTextSize() * mDensity);
            canvas.drawText(formatter != null ? formatter.getFormattedValue(shown) : String.valueOf(shown), tx, ty, mPaint);
            if (mDrawSliceText && i < mData.getXVals().size())
                canvas.drawText(mData.getXVals().get(i), tx, ty + mPaint.getTextSize(), mPaint);
            angle += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, r / 2, mPaint);
        }
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            float y = getHeight() - legendH + i * textSize * 1.5f;
            mPaint.setColor(i < mLegend.getColors().size() ? mLegend.getColors().get(i) : Color.GRAY);
            canvas.drawRect(8 * mDensity, y, 8 * mDensity + textSize, y + textSize, mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText(labels.get(i), 16 * mDensity + textSize, y + textSize * 0.9f, mPaint);
        }
        // The description goes at the top left here; the library draws it at the bottom right.
        if (mDescription != null && !mDescription.isEmpty())
            canvas.drawText(mDescription, 8 * mDensity, 8 * mDensity + textSize, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }
}
