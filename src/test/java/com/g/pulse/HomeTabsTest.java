package com.g.pulse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.g.pulse.bike.BikeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    @Test
    public void startIconOpensBike() throws Exception {
        Phone phone = new Phone();
        HomeStartActivity a = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        phone.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.imageViewS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("BikeFragment");
        assertNotNull(f);
        assertTrue(f.isVisible());
        a.switchCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("Detail").isVisible());
    }
}
