// Stand-in for android-spinnerwheel's ArrayWheelAdapter: wheel items from an array.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // A CharSequence item comes back as a plain String here, losing any spans, where the
        // library returns the item itself.
        return (index >= 0 && index < items.length) ? String.valueOf(items[index]) : null;
    }
}
