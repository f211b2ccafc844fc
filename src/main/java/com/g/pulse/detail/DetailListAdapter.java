/*
 * Turns each workout Record into a detail_list_item row showing its date, duration, calories,
 * distance, type icon and goal progress. DetailFragment supplies the list and a Handler, and a tap
 * on a row's calories or image sends message 100 to that Handler when the record's goal exceeds
 * GlobalFunc.GOAL_LIMIT. The fragment also uses the static GetWatchTime for its total time.
 */
package com.g.pulse.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.g.pulse.R;
import com.g.pulse.global.GlobalFunc;
import com.g.pulse.global.Record;
import com.g.pulse.setting.UserSettingINI;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DetailListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<Record> datas = null;
	Integer AllGoalVal = 0;
	private Handler mHandler;
	
	public DetailListAdapter(Context _context, ArrayList<Record> _datas, Handler _Handler) {
		context = _context;
		mInflater = LayoutInflater.from(context);
		datas = _datas;
		// Reads the text after the first ':' of the week-goal setting as an integer; a setting
		// with no ':', or a non-number there, makes the constructor throw.
		AllGoalVal = Integer.parseInt(UserSettingINI.getWeekGoalVal().split(":")[1]);
		
		mHandler = _Handler;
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

	private class viewHolder {
		TextView date;
		TextView time;
		TextView cal;
		TextView km;
		ImageView icon, img1;
		ProgressBar bar;
		Integer pos;
	};
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss");
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View contentView;
		viewHolder holder = null;
		

		contentView = mInflater.inflate(R.layout.detail_list_item, null);
		holder = new viewHolder();
		holder.date = (TextView) contentView.findViewById(R.id.detail_list_date);
		holder.time = (TextView) contentView.findViewById(R.id.detail_list_time);
		holder.cal = (TextView) contentView.findViewById(R.id.detail_list_cal2);
		holder.km = (TextView) contentView.findViewById(R.id.detail_list_km);
		holder.icon = (ImageView) contentView.findViewById(R.id.detail_list_icon);
		holder.bar = (ProgressBar) contentView.findViewById(R.id.progressBar1);
		holder.img1 = (ImageView) contentView.findViewById(R.id.imageViewB);
		holder.pos = position;

		contentView.setTag(holder);
		holder.cal.setTag(holder);
		holder.img1.setTag(holder);
		// 设置值
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
			try {
				Date tmpDate = sdf.parse(datas.get(position).CreatedDate);
				String val = sdf2.format(tmpDate);
				holder.date.setText(val);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			holder.date.setText(datas.get(position).CreatedDate.replace('-', '/'));
		}
		
		 holder.cal.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewHolder rowHolder = (viewHolder) v.getTag();
							// goal must be an integer string; the Handler is told only when goal
							// exceeds GOAL_LIMIT.
							int gVal = Integer.parseInt(datas.get(rowHolder.pos).goal);
							if (gVal > GlobalFunc.GOAL_LIMIT) {
								Message m = new Message();
								m.what = 100;
								mHandler.sendMessage(m);
							}
						}
	 	});
		 
		 holder.img1.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewHolder rowHolder = (viewHolder) v.getTag();
							int gVal = Integer.parseInt(datas.get(rowHolder.pos).goal);
							if (gVal > GlobalFunc.GOAL_LIMIT) {
								Message m = new Message();
								m.what = 100;
								mHandler.sendMessage(m);
							}
						}
	 	});
		 
		holder.time.setText(GetWatchTime(Long.parseLong(datas.get(position).Total_time)));
		
		Integer iCal = Integer.valueOf(datas.get(position).Cal);
		holder.cal.setText(iCal.toString());
		
		// Kept identical to the total-distance formatting in DetailFragment.GetWeeklyRecordsList.
		float TotalDistance = Float.parseFloat(datas.get(position).TotalDistance);
		if (TotalDistance > 9999999)
			TotalDistance -= 9999999;
	    String totalDistanceString = String.format("%.1f", TotalDistance / 1000);
	    if (totalDistanceString.length() > 5) {
	    	totalDistanceString = String.format("%.0f", TotalDistance / 1000);
	    }
	    holder.km.setText(totalDistanceString);
		
		// records that are not bike rides get the run icon
		if (!Boolean.parseBoolean(datas.get(position).BikeType))
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable._5_list_run_icon));
		
		// The bar runs from 0 to GOAL_LIMIT, so larger goal values show as a full bar.
		holder.bar.setMax(GlobalFunc.GOAL_LIMIT);
		int gVal = Integer.parseInt(datas.get(position).goal);
		if (gVal > GlobalFunc.GOAL_LIMIT)
			holder.bar.setProgress(GlobalFunc.GOAL_LIMIT);
		else
			holder.bar.setProgress(Integer.parseInt(datas.get(position).goal));

		return contentView;
	}
	
	/**
	 * Turns milliseconds into "HH:mm:ss". Hours are whole seconds divided by 3600, seconds are the
	 * remainder mod 60, and minutes are the fractional hour times 60, rounded half up. For
	 * 3,725,000 ms: 3725 s gives s = 5, and 3720 / 3600 = 1.0333 hours gives h = 1 and m =
	 * round(0.0333 * 60) = 2, so the result is "01:02:05". Hours can exceed two digits.
	 */
	public static String GetWatchTime(long _in) {
		
		Long seconds = _in / 1000;
		int s = seconds.intValue() % 60;
		int mi = (seconds.intValue() - s) / 3600;
		float mf = (float) (seconds.intValue() - s) / 3600;
		float d = (mf - mi) * 60;
		BigDecimal bd = new BigDecimal(d);
		int m = bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		int h = (int) (seconds / 3600);
		return String.format("%02d:%02d:%02d", h, m, s);
	}
}
