// Stand-in for android-spinnerwheel's AbstractWheel: a wheel picker built on Android's NumberPicker,
// showing the texts of its adapter.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

public class AbstractWheel extends FrameLayout {

    private final NumberPicker mPicker;
    private AbstractWheelTextAdapter mAdapter;
    private int mVisibleItems = 3;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPicker = new NumberPicker(context);
        mPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mPicker.setWrapSelectorWheel(false);
        addView(mPicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** NumberPicker always shows three rows; the count is only kept. */
    public void setVisibleItems(int count) {
        mVisibleItems = count;
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        String[] texts = new String[adapter.getItemsCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(adapter.getItemText(i));
        }
        mPicker.setDisplayedValues(null);
        mPicker.setMinValue(0);
        mPicker.setMaxValue(texts.length - 1);
        mPicker.setDisplayedValues(texts);
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mPicker.getValue();
    }

    /**
     * Here NumberPicker clamps an index outside the items to the range, unlike
     * android-spinnerwheel, which ignores such an index when the wheel is not cyclic.
     */
    public void setCurrentItem(int index) {
        mPicker.setValue(index);
    }

    public void setCyclic(boolean isCyclic) {
        mPicker.setWrapSelectorWheel(isCyclic);
    }
}
