/*
 * Runs the live workout screen, which records heart rate, GPS distance, elapsed time and calories
 * for one run, then saves the run as a database record. A static RecordState drives the screen
 * through stop, playing, pause and lock. The play, pause and stop buttons move between these
 * states and start or stop the bound HRM and GPS services. Heart-rate broadcasts set CurrentBPM,
 * and mHandler samples it once a second along with GPS speed to add up calories. A background
 * thread adds up distance from GPS fixes in the same way. Stop from pause offers save or discard,
 * and either choice clears the per-run totals.
 */
package com.g.pulse.hrm;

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
import android.os.CountDownTimer;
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
import com.g.pulse.map.VerticalSeekBar;
import com.g.pulse.profile.BleProfileService;
import com.g.pulse.setting.UserSettingINI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Runnable is the GPS distance thread started in onCreate, and OnUnlockListener receives the
 * slide-to-unlock gesture that ends RECORD_STATE_LOCK.
 */
public class RunningFragment extends Fragment implements Runnable, SlideToUnlock.OnUnlockListener {
	/**
	 * This is static, so it survives the fragment being destroyed and created again;
	 * onActivityCreated reads it to rebuild the buttons for a run already in progress.
	 */
	public static int RecordState = 0;

	public static final int RECORD_STATE_STOP = 0;
	public static final int RECORD_STATE_PAUSE = 1;
	public static final int RECORD_STATE_PLAYING = 2;
	public static final int RECORD_STATE_LOCK = 3;
	private HomeStartActivity activity;
	ImageView icon = null;
	private boolean startFlag = false;
	private TextView runningTime, runningHealthBPM = null, runningKm,
			runningCal;
	private ImageView runningPlay, runningStop, runningPause, runningStatus;
	private SlideToUnlock viewLockBar = null;
	private String mHRM_MAC = "";
	private DatabaseHelper db = null;
	float CurrentBPM = 0;
	Float TotalBPM = 0f;
	Float TotalSpeed = 0f;
	private Float mAge = 0f;
	private Float mWeight = 0f;
	private Float mrunningTime = 0f;
	/**
	 * Static like RecordState, so restoreValue can show the distance and BPM of a running workout
	 * after the view is recreated; it is only replaced when the state is STOP.
	 */
	public static Record newRecord = new Record();
	/**
	 * Holds one heart-rate sample per timer tick; _SaveRecord reads its average and full list.
	 */
	private static HRMData hrmData = new HRMData();
	private VerticalSeekBar LightSeekBar = null;
	private ContentResolver cResolver;
	private Window window;
	Thread t1;
	static double n = 0;

	MyCount counter;
	/**
	 * Counts HRM packets received while recording whose value reached GoalHeartRate; it is added
	 * to the weekly goal total when the run is saved.
	 */
	int thisGoalVal = 0;

	/**
	 * Set in onStart from the exercise level and mAge; onStart runs after onActivityCreated, so
	 * mAge is already filled in by then.
	 */
	float GoalHeartRate = 0;

