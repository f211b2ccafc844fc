/*
 * Binds a list of MonthRecord values to rows of month_list_item, one row per record. getView reads
 * each record by position and writes its date, duration, calories, speed, BPM, RPM, distance and
 * icon into the row. The static GetWatchTime turns each row's AllTime milliseconds into HH:MM:SS
 * text. Both SimpleDateFormat fields are shared by every getView call on this adapter.
 */
package com.g.pulse.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.g.pulse.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MonthAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater mInflater;

	private ArrayList<MonthRecord> datas;

	private Long MaxTime = 0L;

	private Integer MaxCal = 0;

	/**
	 * Parses the stored date text, so the Date field must match this layout or the English branch
	 * throws ParseException.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Output form for English locales, with the month abbreviated in the default locale.
	 */
	SimpleDateFormat sdf2 = new SimpleDateFormat(
			"MMM dd, yyyy");

	public MonthAdapter(Context _context, ArrayList<MonthRecord> _datas) {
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

		// A new row is inflated on every call, so any recycled convertView is replaced and the
		// holder only groups this row's views locally.
		convertView = mInflater.inflate(R.layout.month_list_item, null);

		viewHolder holder = new viewHolder();

		holder.date = (TextView) convertView.findViewById(R.id.detail_date);

		holder.time = (TextView) convertView.findViewById(R.id.detail_time);

		holder.cal = (TextView) convertView.findViewById(R.id.detail_cal);

		holder.speed = (TextView) convertView.findViewById(R.id.detail_speed);

		holder.bpm = (TextView) convertView.findViewById(R.id.bpm);

		holder.rpm = (TextView) convertView.findViewById(R.id.rpm);

		holder.icon = (ImageView) convertView.findViewById(R.id.detail_icon);

		holder.km = (TextView) convertView.findViewById(R.id.detail_km);

		// Only a language reported as "en" gets the reformatted date; other languages keep the
		// stored order with slashes, so yyyy-MM-dd text shows as yyyy/MM/dd.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("en"))
		{
			try {
				Date tmpDate = sdf.parse(datas.get(position).Date);
				String val = sdf2.format(tmpDate);
				holder.date.setText(val);
			} catch (ParseException e) {
				// On unparseable text the date view keeps whatever the layout gave it.
				e.printStackTrace();
			}
		} else {
			holder.date.setText(datas.get(position).Date.replace('-', '/'));
		}
		
		holder.time.setText(GetWatchTime(datas.get(position).AllTime));

		holder.cal.setText(datas.get(position).AllCal.toString());

		// Formatting NaN with %.1f yields "NaN", which is shown as "0" instead; other values keep
		// one decimal, e.g. 12.34 becomes "12.3".
		String speedString = String.format("%.1f", datas.get(position).Speed);
		holder.speed.setText( (speedString.equals("NaN")) ? "0" : speedString) ;

		holder.bpm.setText(datas.get(position).BPM.toString());

		holder.rpm.setText(datas.get(position).RPM.toString());

		float TotalDistance = datas.get(position).AllDistance;
		
		// Values above 9999999 are reduced by exactly 9999999 before display; smaller values pass
		// unchanged.
		if( TotalDistance > 9999999f )
		{
			TotalDistance = datas.get(position).AllDistance - 9999999f;
		}
		
		// Dividing by 1000 with one decimal turns 2500 into "2.5"; once the text exceeds five
		// characters, as "12345.6" from 12345600 does, it is redone with no decimals as "12346".
		String totalDistanceString = String.format("%.1f", TotalDistance/1000);
		if(totalDistanceString.length() > 5)
		{
			totalDistanceString = String.format("%.0f", TotalDistance/1000);
		}
		holder.km.setText(totalDistanceString);

		// Boolean.parseBoolean is true only for "true" in any letter case, so that value keeps the
		// layout's icon and any other text, or null, switches to the run icon.
		if( !Boolean.parseBoolean(datas.get(position).BikeType) )
		{
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable._5_list_run_icon));
		}

		return convertView;
	}

	private class viewHolder {

		TextView date;

		TextView time;

		TextView cal;

		TextView speed;

		TextView bpm;

		TextView rpm;

		ImageView icon;

		TextView km;
	}

	public void SetMaxTime(Long val) {
		MaxTime = val;
	}

	public void SetMaxCal(Integer cal) {
		MaxCal = cal;
	}

	/**
	 * Seconds come from integer division of the milliseconds and hours from whole seconds over
	 * 3600. Minutes come from the fractional part of the hour count, rounded half up through
	 * BigDecimal, which absorbs float error. E.g. 3725000 ms gives 3725 s, s = 5, mf about 1.03333
	 * and d about 1.99999, which rounds to 2, so "01:02:05". Hours are not capped, so 100 hours or
	 * more prints three digits.
	 */
	public static String GetWatchTime(long _in) {

		Long seconds = _in / 1000;

		int s = seconds.intValue() % 60;

		int mi = (seconds.intValue() - s) / 3600;

		float mf = (seconds.intValue() - s) / 3600f;

		float d = (mf - mi) * 60;

		BigDecimal bd = new BigDecimal(d);

		bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

		int m = bd.intValue();

		int h = (int) (seconds / 3600);

		return String.format("%02d:%02d:%02d", h, m, s);

	}
}
