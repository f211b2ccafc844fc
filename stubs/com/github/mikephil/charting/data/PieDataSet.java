// Stand-in for MPAndroidChart's PieDataSet: the slices' entries and colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Entry> mYVals;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private float mSliceSpace = 0f;
    private float mSelectionShift = 18f;
    private int mValueTextColor = 0xFF000000;
    private float mValueTextSize = 17f;

    public PieDataSet(List<Entry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public List<Integer> getColors() {
        return mColors;
    }

    /**
     * Slice space, selection shift and the set's own value text size and colour are only kept;
     * this stub's PieChart ignores them.
     */
    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }

    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }
}
