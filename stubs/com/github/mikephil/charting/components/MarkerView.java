// Stand-in for MPAndroidChart's MarkerView: a view from a layout that a chart draws at a chosen
// entry, moved by the subclass's offsets.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called with the chosen entry before the marker is drawn. */
    public abstract void refreshContent(Entry e, int dataSetIndex);

    /** Horizontal offset in px from the entry's point to the marker's left edge. */
    public abstract int getXOffset();

    /** Vertical offset in px from the entry's point to the marker's top edge. */
    public abstract int getYOffset();

    /** Lays the marker out at its own size and draws it at (posx, posy) plus the offsets. */
    public void draw(Canvas canvas, float posx, float posy) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.save();
        canvas.translate(posx + getXOffset(), posy + getYOffset());
        draw(canvas);
        canvas.restore();
    }
}
