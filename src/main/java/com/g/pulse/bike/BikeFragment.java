/*
 * Runs a cycling workout screen. The play, pause and stop buttons move a static RecordState
 * between STOP, PAUSE, PLAYING and LOCK. While PLAYING or LOCK, a one-second handler tick advances
 * the clock and adds up distance, speed, cadence, heart rate and calories. It takes these from
 * bike sensor broadcasts when the bike service is connected and discovered, and otherwise from
 * successive GPS fixes. A local broadcast receiver writes the Current* fields, and a watchdog
 * handler zeroes each one five seconds after its last broadcast. Services are bound in onStart and
 * unbound in onStop, and stopping from pause offers to save a Record built from the accumulated
 * fields.
 */
package com.g.pulse.bike;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.g.pulse.ExplainActivity;
import com.g.pulse.GPSService;
import com.g.pulse.GoalActivity;
import com.g.pulse.HomeStartActivity;
import com.g.pulse.LocationEx;
import com.g.pulse.R;
import com.g.pulse.SlideToUnlock;
import com.g.pulse.StartFragment;
import com.g.pulse.Stopwatch;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.global.DialogCreater;
import com.g.pulse.global.GlobalFunc;
import com.g.pulse.global.Record;
import com.g.pulse.global.Utility;
import com.g.pulse.hrm.HRMData;
import com.g.pulse.hrm.HRMService;
import com.g.pulse.map.VerticalSeekBar;
import com.g.pulse.profile.BleProfileService;
import com.g.pulse.setting.UserSettingINI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class BikeFragment extends Fragment implements
		SlideToUnlock.OnUnlockListener {

	/**
	 * Values of RecordState. LOCK counts as recording, like PLAYING, for the timer tick and the
	 * sensor broadcasts; it differs only in that the controls are hidden behind the
	 * slide-to-unlock bar.
	 */
	public static final int RECORD_STATE_STOP = 0;
	public static final int RECORD_STATE_PAUSE = 1;
	public static final int RECORD_STATE_PLAYING = 2;
	public static final int RECORD_STATE_LOCK = 3;
	private HomeStartActivity activity;
	/**
	 * Static, so the workout state outlives a fragment instance; onActivityCreated reads it to
	 * choose between a fresh screen and restoring the running values.
	 */
	public static int RecordState = RECORD_STATE_STOP;
	/**
	 * Record filled by _SaveRecord. It is replaced with a new Record(true) only when a view is
	 * created while RecordState is STOP.
	 */
	public static Record newRecord = new Record();
	/**
	 * Receives one heart-rate sample per timer tick; _SaveRecord stores its average and its full
	 * sample list.
	 */
	private static HRMData hrmData = new HRMData(); 
	static int progressTemp = 0;
	private ImageView bikingStatus = null;
	private TextView bikingTime = null;
	private TextView bikingHealthBPM = null;
	private TextView bikingSpeed = null;
	private TextView bikingWheelSpeed = null;
	private TextView bikingkm = null;
	private VerticalSeekBar LightSeekBar = null;
	private TextView bikingCal = null;
	private ImageView bikingPlay;
	private ImageView bikingStop;
	private ImageView bikingPause;
	private SlideToUnlock viewLockBar = null;
	private ContentResolver cResolver;
	private Window window;
	SeekBar sb = null;
	private String mBikeMAC = "";
	private DatabaseHelper db = null;
	/**
	 * Age and weight are set in onActivityCreated. Both calorie formulas multiply by mWeight, so
	 * calories stay zero while it is 0.
	 */
	private Float mAge = 0F;
	private Float mWeight = 0F;
	float mMaxSpeed = 0F;
	/**
	 * Counts heart-rate broadcasts during recording that are at or above GoalHeartRate; on save it
	 * is added to the weekly goal total.
	 */
	int thisGoalVal = 0;
	/**
	 * Latest readings, written by the broadcast receiver (CurrentSpeed also by the GPS branch of
	 * the tick) and zeroed by mAutoResetHandler after five seconds without data.
	 */
	float CurrentSpeed = 0; 
	float CurrentRPM = 0;
	float CurrentBPM = 0;
	/**
	 * Per-second speed sum and count. _SaveRecord stores TotalSpeed / SpeedCount in the record's
	 * MaxSpeed field.
	 */
	private int SpeedCount = 0;
	private Float TotalSpeed = 0F;
	/**
	 * Speed shown by mKmHandler while the bike service is connected. Both wheel broadcasts update
	 * it in any state, unlike CurrentSpeed.
	 */
	private float nowSpeed = 0F;
	private Float TotalKm = 0F;
	/**
	 * SensorKm is replaced by each sensor distance total, while GpsKm grows with each GPS step;
	 * the displayed and saved distance is their sum.
	 */
	private float SensorKm = 0F;
	private float GpsKm = 0F;
	Float TotalRPM = 0F;
	Float TotalBPM = 0F;
	/**
	 * Heart-rate threshold for thisGoalVal, computed in onStart from exercise level and age.
	 */
	float GoalHeartRate = 0F;
	ImageView icon = null;

	/**
	 * Enters PLAYING from STOP or PAUSE. It restarts the bike service's recording, starts the HRM
	 * and GPS services, resumes the stopwatch, and begins the auto-lock countdown. It also dims
	 * optionB and disables optionD until stop. A second tap while already PLAYING does nothing.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (RecordState != RECORD_STATE_PLAYING) {
				RecordState = RECORD_STATE_PLAYING;
				if (mBikeService != null) {
					mBikeService.SetStart(false);
				}
				UserSettingINI.setRecording(true);

				if (mBikeService != null) {
					mBikeService.SetStart(true);
				}

				if (mHrmService != null) {
					mHrmService.SetStart(true);
				}

				if (mGPSService != null) {
					mGPSService.Start();
				}

				bikingPause.setVisibility(View.VISIBLE);
				// MSG_START_TIMER starts the stopwatch and the self-repeating tick; it must follow
				// the state change because the tick only runs in PLAYING or LOCK.
				mHandler.sendEmptyMessage(MSG_START_TIMER);

				// Arms the five-second auto-lock; onUnlock arms it again after each unlock.
				startLock();
				activity.optionB.setAlpha(140);
				activity.optionD.setClickable(false);
			}
		}
	};

	/**
	 * Stops sensor recording and pauses the stopwatch while keeping the accumulated totals. The
	 * GPS service is not stopped here, and the pending auto-lock is cancelled so a paused screen
	 * is not locked.
	 */
	private View.OnClickListener pauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (RecordState != RECORD_STATE_PAUSE) {
				RecordState = RECORD_STATE_PAUSE;
				if (mBikeService != null) {
					mBikeService.SetStart(false);
				}
				if (mHrmService != null) {
					mHrmService.SetStart(false);
				}

				stopLock();
				mHandler.sendEmptyMessage(MSG_PAUSE_TIMER);
				bikingPause.setVisibility(View.GONE);
			}
		}
	};

	ArrayList<LocationEx> LocationData = null;

	/**
	 * Acts only from PAUSE, so a ride must be paused before it can be stopped. It stops all three
	 * services, re-enables the activity's tab options, and asks whether to save or discard.
	 */
	private View.OnClickListener stopListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (RecordState == RECORD_STATE_PAUSE) {
				UserSettingINI.setRecording(false);
				RecordState = RECORD_STATE_STOP;
				if (mBikeService != null) {
					mBikeService.SetStart(false);
				}
				if (mHrmService != null) {
					mHrmService.SetStart(false);
				}

				// Copy the points before ClearData empties the service's list; the copy is what
				// _SaveRecord writes, and it is empty without the GPS service.
				LocationData = new ArrayList<LocationEx>();
				if (mGPSService != null) {
					LocationData.addAll(mGPSService.GetLocateData());
					mGPSService.ClearData();
					mGPSService.Stop();
				}

				activity.optionB.setAlpha(255);
				activity.optionD.setClickable(true);

				mHandler.sendEmptyMessage(MSG_PAUSE_TIMER);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.save_msg);
				builder.setTitle(getString(R.string.save))
						.setPositiveButton(getString(R.string.save),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										ProgressDialog PD = DialogCreater
												.createProgressSpinnerDialog(
														BikeFragment.this
																.getActivity(),
														null,
														getString(R.string.processing));
										// The database write runs on a worker thread behind a
										// progress spinner. The weekly goal update, navigation and
										// ResetAll are posted back to the UI thread, so they run
										// after the record is written.
										new Thread(new Runnable() {

											@Override
											public void run() {
												// The first argument becomes the record's BikeType
												// as the string "true"; the elapsed time is in
												// milliseconds.
												_SaveRecord(true,
														timer.getElapsedTime());
												getActivity().runOnUiThread(
														new Runnable() {
															@Override
															public void run() {
																// The stored weekly goal is split at ':' and its
																// second part is parsed as a count. Example: a
																// second part of 120 with thisGoalVal 30 gives 150,
																// written back after the unchanged first part.
																String goalA[] = UserSettingINI
																		.getWeekGoalVal()
																		.split(":");
																Integer AllGoalVal = thisGoalVal
																		+ Integer
																				.parseInt(goalA[1]);
																String ret_goal = goalA[0]
																		+ ":"
																		+ AllGoalVal;
																UserSettingINI
																		.setWeekGoalVal(ret_goal);
																// Only the first time the weekly total reaches
																// GOAL_LIMIT is GoalActivity opened, with request
																// code 101. onActivityResult switches the tab when
																// it returns OK; otherwise the tab switches here at
																// once.
																if (AllGoalVal >= GlobalFunc.GOAL_LIMIT
																		&& !UserSettingINI
																				.getReachGoal()) {
																	UserSettingINI
																			.setReachGoal(true);
																	Intent intent = new Intent(
																			activity,
																			GoalActivity.class);
																	startActivityForResult(
																			intent,
																			101);
																} else {
																	activity.switchCurrentTab(1);
																}

																ResetAll();
															}
														});
												PD.dismiss();
											}
										}).start();
									}
								});
				builder.setNegativeButton(getString(R.string.discard),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// ResetAll clears the accumulators but not newRecord or hrmData.
								// Those are replaced the next time a view is created while
								// RecordState is STOP.
								ResetAll();
								activity.setTab(StartFragment.class,
										"HomeStart");
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};

	/**
	 * Message codes for mHandler. UPDATE reschedules itself, and PAUSE cancels the queued UPDATE.
	 */
	final int MSG_START_TIMER = 0;
	final int MSG_PAUSE_TIMER = 1;
	final int MSG_UPDATE_TIMER = 2;

	/**
	 * Keeps elapsed time across pauses; only ResetAll zeroes it.
	 */
	Stopwatch timer = new Stopwatch();

	final int REFRESH_RATE = 1000;
	/**
	 * Previous GPS fix for the distance step. A value of 0 means no fix yet, so the first fix adds
	 * zero distance.
	 */
	private double mLat = 0;
	private double mLong = 0;

	/**
	 * Runs the recording clock on the UI thread. START starts the stopwatch and queues the first
	 * UPDATE. Each UPDATE queues the next one REFRESH_RATE ms later. PAUSE removes the queued
	 * UPDATE, so the chain stops.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_START_TIMER:
				timer.start();
				mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
				break;

			case MSG_UPDATE_TIMER:
				// Outside PLAYING and LOCK no new UPDATE is queued, so the tick chain ends by
				// itself.
				if (RecordState == RECORD_STATE_PLAYING
						|| RecordState == RECORD_STATE_LOCK) {
					bikingTime
							.setText(GetWatchTime(timer.getElapsedTime()));
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE);

					int i = (int) (timer.getElapsedTime() / 1000);

					Float cal = 0F;

					float BPM = 0F;
					// The calorie formula reads the heart rate from the label rather than
					// CurrentBPM. The placeholders "0" and "--" mean there is no reading.
					String tmp = bikingHealthBPM.getText().toString();
					if (tmp.equals("0") || tmp.equals("--")) {
						BPM = 0;
					} else {
						BPM = Float.parseFloat(bikingHealthBPM.getText()
								.toString());
					}
					// Per-second sums; _SaveRecord divides TotalRPM by the elapsed seconds to get
					// an average cadence.
					TotalRPM += CurrentRPM;
					TotalBPM += CurrentBPM;

					Location location = mGPSService != null ? mGPSService.GetLastLocation() : null;

					// One heart-rate sample per second, including zeros after the watchdog clears
					// CurrentBPM.
					hrmData.add((int)CurrentBPM);

					if (mBikeService != null && mBikeService.isConnected()
							&& mBikeService.isServiceDiscovered()) {

						bikingkm.setText(String.format("%.1f", GpsKm
								+ SensorKm));
						TotalSpeed += CurrentSpeed;
						SpeedCount++;
						cal = GetCal_FromHeartRateOrSpeed(BPM, CurrentSpeed);
					} else
					// GPS
					{
						if (mGPSService != null && location != null) {
							double nowLat = location.getLatitude();
							double nowLong = location.getLongitude();
							// With no previous fix, the current point stands in for it, so
							// distanceBetween returns 0. A stored latitude or longitude of exactly
							// 0 is also treated as no fix.
							double lastLat = mLat == 0 ? nowLat : mLat;
							double lastLong = mLong == 0 ? nowLong : mLong;

							float[] result = new float[1];
							Location.distanceBetween(lastLat, lastLong, nowLat,
									nowLong, result);
							// distanceBetween returns metres, and the division gives km: a 250 m
							// step adds 0.25.
							GpsKm += result[0] / 1000;

							bikingkm.setText(String.format("%.1f", GpsKm
									+ SensorKm));
							// Location speed is in m/s; times 3.6 gives km/h, so 5 m/s becomes 18.
							CurrentSpeed = (float) (location.getSpeed() * 3.6);
							Log.e("InvalidSpeed", "InvalidSpeed "
									+ CurrentSpeed);
							TotalSpeed += CurrentSpeed;
							SpeedCount++;
							cal = GetCal_FromHeartRateOrSpeed(BPM, CurrentSpeed);
							mLat = nowLat;
							mLong = nowLong;
						}
					}

					// Calories add up once per second. The label keeps its "0" until the total
					// reaches 1.
					CurrentCal += cal;
					if (CurrentCal >= 1) {
						bikingCal.setText(String.format("%.0f", CurrentCal));
					}

					Log.d("TotalBPM", TotalBPM.toString());
				}
				break;

			case MSG_PAUSE_TIMER:
				mHandler.removeMessages(MSG_UPDATE_TIMER);
				timer.pause();
				bikingTime.setText(GetWatchTime(timer.getElapsedTime()));
				break;
			default:
				break;
			}
		}
	};
	static Boolean gtest = false;
	Float CurrentCal = 0F;

	/**
	 * Runs after onAttach, so activity is set. The receiver stays registered until onDestroy,
	 * across view re-creation. If GPS is off, a toast asks the user to turn it on and the location
	 * settings screen opens.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBikeMAC = DevInfoStore.getBikeMAC(activity);
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mBroadcastReceiver, makeIntentFilter());

		db = new DatabaseHelper(activity);

		if (!IsEnableGPS()) {
			Toast.makeText(UserSettingINI.getContext(),
					getString(R.string.please_turn_on_gps), Toast.LENGTH_LONG)
					.show();
			Intent viewIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(viewIntent);
		}
	}

	/**
	 * Heart-rate calories for one second. Val1 scales weight per second, MHR is 208 - 0.7 * age,
	 * and (BPM - 78) / (MHR - 78) is the heart-rate fraction. Example: 70 kg, age 30, 120 BPM
	 * gives Val1 ≈ 0.005437, fraction 42/109 ≈ 0.385, and 0.005437 * (3.5 + 0.9 * 0.385 * 46.334)
	 * ≈ 0.106 kcal. Results below zero are clamped to 0.
	 */
	private Float GetCal_FromHeartRate(Float BPM) {
		Float ret = 0F;

		try {

			if (BPM == 0) {
				return 0F;
			}

			Float Val1 = mWeight / 60F / 1000F * 4.66F;

			Float AveHR = BPM;
			Float Val2 = AveHR - 78F;

			Float MHR = 208F - (0.7F * mAge);

			Float Val3 = MHR - 78F;

			Float Val4 = 46.334F;

			ret = Val1 * (3.5F + (0.9F * (Val2 / Val3) * Val4));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ret < 0) {
			ret = 0F;
		}
		return ret;
	}

	/**
	 * From 69 BPM upward, heart-rate calories are used. Below that, calories come from a
	 * speed-based MET value: weight * METs / 3600 * 1.034 per second. Example: 70 kg at 20 km/h
	 * gives METs 8 and 70 * 8 / 3600 * 1.034 ≈ 0.161 kcal.
	 */
	private Float GetCal_FromHeartRateOrSpeed(Float BPM, Float _Speed) {
		Float ret = 0F;
		try {

			if (BPM >= 69F) {
				ret = GetCal_FromHeartRate(BPM);
			} else {
				float mets = GetMETS(_Speed);
				ret = mWeight * mets / 3600F * 1.034F;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ret < 0) {
			ret = 0F;
		}
		return ret;
	}

	/**
	 * Unregisters the receiver registered in onCreate, closes the database, and cancels any
	 * pending auto-lock.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mBroadcastReceiver);
		if (db != null) {
			db.closeDB();
		}

		stopLock();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onActivityCreated starts the speed refresh again for the next view.
		mKmHandler.removeMessages(1);
	}

	/**
	 * onActivityCreated runs earlier, so mAge is already set here. If the goal computation throws,
	 * the service binding in the same try is skipped as well.
	 */
	@Override
	public void onStart() {
		super.onStart();

		try {
			GoalHeartRate = Utility.getGoalHeartRate(false,
					UserSettingINI.getExeLevel(), mAge.intValue());
			_BindService();
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * unbindService throws IllegalArgumentException for a connection that is not bound; that
	 * exception is swallowed here.
	 */
	@Override
	public void onStop() {
		super.onStop();

		try {
			_UnBindService();
		} catch (IllegalArgumentException _ex) {
			// Ignore
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast means this fragment works only inside HomeStartActivity; any other host throws
		// ClassCastException.
		this.activity = (HomeStartActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bike_fragment, container, false);

		return view;
	}

	// Locks the controls when fired
	Handler mAutoLockHandler = new Handler() {
		// Fires five seconds after startLock. It hides the controls and sets LOCK, and recording
		// goes on because LOCK counts as recording everywhere.
		@Override
		public void handleMessage(Message msg) {
			LockUI();
			RecordState = RECORD_STATE_LOCK;
			super.handleMessage(msg);
		}
	};

	/**
	 * Cancels the pending auto-lock message; it leaves RecordState and the visible controls
	 * unchanged.
	 */
	public void stopLock() {
		if (mAutoLockHandler != null) {
			while (mAutoLockHandler.hasMessages(1)) {
				mAutoLockHandler.removeMessages(1);
			}
		}
	}

	/**
	 * Restarts the five-second countdown, so only the latest call takes effect.
	 */
	public void startLock() {
		if (mAutoLockHandler != null) {
			if (mAutoLockHandler.hasMessages(1)) {
				mAutoLockHandler.removeMessages(1);
			}
			mAutoLockHandler.sendEmptyMessageDelayed(1, 5000);
		}
	}

	/**
	 * Cancels the countdown and brings back the controls hidden by LockUI. It leaves RecordState
	 * alone; onUnlock sets that.
	 */
	public void unLock() {
		if (mAutoLockHandler != null) {
			if (mAutoLockHandler.hasMessages(1)) {
				mAutoLockHandler.removeMessages(1);
			}
			viewLockBar.setVisibility(View.GONE);
			this.bikingStatus.setEnabled(true);
			this.LightSeekBar.setEnabled(true);
			this.icon.setEnabled(true);
			bikingPause.setVisibility(View.VISIBLE);
			bikingPlay.setVisibility(View.VISIBLE);
			bikingStop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Derives age and weight before the widgets and values are set up. It starts the one-second
	 * speed label loop, then either starts fresh (STOP) or restores the running workout for the
	 * current state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Long BirthDayL = UserSettingINI.getBirthDay();
		Utility.getDateBirthday(BirthDayL);

		Date bt = new Date(BirthDayL);

		// Date.getYear counts from 1900 and getMonth is zero-based, the same as Calendar.MONTH, so
		// getAge gets consistent month numbers.
		int y = bt.getYear() + 1900;
		int m = bt.getMonth();
		int d = bt.getDate();

		mAge = (float) getAge(y, m, d);
		mWeight = UserSettingINI.getWeight();

		setWidget();

		// Starts mKmHandler's self-repeating loop; onDestroyView removes its pending message.
		mKmHandler.sendEmptyMessage(1);

		if (RecordState == RECORD_STATE_STOP) {
			newRecord = new Record(true);
			hrmData = new HRMData();
			setDefault();
		} else if (RecordState == RECORD_STATE_PLAYING) {
			bikingPause.setVisibility(View.VISIBLE);
			restoreValue(newRecord);
		} else if (RecordState == RECORD_STATE_LOCK) {
			LockUI();
			restoreValue(newRecord);
		} else {
			restoreValue(newRecord);
			bikingPause.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the views and wires the controls. getLightVal runs before the seek-bar listener is
	 * attached, and it also sets cResolver and window, which the listener uses.
	 */
	private void setWidget() {
		bikingTime = (TextView) getView().findViewById(R.id.biking_timer);
		bikingHealthBPM = (TextView) getView().findViewById(
				R.id.biking_health_bpm);
		bikingStatus = (ImageView) getView().findViewById(
				R.id.biking_health_status);
		bikingPlay = (ImageView) getView().findViewById(R.id.biking_play);
		bikingStop = (ImageView) getView().findViewById(R.id.biking_stop);
		bikingPause = (ImageView) getView().findViewById(R.id.imageViewPause);
		bikingkm = (TextView) getView().findViewById(R.id.biking_km);
		bikingCal = (TextView) getView().findViewById(R.id.biking_cal);
		bikingWheelSpeed = (TextView) getView().findViewById(R.id.textViewRPM);
		bikingSpeed = (TextView) getView().findViewById(
				R.id.biking_speed_per_hour);
		LightSeekBar = (VerticalSeekBar) getView().findViewById(R.id.seekBar1);
		icon = (ImageView) getView().findViewById(R.id.imageView3);

		LightSeekBar.setProgress(getLightVal());
		LightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Writes both the system brightness and this window's brightness. The window value
				// is progress / 255, so 128 gives about 0.50.
				Settings.System.putInt(cResolver,
						Settings.System.SCREEN_BRIGHTNESS, progress);
				WindowManager.LayoutParams layoutpars = window.getAttributes();
				layoutpars.screenBrightness = progress / (float) 255;
				window.setAttributes(layoutpars);

			}
		});

		bikingPlay.setOnClickListener(playListener);
		bikingStop.setOnClickListener(stopListener);
		bikingPause.setOnClickListener(pauseListener);
		bikingStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, ExplainActivity.class));

			}
		});
		
		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, ExplainActivity.class));

			}
		});

		viewLockBar = (SlideToUnlock) getView()
				.findViewById(R.id.slidetounlock);
		viewLockBar.setOnUnlockListener(this);

	}

	/**
	 * Fresh-screen values: speed and cadence show "0" when their device is connected and "--"
	 * otherwise, and likewise for heart rate.
	 */
	private void setDefault() {

		bikingkm.setText("0");
		bikingCal.setText("0");

		if (BikeIsConnect()) {
			if (bikingWheelSpeed != null) {
				bikingWheelSpeed.setText("0");
			}
			if (bikingSpeed != null) {
				bikingSpeed.setText("0");
			}
		} else {
			if (bikingWheelSpeed != null) {
				bikingWheelSpeed.setText("--");
			}
			if (bikingSpeed != null) {
				bikingSpeed.setText("--");
			}
		}

		// Heart Rate
		if (HrmIsConnect()) {
			if (bikingHealthBPM != null) {
				bikingHealthBPM.setText("0");
			}
		} else {
			if (bikingHealthBPM != null) {
				bikingHealthBPM.setText("--");
			}
		}

		bikingTime.setText("00:00:00");
	}

	/**
	 * Distance and calories come from the running fields, while speed, cadence and BPM come from
	 * the record's strings, shown only if their device is connected.
	 */
	private void restoreValue(Record _value) {

		bikingkm.setText(String.format("%.1f", GpsKm + SensorKm));
		bikingCal.setText(String.format("%.0f", CurrentCal));

		if (BikeIsConnect()) {
			if (bikingWheelSpeed != null) {
				bikingWheelSpeed.setText(_value.Rpm);
			}
			if (bikingSpeed != null) {
				bikingSpeed.setText(_value.Speed);
			}
		} else {
			if (bikingWheelSpeed != null) {
				bikingWheelSpeed.setText("--");
			}
			if (bikingSpeed != null) {
				bikingSpeed.setText("--");
			}
		}

		// Heart Rate
		if (HrmIsConnect()) {
			if (bikingHealthBPM != null) {
				bikingHealthBPM.setText(_value.Bpm);
			}
		} else {
			if (bikingHealthBPM != null) {
				bikingHealthBPM.setText("--");
			}
		}

		bikingTime.setText(GetWatchTime(timer.getElapsedTime()));

	}

	/**
	 * Zeroes the per-ride accumulators, the stopwatch and the last GPS fix. RecordState,
	 * newRecord, hrmData and LocationData are left as they are.
	 */
	private void ResetAll() {
		CurrentCal = 0F;
		timer.reset();
		mMaxSpeed = 0F;
		thisGoalVal = 0;
		CurrentSpeed = 0;
		CurrentRPM = 0;
		CurrentBPM = 0;
		TotalRPM = 0F;
		TotalBPM = 0F;
		TotalSpeed = 0F;
		SpeedCount = 0;
		TotalKm = 0F; // km
		SensorKm = 0F;
		GpsKm = 0F;

		mLat = 0;
		mLong = 0;
	}

	private void _SaveRecord(Boolean BikeType, Long t_time) {
		try {
			newRecord.BikeType = BikeType.toString();
			// Adding one second keeps the divisor above zero for short rides. Example: 59,500 ms
			// gives 60 s, and TotalRPM 4800 gives Rpm "80" by integer division.
			Long secTime = t_time / 1000 + 1;
			newRecord.Bpm = hrmData.GetAvgHR().toString();
			newRecord.AllBpm = hrmData.getAllHRM();
			Log.e("_SaveRecord", "_SaveRecord " + (GpsKm + SensorKm));
			// Stored in metres as a float string: 12.3 km becomes "12300.0".
			newRecord.TotalDistance = (GpsKm + SensorKm) * 1000 + "";
			Log.e("_SaveRecord", "_SaveRecord " + newRecord.TotalDistance);
			newRecord.Rpm = String.valueOf(TotalRPM.intValue() / secTime.intValue());
			newRecord.Cal = String.format("%.0f", CurrentCal);
			newRecord.Total_time = t_time.toString();
			newRecord.CreatedDate = DatabaseHelper.getDateTime();
			Log.e("_SaveRecord", "_SaveRecord " + TotalSpeed + " " + SpeedCount);
			newRecord.MaxSpeed = String.format(Locale.US, "%f", TotalSpeed / SpeedCount);
			// Recomputes the same weekly total that the UI-thread step later writes back to
			// settings.
			String goalA[] = UserSettingINI.getWeekGoalVal().split(":");
			Integer AllGoalVal = thisGoalVal + Integer.parseInt(goalA[1]);
			newRecord.goal = String.format("%d", AllGoalVal);

			// LocationData
			String PathData = "";
			// Flattens the copied path into "lat,long,lat,long,..."; PathData is set only when
			// there is at least one point.
			for (int i = 0; i < LocationData.size(); i++) {
				LocationEx item = LocationData.get(i);
				if (i == 0) {
					PathData += item.LatitudeData.toString() + ","
							+ item.LongitudeData.toString();
				} else {
					PathData += "," + item.LatitudeData.toString() + ","
							+ item.LongitudeData.toString();
				}
			}
			if (LocationData.size() > 0) {
				newRecord.PathData = PathData;
			}

			// Any exception earlier in the try skips this write; it is only printed.
			db.createRecord(newRecord);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binders are null until their connection callback runs, so every use checks for null first.
	 */
	private BikeService.BikeBinder mBikeService = null;
	private HRMService.HRMBinder mHrmService = null;
	private GPSService.LocalBinder mGPSService = null;

	/**
	 * Flags 0 leave out BIND_AUTO_CREATE, so each connection arrives only once something else has
	 * started that service.
	 */
	private void _BindService() {
		Intent service = null;

		service = new Intent(activity, BikeService.class);
		activity.bindService(service, mBikeServiceConnection, 0);

		service = new Intent(activity, HRMService.class);
		activity.bindService(service, mHRMServiceConnection, 0);

		service = new Intent(activity, GPSService.class);
		activity.bindService(service, mGPSServiceConnection, 0);
	}

	private void _UnBindService() {
		activity.unbindService(mBikeServiceConnection);
		activity.unbindService(mHRMServiceConnection);
		activity.unbindService(mGPSServiceConnection);
	}

	private ServiceConnection mBikeServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {

			// If the bike is already connected at bind time, the labels switch from "--" to "0"
			// without waiting for a connection broadcast.
			BikeService.BikeBinder bleService = (BikeService.BikeBinder) iBinder;

			mBikeService = bleService;

			if (bleService.isDevConnected()) {
				onDeviceConnected(bleService.getDeviceAddress());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBikeService = null;
		}
	};

	private ServiceConnection mHRMServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {

			HRMService.HRMBinder bleService = (HRMService.HRMBinder) iBinder;

			mHrmService = bleService;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mHrmService = null;
		}
	};

	private ServiceConnection mGPSServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {

			GPSService.LocalBinder bleService = (GPSService.LocalBinder) iBinder;

			mGPSService = bleService;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	/**
	 * The address is compared with the stored bike address first and then with the HRM address; an
	 * address that matches neither changes nothing.
	 */
	public void onDeviceConnected(String dev_mac) {
		if (DevInfoStore.getBikeMAC(activity).equals(dev_mac)) {
			if (bikingWheelSpeed != null) {
				bikingWheelSpeed.setText("0");
			}
			if (bikingSpeed != null) {
				bikingSpeed.setText("0");
			}
		} else if (DevInfoStore.getHrmMAC(activity).equals(dev_mac)) {
			if (bikingHealthBPM != null) {
				bikingHealthBPM.setText("0");
			}
		}
	}

	/**
	 * Convert Readable Watch Time
	 */
	private String GetWatchTime(long _in) {
		// Splits elapsed milliseconds into h:m:s. Minutes come from the fractional hour rounded
		// half-up, which absorbs float error in mf. Example: 3,725,000 ms gives 3725 s, s = 5, mi
		// = 1, mf ≈ 1.0333, d ≈ 2.0, so the result is "01:02:05".
		Long seconds = _in / 1000;

		int s = seconds.intValue() % 60;
		int mi = (seconds.intValue() - s) / 3600;
		float mf = (seconds.intValue() - s) / 3600F;
		float d = 60 * (mf - mi);

		int m = new BigDecimal(d).setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue();

		int h = (int) (seconds / 3600);
		return String.format("%02d:%02d:%02d", h, m, s);
	}

	/**
	 * A bike disconnect resets only the cadence label, and an HRM disconnect resets the heart-rate
	 * label; exceptions are printed and ignored.
	 */
	public void onDeviceDisconnected(String dev_mac) {

		try {
			if (DevInfoStore.getBikeMAC(activity).equals(dev_mac)) {
				if (bikingWheelSpeed != null) {
					bikingWheelSpeed.setText("--");
				}

			} else if (DevInfoStore.getHrmMAC(activity).equals(dev_mac)) {
				if (bikingHealthBPM != null) {
					bikingHealthBPM.setText("--");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Errors are handled as a disconnect of the reporting device; message and errorCode are not
	 * used.
	 */
	public void onError(String message, int errorCode, String dev_mac) {
		onDeviceDisconnected(dev_mac);

	}

	/**
	 * The "2" variants are handled in any state and only update the display and the watchdogs; the
	 * plain variants change recorded values only while PLAYING or LOCK.
	 */
	private static IntentFilter makeIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.g.pulse.bike.BROADCAST_WHEEL_DATA");
		intentFilter.addAction("com.g.pulse.bike.BROADCAST_CRANK_DATA");

		intentFilter.addAction("com.g.pulse.bike.BROADCAST_WHEEL_DATA2");
		intentFilter.addAction("com.g.pulse.bike.BROADCAST_CRANK_DATA2");

		intentFilter.addAction("com.g.pulse.hrm.BROADCAST_HRM_DATA");
		intentFilter.addAction("com.g.pulse.hrm.BROADCAST_HRM_DATA2");
		intentFilter.addAction("com.g.pulse.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("com.g.pulse.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("com.g.pulse.BROADCAST_BOND_STATE");
		intentFilter.addAction("com.g.pulse.BROADCAST_ERROR");
		return intentFilter;
	}

	/**
	 * Watchdog for stale data: what 1 resets speed, 2 heart rate and 3 cadence. Each matching
	 * broadcast removes and requeues its message five seconds ahead, so it fires only after five
	 * seconds with no data.
	 */
	private Handler mAutoResetHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (msg.what == 1) {
				if (bikingSpeed != null) {
					bikingSpeed.setText("0");
				}
				CurrentSpeed = 0F;
			} else if (msg.what == 2) {
				try {
					if (HrmIsConnect()) {
						if (bikingHealthBPM != null) {
							bikingHealthBPM.setText("0");
						}
					} else {
						if (bikingHealthBPM != null) {
							bikingHealthBPM.setText("--");
						}
					}

					// Resetting heart rate also resets the status icon to its lowest band.
					bikingStatus.setImageDrawable(getResources().getDrawable(
							R.drawable.health_under55));
					CurrentBPM = 0F;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 3) {
				if (bikingWheelSpeed != null) {
					bikingWheelSpeed.setText("0");
				}
				CurrentRPM = 0F;
			}

			super.handleMessage(msg);
		}
	};

	private Toast TestMessageToast = Toast.makeText(
			UserSettingINI.getContext(), "", Toast.LENGTH_SHORT);
	/**
	 * Requeues itself first, so the loop runs every second until onDestroyView removes it. When
	 * the bike service is connected and discovered it shows nowSpeed. Otherwise it shows GPS speed
	 * in km/h, but 0.0 when the last fix is over three seconds old or missing. With no GPS binder
	 * the label is left unchanged.
	 */
	private Handler mKmHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			mKmHandler.sendEmptyMessageDelayed(1, 1000);
			String speedString = String.format("%.1f", nowSpeed);
			if (mBikeService != null && mBikeService.isServiceDiscovered()
					&& mBikeService.isConnected()) {
				bikingSpeed.setText(speedString);
			}
			else
			{
				//GPS
				if(mGPSService != null)
				{
					Location location = mGPSService.GetLastLocation();
					speedString = String.format("%.1f", (location != null ? location
							.getSpeed() * 3.6 : 0));
					long CurrentTimeMillis = System.currentTimeMillis();
					if ((CurrentTimeMillis - (location != null ? location.getTime() : 0)) > 3000) 
					{
						bikingSpeed.setText(String.format("%.1f", 0F));
					} else {
						bikingSpeed.setText(speedString);
					}
				}
				
			}
			

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the main thread, since LocalBroadcastManager delivers there, so it can update views
	 * and the fields shared with the handlers directly.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.g.pulse.bike.BROADCAST_WHEEL_DATA".equals(action)) {
				if (RecordState == RECORD_STATE_PLAYING
						|| RecordState == RECORD_STATE_LOCK) {
					if (mAutoResetHandler.hasMessages(1)) {
						mAutoResetHandler.removeMessages(1);
					}
					mAutoResetHandler.sendEmptyMessageDelayed(1, 5000);

					// EXTRA_SPEED is converted to km/h by the factor 3.6; negative values are
					// clamped to 0.
					Float speed = 3.6F * intent.getFloatExtra(
							"com.g.pulse.bike.EXTRA_SPEED", 0F);
					Float distance = intent.getFloatExtra(
							"com.g.pulse.bike.EXTRA_DISTANCE", -1);
					if (speed < 0) { 
						speed = 0F;
					}

					CurrentSpeed = speed;
					nowSpeed = speed;

					// EXTRA_DISTANCE defaults to -1, so broadcasts without it leave SensorKm
					// unchanged. The value is a running total divided by 1000 for km, and it
					// replaces SensorKm rather than adding to it.
					if (distance > 0) {
						Float TotalDistance = distance;
						if (TotalDistance > 9999999F) {
							TotalDistance -= 9999999F;
						}

						String totalDistanceString = String.format(Locale.US, "%.1f",
								TotalDistance / 1000);
						// From 1000 km up, the one-decimal form has six characters, so it is
						// rounded to whole units instead. Example: 1,234,567 gives "1234.6", then
						// "1235". The string is parsed back, so SensorKm carries the displayed
						// rounding.
						if (totalDistanceString.length() > 5) {
							totalDistanceString = String.format(Locale.US, "%.0f",
									TotalDistance / 1000);
						}

						SensorKm = Float.valueOf(totalDistanceString);
					}
				}
			}

			// WHEEL_DATA2 updates only nowSpeed and the speed watchdog, so the speed label shows
			// live values before recording starts.
			if ("com.g.pulse.bike.BROADCAST_WHEEL_DATA2".equals(action)) {
				if (mAutoResetHandler.hasMessages(1)) {
					mAutoResetHandler.removeMessages(1);
				}
				mAutoResetHandler.sendEmptyMessageDelayed(1, 5000);
				nowSpeed = 3.6F
						* intent.getFloatExtra("com.g.pulse.bike.EXTRA_SPEED2", 0F);
			}

			else if ("com.g.pulse.bike.BROADCAST_CRANK_DATA".equals(action)) {
				if (RecordState == RECORD_STATE_PLAYING
						|| RecordState == RECORD_STATE_LOCK) {

					if (mAutoResetHandler.hasMessages(3)) {
						mAutoResetHandler.removeMessages(3);
					}
					mAutoResetHandler.sendEmptyMessageDelayed(3, 5000);

					int cadence = intent.getIntExtra(
							"com.g.pulse.bike.EXTRA_CADENCE", 0);
					String cadenceString = String.format("%d", cadence);
					bikingWheelSpeed.setText(cadenceString);
					CurrentRPM = cadence;
				}
			} else if ("com.g.pulse.bike.BROADCAST_CRANK_DATA2".equals(action)) {
				if (mAutoResetHandler.hasMessages(3)) {
					mAutoResetHandler.removeMessages(3);
				}
				mAutoResetHandler.sendEmptyMessageDelayed(3, 5000);

				int cadence = intent.getIntExtra("com.g.pulse.bike.EXTRA_CADENCE", 0);
				String cadenceString = String.format("%d", cadence);
				bikingWheelSpeed.setText(cadenceString);
			}

			else if ("com.g.pulse.hrm.BROADCAST_HRM_DATA".equals(action)) {

				if (mAutoResetHandler.hasMessages(2)) {
					mAutoResetHandler.removeMessages(2);
				}
				mAutoResetHandler.sendEmptyMessageDelayed(2, 5000);

				Integer _value = intent.getIntExtra(
						"com.g.pulse.hrm.EXTRA_HRAM_VALUE", 0);
				bikingHealthBPM.setText(_value.toString());

				// Only while recording does a reading set CurrentBPM, count toward thisGoalVal,
				// and change the status icon; the label updates in any state.
				if (RecordState == RECORD_STATE_PLAYING
						|| RecordState == RECORD_STATE_LOCK) {
					CurrentBPM = _value;

					if (GoalHeartRate <= _value) {
						thisGoalVal++;
					}

					bikingStatus.setImageDrawable(getResources().getDrawable(
							Utility.getHeartStateBar(_value, mAge.intValue())));
				}
			}

			else if ("com.g.pulse.hrm.BROADCAST_HRM_DATA2".equals(action)) {
				if (mAutoResetHandler.hasMessages(2)) {
					mAutoResetHandler.removeMessages(2);
				}
				mAutoResetHandler.sendEmptyMessageDelayed(2, 5000);

				Integer _value = intent.getIntExtra(
						"com.g.pulse.hrm.EXTRA_HRAM_VALUE", 0);
				bikingHealthBPM.setText(_value.toString());
			}

			else if ("com.g.pulse.BROADCAST_CONNECTION_STATE".equals(action)) {
				int state = intent.getIntExtra(
						"com.g.pulse.EXTRA_CONNECTION_STATE", 0);

				switch (state) {
				case BleProfileService.STATE_CONNECTED: {
					final String dev_mac = intent
							.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
					onDeviceConnected(dev_mac);
					break;
				}
				case BleProfileService.STATE_DISCONNECTED: {
					final String dev_mac = intent
							.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
					onDeviceDisconnected(dev_mac);
					break;
				}
				default:
					break;
				}
			} else if ("com.g.pulse.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
				intent.getBooleanExtra("com.g.pulse.EXTRA_SERVICE_PRIMARY",
						false);
				intent.getBooleanExtra("com.g.pulse.EXTRA_SERVICE_SECONDARY",
						false);
			}

			else if ("com.g.pulse.BROADCAST_BOND_STATE".equals(action)) {
				intent.getIntExtra("com.g.pulse.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
			}

			else if ("com.g.pulse.BROADCAST_ERROR".equals(action)) {
				final String message = intent
						.getStringExtra("com.g.pulse.EXTRA_ERROR_MESSAGE");
				final int errorCode = intent.getIntExtra(
						"com.g.pulse.EXTRA_ERROR_CODE", 0);
				final String dev_mac = intent
						.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");

				onError(message, errorCode, dev_mac);
			}
		}
	};

	/**
	 * True only when the binder is bound and reports its device connected.
	 */
	private Boolean BikeIsConnect() {
		return !(mBikeService == null || !mBikeService.isDevConnected());
	}

	private Boolean HrmIsConnect() {
		return !(mHrmService == null || !mHrmService.isDevConnected());
	}

	/**
	 * Called by the slide bar: it returns to PLAYING, restores the controls, resets the slider,
	 * and arms the next auto-lock.
	 */
	@Override
	public void onUnlock() {
		RecordState = RECORD_STATE_PLAYING;
		this.unLock();
		viewLockBar.reset();
		startLock();
	}

	/**
	 * Hides the play, pause and stop buttons and disables the other controls, leaving only the
	 * slide-to-unlock bar usable.
	 */
	private void LockUI() {
		viewLockBar.setVisibility(View.VISIBLE);
		this.bikingStatus.setEnabled(false);
		this.LightSeekBar.setEnabled(false);
		this.icon.setEnabled(false);
		bikingPause.setVisibility(View.GONE);
		bikingPlay.setVisibility(View.GONE);
		bikingStop.setVisibility(View.GONE);
	}

	/**
	 * _month is zero-based, like Calendar.MONTH. Whole years are counted, minus one if this year's
	 * birthday has not yet come. Example: with the birthday one day later in the current month,
	 * the result is the year difference minus 1. A birthday in the future throws.
	 */
	public int getAge(int _year, int _month, int _day) {

		GregorianCalendar cal = new GregorianCalendar();
		int y, m, d, a;

		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(_year, _month, _day);
		a = y - cal.get(Calendar.YEAR);
		if ((m < cal.get(Calendar.MONTH))
				|| ((m == cal.get(Calendar.MONTH)) && (d < cal
						.get(Calendar.DAY_OF_MONTH)))) {
			--a;
		}
		if (a < 0)
			throw new IllegalArgumentException("Age < 0");
		return a;
	}

	/**
	 * Checks only the GPS provider; network location does not count.
	 */
	public boolean IsEnableGPS() {
		LocationManager lm = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Maps km/h to a MET value by speed band. Example: 14 km/h falls in (12.5, 15.1] and gives
	 * 5.8. Zero or negative speed gives 0. The final return is reached only by NaN, which fails
	 * every comparison.
	 */
	private float GetMETS(float _speed) {
		if (_speed <= 0) {
			return 0F;
		} else if (_speed <= 8.8F) {
			return 3.5F; // Low
		} else if (8.8F < _speed && _speed <= 12.5F) {
			return 4F; // Low
		} else if (12.5F < _speed && _speed <= 15.1F) {
			return 5.8F; // Medium
		} else if (15.1F < _speed && _speed <= 19.1F) {
			return 6.8F; // Medium
		} else if (19.1F < _speed && _speed <= 22.4F) {
			return 8F; // Medium
		} else if (22.4F < _speed && _speed <= 25.6F) {
			return 10F; // High
		} else if (25.6F < _speed && _speed <= 30.6F) {
			return 12F; // High
		} else if (_speed > 30.6F) {
			return 15.8F; // High
		}

		return 3.5F; // Low
	}

	/**
	 * Switches brightness to manual mode before reading the current level, so the slider starts at
	 * that level. If the setting is missing it returns 0. It also caches cResolver and window for
	 * the slider listener.
	 */
	private int getLightVal() {
		int ret = 0;

		cResolver = activity.getContentResolver();
		window = activity.getWindow();

		try {
			Settings.System.putInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			ret = android.provider.Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Request 101 is GoalActivity, opened after a save; on OK it moves to the same tab the no-goal
	 * path uses.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  if(resultCode == Activity.RESULT_OK){
			  if(requestCode == 101)
			  {	
				  activity.switchCurrentTab(1);
			  }
	     }
	}
}
