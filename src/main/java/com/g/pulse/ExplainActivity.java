/*
 * Builds the explanation screen in code rather than from a layout: an intro text, then one row per
 * status icon that pairs the icon with its heart-rate zone label, all inside a scroll view. ICONS
 * and ZONES are parallel arrays read with the same index, so they must keep the same length and
 * order.
 */
package com.g.pulse;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Explains the heart-rate status icon: one row per icon with the share of the maximum heart rate
 * it stands for.
 */
public class ExplainActivity extends Activity {

	/** The icons lowest first, with the limits Utility.getHeartStateBar picks them by. */
	private static final int[] ICONS = { R.drawable.health_under55, R.drawable.health_up55,
			R.drawable.health_under65, R.drawable.health_up65, R.drawable.health_under85,
			R.drawable.health_up85, R.drawable.health_up90 };
	private static final String[] ZONES = { "\u2264 50% MHR", "50 - 54% MHR", "54 - 60% MHR",
			"60 - 64% MHR", "64 - 75% MHR", "75 - 84% MHR", "> 84% MHR" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.heart_beat_title);

		// 16 dp in pixels; at density 2.0 pad is 32 px, so each icon is 96 px tall and rows are 16
		// px apart.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(pad, pad, pad, pad);

		TextView info = new TextView(this);
		info.setText(R.string.explain_info);
		list.addView(info);

		for (int i = 0; i < ICONS.length; i++) {
			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(0, pad / 2, 0, 0);
			ImageView icon = new ImageView(this);
			icon.setAdjustViewBounds(true);
			icon.setImageResource(ICONS[i]);
			// The height is fixed at three pads and the width is wrap_content, so adjustViewBounds
			// lets the width follow the image's aspect ratio.
			row.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					3 * pad));
			TextView zone = new TextView(this);
			zone.setPadding(pad, 0, 0, 0);
			zone.setText(ZONES[i]);
			row.addView(zone);
			list.addView(row);
		}

		// The scroll view lets the rows scroll on short screens.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
