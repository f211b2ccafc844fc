package com.g.pulse;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric. The built-in shadow keeps its own tab list,
 * which clearAllTabs does not empty, so HomeStartActivity.setTab could never swap the home tab.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** TabSpec's own code too: the built-in shadow keeps the indicator from TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
