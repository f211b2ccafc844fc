/*
 * Shows the current year's time and calorie totals per month in a list, with a popup menu on the
 * action bar's logout image. GetYearlyRecordsList seeds twelve YearRecord entries starting with
 * January. It then adds each database record created inside this year to the entry for its month.
 * setList finds the largest time and calorie totals and hands them to YearAdapter as bar maximums
 * before attaching the adapter. A tapped row opens MonthRecordFragment with that month's start
 * time. The DatabaseHelper is opened in onCreate before the list is built and closed in onDestroy.
 */
package com.g.pulse.detail;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.Session;
import com.g.pulse.LoginActivity;
import com.g.pulse.R;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.setting.UserSettingINI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class YearRecordFragment extends FragmentActivity {

	private ListView detail;

	private YearAdapter mListAdapter = null;

	private DatabaseHelper db = null;

	private ArrayList<YearRecord> mListItems = null;

	private TextView totalKm;

	private TextView totalCal;

	private TextView totalTime;

	private Long AllTime = 0L;

	private Float AllDistance = 0.0f;

	private Integer AllCal = 0;
	
	/**
	 * Item menu1 signs out only while UserSettingINI reports no recording; during a recording the
	 * tap does nothing. menu2 opens the gpulse_url string in a browser, and any other item ends
	 * the process with System.exit(0).
	 */
	private View.OnClickListener logoutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			PopupMenu popupMenu = new PopupMenu(YearRecordFragment.this, v);

			popupMenu.getMenuInflater().inflate(R.menu.popupmenu,
					popupMenu.getMenu());
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (R.id.menu1 == item.getItemId()) {
								boolean isRecording = UserSettingINI
										.getRecording();
								if (!isRecording) {
									UserSettingINI.setAlarmSoundEnable(false);
									// Any active Facebook session has its token cleared first, and
									// the active session is then reset to null, so no active
									// session remains.
									if (Session.getActiveSession() != null)
										Session.getActiveSession()
												.closeAndClearTokenInformation();
									Session.setActiveSession(null);
									UserSettingINI.setEmailLogin(false);
									Intent intent = new Intent(
											YearRecordFragment.this,
											LoginActivity.class);
									startActivity(intent);
									// finish removes this screen, so Back from the login screen
									// does not return here.
									finish();
								}
							} else if (R.id.menu2 == item.getItemId()) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(getString(R.string.gpulse_url)));
								startActivity(browserIntent);
							} else {
								System.exit(0);
							}
							// Returning true marks every item as handled.
							return true;
						}
					});
			popupMenu.show();

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.year_record_fragment);
		// The helper must exist before setList, which reads records through it.
		db = new DatabaseHelper(this);
		// setWidget must run first because setList attaches the adapter to the ListView it finds.
		setWidget();
		setList();

		ActionBar actionBar=this.getActionBar();
		 actionBar.setCustomView(R.layout.actionbar_custom1);
		 actionBar.setDisplayShowCustomEnabled(true);
		 actionBar.setDisplayShowTitleEnabled(false);
		 actionBar.setDisplayUseLogoEnabled(false);
		 actionBar.setDisplayShowHomeEnabled(false);
		 actionBar.setDisplayHomeAsUpEnabled(false);
		 actionBar.setTitle("");
		 ImageView logOut = (ImageView) findViewById(R.id.imageButtonLogout);
		 logOut.setOnClickListener(logoutListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}

	private void setWidget() {
		detail = (ListView) this.findViewById(R.id.detail_list);
	}

	private void setList() {
		mListItems = GetYearlyRecordsList();

		mListAdapter = new YearAdapter(this, mListItems);

		// Both maxima start at 0 and only grow, so a year with no records leaves them at 0.
		Long MaxTime = 0L;
		Integer MaxCal = 0;

		Iterator<YearRecord> it = mListItems.iterator();
		while (it.hasNext()) {
			YearRecord entry = it.next();
			if (entry.AllTime > MaxTime) {
				MaxTime = entry.AllTime;
			}

			if(entry.AllCal > MaxCal)
			{
				MaxCal = entry.AllCal;
			}
		}

		// The maxima are set before setAdapter so the first rows drawn already use them.
		mListAdapter.SetMaxCal(MaxCal);
		mListAdapter.SetMaxTime(MaxTime);
		detail.setAdapter(mListAdapter);

		detail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(YearRecordFragment.this, MonthRecordFragment.class);

				Bundle bundle = new Bundle();

				// A row's Date is either its month-start seed or the time of the last matching
				// record. Resetting day, hours, minutes and seconds brings both back to the first
				// of that month.
				Date date = new Date(mListItems.get(position).Date);

				date.setDate(1);

				date.setHours(0);

				date.setMinutes(0);

				date.setSeconds(0);

				// MonthRecordFragment receives the month start in milliseconds under the key
				// "date".
				bundle.putLong("date", date.getTime());

				intent.putExtras(bundle);

				startActivity(intent);

			}
		});

	}

	/**
	 * Returns exactly twelve entries in month order; on a database error they keep zero totals.
	 */
	public ArrayList<YearRecord> GetYearlyRecordsList() {

		ArrayList<YearRecord> _ret = new ArrayList<YearRecord>(12);

		// One entry per month of the current year
		for (int i = 0; i < 12; i++) {
			YearRecord yr = new YearRecord();

			Calendar c = Calendar.getInstance();
			// Calendar months are 0-based, so i runs from January (0) to December (11), each set
			// to the first day at 00:00:00.
			c.set(c.get(Calendar.YEAR), i, 1, 0, 0, 0);

			yr.Date = c.getTimeInMillis();
			_ret.add(yr);
		}

		try {
			ArrayList<Record> _lists = new ArrayList<Record>(
					db.getAllRecords());

			Date nowDate = Calendar.getInstance().getTime();

			Date startDate = new Date();
			// Date.getYear returns the year minus 1900 and setYear takes the same form, so both
			// bounds land in the current year.
			startDate.setYear(nowDate.getYear());
			startDate.setMonth(0);
			startDate.setDate(1);
			startDate.setHours(0);
			startDate.setMinutes(0);
			startDate.setSeconds(0);

			Date endDate = new Date();
			endDate.setYear(nowDate.getYear());
			endDate.setMonth(11);
			endDate.setDate(31);
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);

			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			for (Record item : _lists) {

				try {
					Date tmpDate = sdf.parse(item.CreatedDate);

					// The comparisons are strict, so a record at exactly either bound is left out.
					if (tmpDate.after(startDate) && tmpDate.before(endDate)) {
						// getMonth is 0-based, matching the seed list's indices.
						YearRecord yr = _ret.get(tmpDate.getMonth());

						// Each match overwrites Date, so the entry ends with the time of the last
						// matching record in list order.
						yr.Date = tmpDate.getTime();

						// Time is added before Cal is parsed, so a record whose Cal text fails
						// keeps its time counted but adds no calories.
						yr.AllTime += Long.parseLong(item.Total_time);

						yr.AllCal += Integer.parseInt(item.Cal);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// Errors are caught per record, so a bad record skips only itself and the loop
					// continues.
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			if (e != null) {
				// A failure reading records, such as from getAllRecords, leaves the seeded entries
				// as they are.
				e.printStackTrace();
			}
		}

		return _ret;
	}
}