	/**
	 * Depends on onAttach having set activity first. It registers for HRM broadcasts before any
	 * view exists, then starts the distance thread and the 30-second display counter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHRM_MAC = DevInfoStore.getHrmMAC(activity);

		// Set up the intent filter for broadcasts from the services
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mBroadcastReceiver, makeIntentFilter());

		db = new DatabaseHelper(activity);

		// If the GPS provider is off, the user is sent to the location settings screen; the
		// fragment still carries on and starts the thread and the counter.
		if (!IsEnableGPS()) {
			Toast.makeText(UserSettingINI.getContext(), getString(R.string.please_turn_on_gps), Toast.LENGTH_LONG).show();
			Intent viewIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(viewIntent);
		}
		try {
			t1 = new Thread(this);
			t1.start();
			// s1 is still 0 here, so this first countdown finishes at once and its onFinish starts
			// the repeating 30-second MyCount.
			counter = new MyCount(s1, 1000);
			counter.start();
			boolMyCount = true;
		} catch (Exception ex) {
			if (ex != null)
				ex.printStackTrace();
		}

	}

	/**
	 * The receiver is unregistered here and the database is closed. counter holds the latest
	 * MyCount, because each onFinish replaces it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mBroadcastReceiver);
		if (db != null)
			db.closeDB();
		counter.cancel();
		// Ends the GPS sampling thread started in onCreate.
		boolMyCount = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bind services on start
		try {
			// Any exception here is printed and skipped, so if GoalHeartRate fails the services
			// are not bound on this start either.
			GoalHeartRate =  Utility.getGoalHeartRate(false,UserSettingINI.getExeLevel(), mAge.intValue());
			_BindService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbind services on stop
		try {
			// unbindService throws IllegalArgumentException for a connection that is not bound, so
			// it is ignored here.
			_UnBindService();
		} catch (IllegalArgumentException e) {
		}

	}

	/**
	 * Must run before onCreate, which uses activity for the MAC lookup, the receiver and the
	 * database. The cast requires the host to be a HomeStartActivity.
	 */
	public void onAttach(Activity activity) {
		this.activity = (HomeStartActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.running_fragment, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Long BirthDayL = UserSettingINI.getBirthDay();
		Utility.getDateBirthday(BirthDayL);
		
		Date bt = new Date(BirthDayL);
		// Date counts years from 1900 and months from zero. getAge expects months from zero, the
		// same as Calendar.MONTH.
		int y = bt.getYear() + 1900;
		int m = bt.getMonth();
		int d = bt.getDate();
		mAge = (float) getAge(y, m, d);

		mWeight = UserSettingINI.getWeight();

		setWidget();

		// 依記錄狀態初始化或還原畫面
		if (RecordState == RECORD_STATE_STOP) {
			// Only a stopped state starts a fresh record and sample list; the other states keep
			// the static ones so the run can continue.
			newRecord = new Record(true);
			hrmData = new HRMData();
			setDefault();
		} else if (RecordState == RECORD_STATE_PLAYING) {
			runningPause.setVisibility(View.VISIBLE);
			restoreValue(newRecord);
		} else if (RecordState == RECORD_STATE_LOCK) {
			LockUI();
			restoreValue(newRecord);
		} else {
			restoreValue(newRecord);
			runningPause.setVisibility(View.GONE);
		}
		try {

			boolMyCount = true;

		} catch (Exception ex) {
			if (ex != null)
				ex.printStackTrace();
		}

	}

	/**
	 * Resets the counters shown on screen. BPM shows the record's value only while an HRM device
	 * is connected, and "--" otherwise.
	 */
	private void setDefault() {
		runningKm.setText("0");
		runningCal.setText("0");
		runningTime.setText("00:00:00");
		if (HrmIsConnect()) {
			if (newRecord != null) {
				if (runningHealthBPM != null)
					runningHealthBPM.setText(newRecord.Bpm);
			}
		} else {
			if (runningHealthBPM != null)
				runningHealthBPM.setText("--");
		}

	}

	private void setWidget() {

		runningTime = (TextView) getView().findViewById(R.id.running_timer);
		runningHealthBPM = (TextView) getView().findViewById(
				R.id.running_health_bpm);
		runningStatus = (ImageView) getView().findViewById(
				R.id.running_health_status);
		runningPlay = (ImageView) getView().findViewById(R.id.running_play);
		runningStop = (ImageView) getView().findViewById(R.id.running_stop);
		// 建立 runningPause (暫停)
		runningPause = (ImageView) getView().findViewById(R.id.imageViewPause);
		runningKm = (TextView) getView().findViewById(R.id.running_km);
		runningCal = (TextView) getView().findViewById(R.id.running_cal);
		LightSeekBar = (VerticalSeekBar) getView().findViewById(R.id.seekBar1);
		icon = (ImageView) getView().findViewById(R.id.imageView3);
		// 初始化值
		LightSeekBar.setProgress(getLightVal());

		// getLightVal, called just above, also caches cResolver and window, which this listener
		// needs, so the order must stay.
		LightSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Each move writes the system-wide brightness and also the current
						// window's brightness, so the change shows at once.
						Settings.System.putInt(cResolver,
								Settings.System.SCREEN_BRIGHTNESS, progress);
						WindowManager.LayoutParams layoutpars = window
								.getAttributes();
						// Maps the 0 to 255 setting to the window's 0 to 1 range; for example,
						// progress 128 gives about 0.502.
						layoutpars.screenBrightness = progress / (float) 255;
						window.setAttributes(layoutpars);
					}
				});
		runningPlay.setOnClickListener(playListener);
		runningStop.setOnClickListener(stopListener);
		runningPause.setOnClickListener(pauseListener);
		runningStatus.setOnClickListener(new View.OnClickListener() {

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

		viewLockBar = (SlideToUnlock) getView().findViewById(
				R.id.slidetounlock);
		viewLockBar.setOnUnlockListener(this);
	}

	/**
	 * Starts or resumes recording from any state other than PLAYING. It starts both services,
	 * starts the stopwatch, arms the 5-second auto-lock and disables the drawer until stop.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (RecordState != RECORD_STATE_PLAYING) {
				UserSettingINI.setRecording(true);
				RecordState = RECORD_STATE_PLAYING;

				if (mHrmService != null) {
					mHrmService.SetStart(true);
				}
				if (mGPSService != null) {
					mGPSService.Start();
				}
				// 按下play 將(暫停)顯示
				runningPause.setVisibility(View.VISIBLE);
				// MSG_START_TIMER starts the stopwatch and the once-a-second update loop in
				// mHandler.
				mHandler.sendEmptyMessage(MSG_START_TIMER);
				startLock();
				activity.optionR.setAlpha(140);
				// 取消抽屜功能
				activity.optionD.setClickable(false);

			}
		}
	};

	// 按下暫停
	private View.OnClickListener pauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (RecordState != RECORD_STATE_PAUSE) {
				RecordState = RECORD_STATE_PAUSE;
				if (mHrmService != null) {
					mHrmService.SetStart(false);
				}
				if (mGPSService != null) {
					mGPSService.Pause();
				}
				mHandler.sendEmptyMessage(MSG_PAUSE_TIMER);
				// 按下暫停 將(暫停)隱藏
				runningPause.setVisibility(View.GONE);
				// Cancels a pending auto-lock, so a paused screen never locks itself.
				stopLock();
			}
		}
	};

	/**
	 * Acts only while paused, so a run must be paused before it can be ended.
	 */
	private View.OnClickListener stopListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stop
			if (RecordState == RECORD_STATE_PAUSE) {
				UserSettingINI.setRecording(false);
				RecordState = RECORD_STATE_STOP;
				if (mHrmService != null) {
					mHrmService.SetStart(false);
				}
				// The GPS points are copied before Stop, and the copy is what _SaveRecord writes. It
				// is empty without the GPS service.
				LocationData = new ArrayList<LocationEx>();
				if (mGPSService != null) {
					LocationData.addAll(mGPSService.GetLocateData());
					mGPSService.Stop();
				}
				activity.optionR.setAlpha(255);
				activity.optionD.setClickable(true);
				mHandler.sendEmptyMessage(MSG_PAUSE_TIMER);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.save_msg);
				builder.setTitle(getString(R.string.save))

				.setPositiveButton(getString(R.string.save),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Saving happens off the UI thread behind a spinner. The goal
								// update and navigation are posted back to the UI thread because
								// they touch views and start activities.
								final ProgressDialog PD = DialogCreater
										.createProgressSpinnerDialog(
												getActivity(), null,
												getString(R.string.processing));

								new Thread(
										new Runnable() {

											@Override
											public void run() {
												// Runs before the UI-thread block below writes the
												// weekly goal, so the record's goal field already
												// includes this run's thisGoalVal.
												_SaveRecord(false,
														timer.getElapsedTime());
												getActivity().runOnUiThread(
														new Runnable() {

															@Override
															public void run() {
																// The weekly goal setting is read as "prefix:count";
																// the count must parse as an integer, and the prefix
																// is kept as it is.
																String[] goalA = UserSettingINI.getWeekGoalVal().split(":");
																Integer AllGoalVal = thisGoalVal
																		+ Integer
																				.parseInt(goalA[1]);
																String ret_goal = goalA[0]
																		+ ":"
																		+ AllGoalVal;
																UserSettingINI.setWeekGoalVal(ret_goal);
																
																// The goal screen opens only the first time the
																// total reaches GOAL_LIMIT; after that, and below
																// the limit, the user goes to tab 1.
																if (AllGoalVal >= GlobalFunc.GOAL_LIMIT && !UserSettingINI.getReachGoal()) {
																	UserSettingINI.setReachGoal(true);
																	
																	Intent intent = new Intent(activity,
																			GoalActivity.class);
																	startActivityForResult(
																			intent,
																			101);
																} else {
																	activity.switchCurrentTab(1);
																}
																
																// Clears the per-run totals and the distance anchor,
																// so the next run starts from zero; hrmData and
																// newRecord are replaced when the view is next
																// created in the STOP state.
																timer.reset();
																CurrentCal = 0f;
																thisGoalVal = 0;
																mLat = 0;
																mLong = 0;
																GpsKm = 0f;
																TotalBPM = 0f;
																TotalSpeed = 0f;
															}
														});
												PD.dismiss();
											}
										}).start();
							}
						});

				builder.setNegativeButton(getString(R.string.discard),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// 取消存檔跟回到首頁
								activity.setTab(StartFragment.class, "HomeStart");
								// Discarding goes home without writing anything, but it clears the
								// same per-run totals as saving.
								timer.reset();
								CurrentCal = 0f;
								thisGoalVal = 0;
								mLat = 0;
								mLong = 0;
								GpsKm = 0f;
								TotalBPM = 0f;
								TotalSpeed = 0f;
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};

	/**
	 * Flag 0 means neither service is created by binding; each connection only fires if that
	 * service is already running.
	 */
	private void _BindService() {

		// Bind HRM Service
		Intent service = new Intent(activity, HRMService.class);
		activity.bindService(service, mHRMServiceConnection, 0);

		// Bind GPS Service
		Intent gpsService = new Intent(activity, GPSService.class);
		activity.bindService(gpsService, mGPSServiceConnection, 0);

	}

	/**
	 * Called from onStop. If either connection was never bound, the IllegalArgumentException goes
	 * up to onStop, which ignores it.
	 */
	private void _UnBindService() {
		// UnBind HRM Service
		activity.unbindService(mHRMServiceConnection);
		// UnBind GPS Service
		activity.unbindService(mGPSServiceConnection);

	}

	/**
	 * Set and cleared by mHRMServiceConnection; null means SetStart calls are skipped and
	 * HrmIsConnect reports false.
	 */
	private HRMService.HRMBinder mHrmService = null;
	/**
	 * Volatile because the distance thread in run reads it while the service connection writes it
	 * on the main thread.
	 */
	private volatile GPSService.LocalBinder mGPSService = null;

	// Handles heart rate data, connection state, bond state and error
	// broadcasts.
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// 收到HRM資料
			if ("com.g.pulse.hrm.BROADCAST_HRM_DATA".equals(action)) {

				if (mAutoResetHandler.hasMessages(2))
					mAutoResetHandler.removeMessages(2);
				// Watchdog: each HRM packet pushes message 2 back 5 s. If packets stop for 5 s,
				// mAutoResetHandler clears the display and CurrentBPM, so the per-second sampler
				// records 0.
				mAutoResetHandler.sendEmptyMessageDelayed(2, 5000);

				Integer _value = intent.getIntExtra(
						"com.g.pulse.hrm.EXTRA_HRAM_VALUE", 0);
				runningHealthBPM.setText(_value.toString());

				// The display always shows the latest value, but CurrentBPM, the goal count and
				// the status bar only change while a run is playing or locked.
				if (RecordState == RECORD_STATE_PLAYING
						|| RecordState == RECORD_STATE_LOCK) {
					CurrentBPM = _value;

					// Counts packets, not seconds; each packet at or above the target adds one.
					if (GoalHeartRate <= _value)
						thisGoalVal++;

					// STATUS
					runningStatus.setImageDrawable(getResources().getDrawable(
							Utility.getHeartStateBar(_value, mAge.intValue())));
				}
			} else if ("com.g.pulse.hrm.BROADCAST_HRM_DATA2".equals(action)) {

				// This second data action refreshes only the display and the watchdog. It never
				// feeds CurrentBPM, so it adds nothing to calories, samples or the goal.
				if (mAutoResetHandler.hasMessages(2))
					mAutoResetHandler.removeMessages(2);
				mAutoResetHandler.sendEmptyMessageDelayed(2, 5000);

				Integer _value = intent.getIntExtra(
						"com.g.pulse.hrm.EXTRA_HRAM_VALUE", 0);
				runningHealthBPM.setText(_value.toString());

			} else if ("com.g.pulse.BROADCAST_CONNECTION_STATE".equals(action)) {
				int state = intent.getIntExtra(
						"com.g.pulse.EXTRA_CONNECTION_STATE",
						0);

				String dev_mac;

				// The device address is passed through, and the handlers only react when it
				// matches the stored HRM MAC.
				switch (state) {
				case BleProfileService.STATE_CONNECTED:
					dev_mac = intent
							.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
					onDeviceConnected(dev_mac);
					break;
				case BleProfileService.STATE_DISCONNECTED:
					dev_mac = intent
							.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
					onDeviceDisconnected(dev_mac);
					break;
				default:
					break;
				}

			} else if ("com.g.pulse.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
				intent.getBooleanExtra(
						"com.g.pulse.EXTRA_SERVICE_PRIMARY", false);
				intent.getBooleanExtra(
						"com.g.pulse.EXTRA_SERVICE_SECONDARY", false);
			} else if ("com.g.pulse.BROADCAST_BOND_STATE".equals(action)) {
				int state = intent.getIntExtra("com.g.pulse.EXTRA_BOND_STATE",
						BluetoothDevice.BOND_NONE);

				switch (state) {
				default:
					break;
				}

			} else if ("com.g.pulse.BROADCAST_ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.g.pulse.EXTRA_ERROR_MESSAGE");
				int errorCode = intent
						.getIntExtra("com.g.pulse.EXTRA_ERROR_CODE", 0);
				String dev_mac = intent
						.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
				onError(message, errorCode, dev_mac);

			}
		}
	};

	private ServiceConnection mHRMServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// On binding, a device that is already connected is shown at once through
			// onDeviceConnected.
			HRMService.HRMBinder bleService = mHrmService = (HRMService.HRMBinder) serviceBinder;

			if (bleService.isDevConnected()) {
				onDeviceConnected(bleService.getDeviceAddress());
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			mHrmService = null;
		}

	};

	/**
	 * Shows "0" until the first data packet arrives. The stored MAC is read again on each call,
	 * and a null address simply does not match.
	 */
	public void onDeviceConnected(String dev_mac) {

		if (DevInfoStore.getHrmMAC(activity).equals(dev_mac))
			if (runningHealthBPM != null) {
				runningHealthBPM.setText("0");
			}
	}

	/**
	 * Any exception is printed and dropped, so a bad address never stops the broadcast receiver.
	 */
	public void onDeviceDisconnected(String dev_mac) {
		try {
			if (DevInfoStore.getHrmMAC(activity).equals(dev_mac)) {
				if (runningHealthBPM != null)
					runningHealthBPM.setText("--");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True only with a bound HRM service that reports a connected device; restoreValue, setDefault
	 * and the watchdog use it to choose "0" or "--".
	 */
	private Boolean HrmIsConnect() {
		if (mHrmService != null && mHrmService.isDevConnected())
			return true;
		else
			return false;
	}

	/**
	 * Every error broadcast is handled as a disconnect of the named device.
	 */
	public void onError(String message, int errorCode, String dev_mac) {
		onDeviceDisconnected(dev_mac);
	}

	/**
	 * These are the six local actions the receiver handles; the filter is registered in onCreate
	 * and removed in onDestroy.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.g.pulse.hrm.BROADCAST_HRM_DATA");
		intentFilter.addAction("com.g.pulse.hrm.BROADCAST_HRM_DATA2");
		intentFilter.addAction("com.g.pulse.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("com.g.pulse.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("com.g.pulse.BROADCAST_BOND_STATE");
		intentFilter.addAction("com.g.pulse.BROADCAST_ERROR");

		return intentFilter;
	}

	/* GPS SERVICE */
	public boolean IsEnableGPS() {
		LocationManager locationManager;
		locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		// Checks only the GPS provider; network location does not count.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Gives the calories for one second at a given heart rate. With weight 70 and age 30, Val1 is
	 * about 0.005437 and MHR is 187. At 150 BPM, Val2/Val3 = 72/109 ≈ 0.661, the bracket is 3.5 +
	 * 0.9·0.661·46.334 ≈ 31.05, and the result is about 0.169 per tick.
	 */
	private Float GetCal_FromHeartRate(Float BPM) {
		Float ret = 0f;
		try {
			if (BPM == 0) {
				ret = 0f;
				return ret;
			}
			Float Val1 = (mWeight) / 60 / 1000 * 4.66f;
			Float AveHR = BPM;
			Float Val2 = AveHR - 78f;
			Float MHR = 208f - 0.7f * mAge;
			Float Val3 = (MHR - 78f);
			Float Val4 = 46.334f;
			ret = Val1 * (3.5f + 0.9f * (Val2 / Val3) * Val4);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Low heart rates can make the bracket negative, so the result is clamped at zero and
		// never lowers the calorie total.
		if (ret < 0f)
			ret = 0f;
		return ret;
	}

	/**
	 * Gives the calories for one second from speed in km/h. At 70 kg and 8 km/h, METs is 9.8, so
	 * 70·9.8/3600·1.034 ≈ 0.197.
	 */
	private Float GetCal_FromSpeed(Float _Speed) {
		Float ret = 0f;
		try {
			float mets = GetMETS(_Speed);
			ret = (mWeight) * mets / 3600 * 1.034f;

		} catch (Exception ex) {

			ex.printStackTrace();

		}
		if (ret < 0f)
			ret = 0f;
		return ret;
	}

	/**
	 * Looks up a METs value from a speed band. Zero or negative speed gives 0, so standing still
	 * with no heart rate burns nothing.
	 */
	private float GetMETS(float aspeed)
	// speed is km/hr
	{
		if (aspeed <= 0)
			return 0f;
		if (aspeed <= 6.4f)
			return 3.5f;
		if ((6.4f < aspeed) && (aspeed <= 9.6))
			return 9.8f;
		if ((9.6f < aspeed) && (aspeed <= 12.8f))
			return 11.8f;
		if ((12.8f < aspeed) && (aspeed <= 16))
			return 14.5f;
		if ((16 < aspeed) && (aspeed <= 19.2f))
			return 19f;
		if ((19.2f < aspeed) && (aspeed <= 22.4f))
			return 23f;

		// Speeds above 22.4 km/h fall back to the lowest band, 3.5.
		return 3.5f;
	}

	private ServiceConnection mGPSServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			mGPSService = (GPSService.LocalBinder) serviceBinder;
		}

		public void onServiceDisconnected(ComponentName className) {

		}

	};

	/**
	 * Filled only by the stop button with a copy of the GPS points, and read by _SaveRecord.
	 */
	ArrayList<LocationEx> LocationData = null;
	/**
	 * Running calorie total, increased by one per-second estimate on each timer tick while
	 * recording.
	 */
	Float CurrentCal = 0.0f;

	/**
	 * Turns milliseconds into hh:mm:ss. Minutes come from the fractional hour, rounded half-up to
	 * absorb float error. For example, 3725000 ms gives s=5, mf≈1.0333, d≈2.0 and m=2, so the
	 * result is "01:02:05".
	 */
	private String GetWatchTime(long _in) {
		Long seconds = _in / 1000;
		int s = (seconds.intValue() % 60);
		int mi = (seconds.intValue() - s) / 3600;
		float mf = (float) (seconds.intValue() - s) / 3600F;
		float d = (mf - mi) * 60;
		int m = (new BigDecimal(d).setScale(0,
				BigDecimal.ROUND_HALF_UP)).intValue();
		int h = (int) (seconds / 3600);
		return new StringBuilder()
				.append(String.format("%02d", h)).append(":")
				.append(String.format("%02d", m)).append(":")
				.append(String.format("%02d", s)).toString();

	}

	/**
	 * Age in whole years against today. Months are zero-based, and a birthday not yet reached this
	 * year takes one year off.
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
		// A birth date after today throws, and onActivityCreated does not catch it.
		if (a < 0) {
			throw new IllegalArgumentException("Age < 0");
		}
		return a;

	}

	/**
	 * Refills the display from a record and the stopwatch after the view is recreated mid-run.
	 * Calories come from the field CurrentCal, not from the record.
	 */
	private void restoreValue(Record _value) {

		// KM
		Float TotalDistance = Float.parseFloat(_value.TotalDistance);
		// Stored distances above 9999999 have that amount removed before display.
		if (TotalDistance > 9999999.0) {
			TotalDistance = TotalDistance - 9999999f;
		}

		String totalDistanceString = String.format("%.1f", TotalDistance / 1000);
		// Values of five characters or fewer keep one decimal; for example, 1234567 m becomes
		// "1234.6", which is six characters, so it shows as "1235".
		if (totalDistanceString.length() > 5) {
			totalDistanceString = String.format("%.0f", TotalDistance / 1000);
		}

		runningKm.setText(totalDistanceString);

		// Cal
		runningCal.setText(String.format("%.0f", CurrentCal));

		// BPM
		if (HrmIsConnect()) {
			if (runningHealthBPM != null)
				runningHealthBPM.setText(_value.Bpm);
		} else {
			if (runningHealthBPM != null)
				runningHealthBPM.setText("--");
		}
		// Time
		runningTime.setText(GetWatchTime(timer.getElapsedTime()));

	}

	/**
	 * Fills the static newRecord and inserts it. Any exception, such as a bad weekly goal string,
	 * is printed and the record is not saved.
	 */
	private void _SaveRecord(Boolean BikeType, Long t_time) {
		try {
			newRecord.BikeType = BikeType.toString();
			// Adding one second keeps the divisor non-zero for runs shorter than a second.
			Long secTime = t_time / 1000 + 1;
			newRecord.Bpm = hrmData.GetAvgHR().toString();
			newRecord.AllBpm = hrmData.getAllHRM();
			// TotalSpeed adds one km/h sample per tick, so this is the average speed, not a peak;
			// for example, 5409 over 601 gives 9.0.
			newRecord.MaxSpeed = "" + TotalSpeed / secTime.intValue();
			// Distance is stored in metres, while GpsKm holds kilometres.
			newRecord.TotalDistance = "" + GpsKm * 1000f;

			newRecord.Total_time = t_time.toString();
			newRecord.CreatedDate = DatabaseHelper.getDateTime();
			// Same parsing as the save dialog; it needs a colon and an integer after it.
			String[] goalA = UserSettingINI.getWeekGoalVal().split(":");
			Integer AllGoalVal = thisGoalVal + Integer.parseInt(goalA[1]);
			newRecord.goal = String.format("%d", AllGoalVal);
				
			
			// 儲存 PathData
			String PathData = "";
			// Flattens the points into "lat,long,lat,long,…" with no separator between points
			// beyond the commas.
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
			// With no GPS points, PathData keeps whatever the record already held.
			if (LocationData.size() > 0) {
				newRecord.PathData = PathData;
			}
			newRecord.Cal = String.format("%.0f", CurrentCal);
			db.createRecord(newRecord);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread. MSG_UPDATE_TIMER reschedules itself every REFRESH_RATE ms, and
	 * MSG_PAUSE_TIMER breaks that chain.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_TIMER:
				timer.start(); // start timer
				mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
				break;

			case MSG_UPDATE_TIMER:
				if ((RecordState == RECORD_STATE_PLAYING)
						|| (RecordState == RECORD_STATE_LOCK)) {
					runningTime.setText(GetWatchTime(timer.getElapsedTime()));
					// Rescheduled before the sampling below, and only while playing or locked, so
					// any other state ends the loop on its next tick.
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER,
							REFRESH_RATE);

					float BPM = 0;
					Float NowSpeed = 0f;
					// BPM is read from the on-screen text; "0" and "--" both count as no heart
					// rate.
					String tmp = runningHealthBPM.getText().toString();
					if (!tmp.equals("0") && !tmp.equals("--"))
						BPM = Float.parseFloat(runningHealthBPM.getText()
								.toString());

					Location location = (mGPSService != null) ? mGPSService.GetLastLocation() : null;
					NowSpeed = 0f;
					long CurrentTimeMillis = System.currentTimeMillis();
					// A fix older than 3 s counts as standing still; otherwise the location speed
					// in m/s is turned into km/h by multiplying by 3.6.
					if ((CurrentTimeMillis
							- ((location != null) ? location.getTime() : 0)) > 3000) {
						NowSpeed = 0f;
						TotalSpeed = TotalSpeed + NowSpeed;
					} else {
						NowSpeed = (((location != null) ? location.getSpeed()
								: 0f) * 3.6f);
						TotalSpeed = TotalSpeed + NowSpeed;

					}

					Float cal;
					// Above 70 BPM, calories come from heart rate; at or below it, including with
					// no sensor, they come from GPS speed.
					if (BPM > 70f) { // 有心率
						cal = GetCal_FromHeartRate(BPM);
						CurrentCal = CurrentCal + cal;

					} else { // 沒有心率
						cal = GetCal_FromSpeed(NowSpeed);
						CurrentCal = CurrentCal + cal;
					}

					TotalBPM = TotalBPM + CurrentBPM;
					// Samples CurrentBPM once per tick, so the saved average is per second and
					// includes zeros after the watchdog fires.
					hrmData.add((int) CurrentBPM);

					runningCal.setText(String.format("%.0f", CurrentCal));
				}

				break;

			// Stops the tick chain and freezes the stopwatch. Stop also uses this before its save
			// dialog, so timer.getElapsedTime stays fixed while saving.
			case MSG_PAUSE_TIMER:
				mHandler.removeMessages(MSG_UPDATE_TIMER); // no more updates.
				timer.pause(); // stop timer
				runningTime.setText(GetWatchTime(timer.getElapsedTime()));
				// 暫停跑時間
				break;

			default:
				break;
			}
		}
	};

	/* Start Timer Function */
	Stopwatch timer = new Stopwatch(); // create a stopwatch instance
	/**
	 * These message codes belong to mHandler; mAutoResetHandler and mAutoLockHandler use their own
	 * codes.
	 */
	final int MSG_START_TIMER = 0;
	final int MSG_PAUSE_TIMER = 1;
	final int MSG_UPDATE_TIMER = 2;
	final int REFRESH_RATE = 1000;

	/* End Timer Function */
	Handler mAutoResetHandler = new Handler() {

		// Fires 5 s after the last HRM packet. It shows "0" or "--" depending on the connection,
		// resets the status bar and sets CurrentBPM to zero.
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 2) {
				if (HrmIsConnect()) {
					if (runningHealthBPM != null)
						runningHealthBPM.setText("0");
				} else {
					if (runningHealthBPM != null)
						runningHealthBPM.setText("--");
				}

				runningStatus.setImageDrawable(getResources().getDrawable(
						R.drawable.health_under55));
				CurrentBPM = 0;
			}
			super.handleMessage(msg);

		}
	};

	/**
	 * Any message locks the screen; startLock only ever sends code 1, 5 s after play or unlock.
	 */
	Handler mAutoLockHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			LockUI();
			RecordState = RECORD_STATE_LOCK;
			super.handleMessage(msg);
		}
	};

	/**
	 * The previous GPS fix. Zero means it is not yet set, so the first fix is used as its own
	 * start point and adds no distance.
	 */
	private double mLat, mLong;
	private float GpsKm = 0;

	private Location lastLocation = new Location("");

	/**
	 * The background loop that ends when onDestroy clears boolMyCount. It writes GpsKm, which
	 * MyCount.onTick shows and _SaveRecord stores.
	 */
	@Override
	public void run() {
		// 用來切換是否計數
		while (boolMyCount) {

			// With no GPS binder, the loop goes round again at once without sleeping.
			if ((mGPSService == null))
				continue;

			// keep the coordinates of the lasttest point
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Location location = mGPSService.GetLastLocation();
			if (location == null)
				continue;
			double nowLat = location.getLatitude();// 北緯
			double nowLong = location.getLongitude();// 東經
			if (mLat == 0) {
				mLat = nowLat;
			}
			if (mLong == 0) {
				mLong = nowLong;
			}

			// 公里
			float[] result = new float[1];
			// Accumulates straight-line distance between consecutive fixes, sampled about once per
			// second on this background thread, only while a run is recorded; the last point
			// still moves, so resuming after a pause adds no jump.
			Location.distanceBetween(mLat, mLong, nowLat, nowLong, result);
			if (RecordState == RECORD_STATE_PLAYING || RecordState == RECORD_STATE_LOCK)
				GpsKm = GpsKm + result[0] / 1000;
			mLat = nowLat;
			mLong = nowLong;
		}
	}

	/**
	 * Volatile so that the clear in onDestroy is seen by the distance thread.
	 */
	volatile boolean boolMyCount = true;

	/**
	 * Repeats every 30 seconds and starts itself again from onFinish. Each one-second tick
	 * refreshes the distance display from GpsKm.
	 */
	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The new countdown replaces counter, so onDestroy cancels whichever one is running.
			counter = new MyCount(30 * 1000, 1000);
			counter.start();
			n = n + 1;

		}

		@Override
		public void onTick(long millisUntilFinished) {
			s1 = millisUntilFinished;

			// r1 is the number of whole seconds gone in the current 30-second cycle; for example,
			// 12000 ms left gives 18.
			r1 = (30 * 1000 - s1) / 1000;

			// This overwrites the distance shown by restoreValue or setDefault within a second,
			// using km with one decimal.
			runningKm.setText(String.format("%.1f", GpsKm));

		}

	}

	/**
	 * s1 starts at 0 for the first countdown and then holds the milliseconds left in the current
	 * cycle.
	 */
	Long s1 = 0L, r1 = 0L;

	// 鎖屏
	public void stopLock() {
		// Removes every pending auto-lock message, so pausing cannot be followed by a delayed
		// lock.
		if (mAutoLockHandler != null) {
			while (mAutoLockHandler.hasMessages(1))
				mAutoLockHandler.removeMessages(1);
		}
	}

	/**
	 * Restarts the 5-second auto-lock, so repeated calls only ever leave one pending message.
	 */
	public void startLock() {

		if (mAutoLockHandler != null) {
			if (mAutoLockHandler.hasMessages(1))
				mAutoLockHandler.removeMessages(1);
			mAutoLockHandler.sendEmptyMessageDelayed(1, 5000);
		}
	}

	/**
	 * Shows the controls again and hides the slider; it also cancels any pending lock so the
	 * screen does not relock before startLock rearms it.
	 */
	public void unLock() {

		if (mAutoLockHandler != null) {

			if (mAutoLockHandler.hasMessages(1))
				mAutoLockHandler.removeMessages(1);

			viewLockBar.setVisibility(View.GONE);

			runningStatus.setEnabled(true);
			LightSeekBar.setEnabled(true);
			icon.setEnabled(true);
			runningPause.setVisibility(View.VISIBLE);
			runningPlay.setVisibility(View.VISIBLE);
			runningStop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlocking always goes back to PLAYING, then rearms the 5-second auto-lock.
	 */
	@Override
	public void onUnlock() {
		RecordState = RECORD_STATE_PLAYING;
		unLock();
		viewLockBar.reset();
		startLock();
	}

	/**
	 * Hides the play, pause and stop buttons and disables the brightness bar and info icons, so
	 * only the slider can be used while locked.
	 */
	private void LockUI() {
		viewLockBar.setVisibility(View.VISIBLE);
		runningStatus.setEnabled(false);
		LightSeekBar.setEnabled(false);
		icon.setEnabled(false);
		runningPause.setVisibility(View.GONE);
		runningPlay.setVisibility(View.GONE);
		runningStop.setVisibility(View.GONE);
	}

	// 調整螢幕亮度
	private int getLightVal() {
		// Also caches cResolver and window for the seek bar listener. It forces manual brightness
		// mode first, so the value read here is the one the slider controls.
		int val = 0;
		cResolver = activity.getContentResolver();
		window = activity.getWindow();

		// To handle the auto
		Settings.System.putInt(cResolver,
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Get the current system brightness
		try {
			// Returns 0 if the brightness setting cannot be read.
			val = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);

		} catch (Settings.SettingNotFoundException e) {
			// Throw an error case it couldn't be retrieved
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}

		return val;
	}
}
