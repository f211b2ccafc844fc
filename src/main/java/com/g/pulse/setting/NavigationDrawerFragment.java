package com.g.pulse.setting;

import android.app.Fragment;

/**
 * Navigation drawer; its host activity implements NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public static interface NavigationDrawerCallbacks {
        /** position is zero-based. */
        void onNavigationDrawerItemSelected(int position);
    }
}
