// Stand-in for MPAndroidChart's XAxis: how many labels are skipped between two drawn ones.
package com.github.mikephil.charting.components;

public class XAxis {

    private int mLabelsToSkip = 0;

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = Math.max(0, count);
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }
}
