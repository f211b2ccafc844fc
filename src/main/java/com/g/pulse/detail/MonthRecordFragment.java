package com.g.pulse.detail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.g.pulse.R;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * One month's records, oldest first, one MonthAdapter row each. The "date" extra is the first day
 * of the month in ms (YearRecordFragment).
 */
public class MonthRecordFragment extends FragmentActivity {

	private DatabaseHelper db = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.year_record_fragment);
		db = new DatabaseHelper(this);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getIntent().getLongExtra("date", 0));
		setTitle(new SimpleDateFormat("MMMM yyyy").format(c.getTime()));

		// getRange compares created_at text, both bounds inclusive: first day 00:00:00 to last
		// day 23:59:59.
		String start = DatabaseHelper.getDateTimeString(c.getTimeInMillis());
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.SECOND, -1);
		String end = DatabaseHelper.getDateTimeString(c.getTimeInMillis());

		ArrayList<Record> records = new ArrayList<Record>(db.getRange(start, end));
		// "yyyy-MM-dd HH:mm:ss" text sorts in time order.
		Collections.sort(records, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				return a.CreatedDate.compareTo(b.CreatedDate);
			}
		});

		ArrayList<MonthRecord> items = new ArrayList<MonthRecord>();
		for (Record item : records) {
			// A record with a non-numeric field is left out.
			try {
				MonthRecord mr = new MonthRecord();
				mr.Date = item.CreatedDate.split(" ")[0];
				mr.AllTime = Long.parseLong(item.Total_time);
				mr.AllCal = Integer.parseInt(item.Cal);
				mr.AllDistance = Float.parseFloat(item.TotalDistance);
				mr.Speed = Float.parseFloat(item.MaxSpeed);
				mr.BPM = Integer.parseInt(item.Bpm);
				mr.RPM = Integer.parseInt(item.Rpm);
				mr.BikeType = item.BikeType;
				items.add(mr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ListView list = (ListView) findViewById(R.id.detail_list);
		list.setAdapter(new MonthAdapter(this, items));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}
}
