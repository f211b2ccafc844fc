/*
 * Inflates every layout resource in R.layout, found by reflection over its public int fields,
 * inside a support FragmentActivity, and fails with the layout's field name as the message when an
 * inflation returns null.
 */
package com.g.pulse;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Every layout, custom views and the map fragment included, inflates in an activity's theme. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        for (Field layout : R.layout.class.getFields()) {
            // The throwaway FrameLayout parent lets the root's layout params resolve, while
            // attachToRoot false returns the inflated view itself rather than the parent.
            assertNotNull(layout.getName(), LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), false));
        }
    }
}
