// Stand-in for MPAndroidChart's LineChart: draws each data set as a line scaled to the view, and
// on touch shows the marker at the nearest entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis mXAxis = new XAxis();
    private final float mDensity;
    private LineData mData;
    /**
     * The description starts empty in this stub, so nothing is drawn until one is set;
     * MPAndroidChart starts with the text "Description" shown.
     */
    private String mDescription = "";
    private boolean mHighlightEnabled = true;
    private boolean mPinchZoom = false;
    private MarkerView mMarkerView;
    private Entry mHighlighted;
    private float mMinY, mMaxY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * mDensity);
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public void setPinchZoom(boolean enabled) {
        // The flag is only stored and never read, so this chart does not zoom; MPAndroidChart
        // scales on a pinch when it is on.
        mPinchZoom = enabled;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlighted = null;
        mMinY = Float.MAX_VALUE;
        mMaxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                mMinY = Math.min(mMinY, e.getVal());
                mMaxY = Math.max(mMaxY, e.getVal());
            }
        }
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** The entry whose marker is shown, or null. */
    public Entry getHighlighted() {
        return mHighlighted;
    }

    private float pad() {
        return 16 * mDensity;
    }

    private float xPx(int xIndex) {
        int last = Math.max(1, mData.getXVals().size() - 1);
        return pad() + xIndex * (getWidth() - 2 * pad()) / last;
    }

    private float yPx(float val) {
        float range = (mMaxY > mMinY) ? mMaxY - mMinY : 1f;
        float bottom = getHeight() - 2 * pad();
        return bottom - (val - mMinY) * (bottom - pad()) / range;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this stub draws nothing, where MPAndroidChart draws a no-data message.
        if (mData == null || mMaxY < mMinY)
            return;
        mPaint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            for (Entry e : set.getYVals()) {
                if (path.isEmpty())
                    path.moveTo(xPx(e.getXIndex()), yPx(e.getVal()));
                else
                    path.lineTo(xPx(e.getXIndex()), yPx(e.getVal()));
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        for (int i = 0; i < mData.getXVals().size(); i += mXAxis.getLabelsToSkip() + 1)
            canvas.drawText(mData.getXVals().get(i), xPx(i), getHeight() - pad(), mPaint);
        if (mDescription != null && !mDescription.isEmpty())
            canvas.drawText(mDescription, pad(), pad(), mPaint);
        if (mHighlighted != null) {
            float x = xPx(mHighlighted.getXIndex()), y = yPx(mHighlighted.getVal());
            mPaint.setColor(mData.getDataSets().get(0).getHighLightColor());
            canvas.drawLine(x, pad(), x, getHeight() - 2 * pad(), mPaint);
            if (mMarkerView != null)
                mMarkerView.draw(canvas, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighlightEnabled)
            return super.onTouchEvent(event);
        Entry nearest = null;
        int nearestSet = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            for (Entry e : mData.getDataSets().get(i).getYVals()) {
                float d = (float) Math.hypot(xPx(e.getXIndex()) - event.getX(), yPx(e.getVal()) - event.getY());
                if (d < best) {
                    best = d;
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        mHighlighted = nearest;
        if (nearest != null && mMarkerView != null)
            mMarkerView.refreshContent(nearest, nearestSet);
        invalidate();
        return true;
    }
}
