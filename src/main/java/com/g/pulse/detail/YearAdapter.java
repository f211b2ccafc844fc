/*
 * Binds YearRecord entries to rows of year_list_item, each with time and calorie progress bars,
 * their text labels and a month icon. The bars are scaled against MaxTime and MaxCal. getView
 * reads these on every call, so callers set them through SetMaxTime and SetMaxCal before rows are
 * drawn. Row position plus one picks the icon, so position 0 gets the first month's icon.
 */
package com.g.pulse.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.g.pulse.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class YearAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater mInflater;

	private ArrayList<YearRecord> datas;

	private Long MaxTime = 0L;

	private Integer MaxCal = 0;

	public YearAdapter(Context _context, ArrayList<YearRecord> _datas) {
		this.context = _context;
		mInflater = LayoutInflater.from(context);
		datas = _datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {

		// Every call inflates a fresh row; the holder is attached with setTag but is not read back
		// in this class.
		convertView = mInflater.inflate(R.layout.year_list_item, null);

		// Any exception inside the block is swallowed, so the row is returned with whatever was
		// bound before the failure.
		try {
			viewHolder holder = new viewHolder();

			holder.time_progress = (ProgressBar) convertView.findViewById(R.id.time_bar);

			holder.cal_progress = (ProgressBar) convertView.findViewById(R.id.cal_bar);

			holder.textViewCal = (TextView) convertView.findViewById(R.id.textViewCal);

			holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);

			holder.icon = (ImageView) convertView.findViewById(R.id.detail_list_icon);

			convertView.setTag(holder);

			YearRecord yr = datas.get(position);

			holder.time_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress));
			// Long values are narrowed with intValue; with MaxTime left at its default of 0, the
			// bar's max is 0.
			holder.time_progress.setMax(MaxTime.intValue());
			holder.time_progress.setProgress(yr.AllTime.intValue());

			holder.cal_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress2));
			holder.cal_progress.setMax(MaxCal);
			holder.cal_progress.setProgress(yr.AllCal.intValue());

			// E.g. AllCal 350 becomes "350 " followed by the cal_l string.
			String CalText = yr.AllCal.toString() + " " + context.getString(R.string.cal_l);
			holder.textViewCal.setText(CalText);

			String TimeText = GetWatchTime(yr.AllTime) + " " + context.getString(R.string.time_l);
			holder.textViewTime.setText(TimeText);

			// GetIcon takes a 1-based month, hence position + 1.
			holder.icon.setImageDrawable(context.getResources().getDrawable(GetIcon(position + 1)));
		} catch (Exception e) {
		}
		
		return convertView;
	}

	private class viewHolder {

		ProgressBar time_progress;

		ProgressBar cal_progress;

		TextView textViewCal;

		TextView textViewTime;

		ImageView icon;

	}

	public void SetMaxTime(Long val) {
		MaxTime = val;
	}

	public void SetMaxCal(Integer cal) {
		MaxCal = cal;
	}

	/**
	 * Maps months 1 to 12 to their icon drawables; any other value, including 0 or 13, falls back
	 * to the first icon.
	 */
	private int GetIcon(int month) {
		int i = R.drawable._5_4_icon_1;
		
		if (month == 1) {
			i = R.drawable._5_4_icon_1;
		} else if (month == 2) {
			i = R.drawable._5_4_icon_2;
		} else if (month == 3) {
			i = R.drawable._5_4_icon_3;
		} else if (month == 4) {
			i = R.drawable._5_4_icon_4;
		} else if (month == 5) {
			i = R.drawable._5_4_icon_5;
		} else if (month == 6) {
			i = R.drawable._5_4_icon_6;
		} else if (month == 7) {
			i = R.drawable._5_4_icon_7;
		} else if (month == 8) {
			i = R.drawable._5_4_icon_8;
		} else if (month == 9) {
			i = R.drawable._5_4_icon_9;
		} else if (month == 10) {
			i = R.drawable._5_4_icon_10;
		} else if (month == 11) {
			i = R.drawable._5_4_icon_11;
		} else if (month == 12) {
			i = R.drawable._5_4_icon_12;
		}

		return i;
	}

	/**
	 * Same conversion as MonthAdapter.GetWatchTime: milliseconds to HH:MM:SS.
	 */
	public static String GetWatchTime(long _in) {

		// Worked example: 5430000 ms gives 5430 s, s = 30, mi = 1, mf = 1.5 and d = 30, so m = 30
		// and h = 1, giving "01:30:30".
		Long seconds = _in / 1000;

		int s = seconds.intValue() % 60;

		int mi = (seconds.intValue() - s) / 3600;

		float mf = (seconds.intValue() - s) / 3600f;

		float d = (mf - mi) * 60;

		BigDecimal bd = new BigDecimal(d);

		// Rounding half up turns float results such as 1.99999 minutes into 2.
		bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

		int m = bd.intValue();

		int h = (int) (seconds / 3600);

		return String.format("%02d:%02d:%02d", h, m, s);
	}
}
