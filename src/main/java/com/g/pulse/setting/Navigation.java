package com.g.pulse.setting;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Base activity of the setup wizard. Its subclass places a PlaceholderFragment in R.id.container
 * when a drawer item is selected.
 */
public class Navigation extends Activity {

    /**
     * An empty page that carries the selected section number (1-based).
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
