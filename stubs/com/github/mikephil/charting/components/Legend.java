// Stand-in for MPAndroidChart's Legend: custom colours with their labels and the text size (dp).
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend {

    private float mTextSize = 10f;
    private List<Integer> mColors = new ArrayList<>();
    private List<String> mLabels = new ArrayList<>();

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setCustom(List<Integer> colors, List<String> labels) {
        mColors = colors;
        mLabels = labels;
    }

    public List<Integer> getColors() {
        return mColors;
    }

    public List<String> getLabels() {
        return mLabels;
    }
}
