/*
 * Starts the Bluetooth heart-rate and bike services, a GPS service and one more service, and binds
 * to the first two. It then builds a four-tab host whose first tab switches between a start
 * fragment, a bike fragment and a running fragment. HomeState records which of these fills the
 * first tab. On each tab change it decides the header icon and whether the recording screen is
 * locked or unlocked. While the bike or running fragment's class-wide RecordState is playing, any
 * touch on the first tab asks that fragment to lock. While RecordState is the lock state, tab
 * touches, the switch icons and the logout menu are ignored. onStart rolls the stored weekly goal
 * over when the calendar week changes.
 */
package com.g.pulse;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.g.pulse.alarm.AlarmFragment;
import com.g.pulse.alarm.BLEProximityService;
import com.g.pulse.bike.BikeFragment;
import com.g.pulse.bike.BikeService;
import com.g.pulse.detail.DetailFragment;
import com.g.pulse.global.CustomProgressDialog;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.global.DialogCreater;
import com.g.pulse.hrm.HRMService;
import com.g.pulse.hrm.RunningFragment;
import com.g.pulse.setting.SettingFragment;
import com.g.pulse.setting.UserSettingINI;

import java.util.ArrayList;
import java.util.Calendar;

public class HomeStartActivity extends FragmentActivity {

	/**
	 * Opens the popup menu with logout, web page and exit entries.
	 */
	private ImageView logOut = null;

	/**
	 * HomeIcon shows exactly one of these header icons; the tab-change listener may hide them all.
	 * B, R and S switch the first tab through opListener, and D asks to clear data.
	 */
	public ImageView optionB = null;
	public ImageView optionR = null;
	public ImageView optionS = null;
	public ImageView optionA = null;
	public ImageView optionD = null;
	public TextView title = null;

	/**
	 * Values for HomeState naming what fills the first tab: start, bike, running, or anything
	 * else. setTab writes HomeState, and the tab listener reads it to choose which fragment to
	 * lock or unlock.
	 */
	int HS_S = 0;
	int HS_B = 1;
	int HS_R = 2;
	int HS_D = 3;
	int HomeState = HS_S;

	private static final int REQUEST_ENABLE_BLT = 2;// 开启蓝牙的requestCode = 2

	/**
	 * Stays null when onCreate leaves early for a device without BLE; onDestroy checks this before
	 * stopping and unbinding services.
	 */
	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_start);

		// finish() does not leave onCreate, so a device without BLE leaves here, before the
		// Bluetooth check and the service, tab and view setup.
		ensureBLESupported();
		if (isFinishing()) {
			return;
		}
		// When Bluetooth is off, the system enable request is shown, but setup carries on without
		// waiting for the user's answer.
		if (!isBLEEnabled()) {
			showBLEDialog();
		}

		// 服務
		_StartService(BikeService.class,
				DevInfoStore.getBikeMAC(HomeStartActivity.this),
				UserSettingINI.getBikeEnable());
		_StartService(HRMService.class,
				DevInfoStore.getHrmMAC(HomeStartActivity.this),
				UserSettingINI.getHrmEnable());
		// The GPS service and the service started below get no extras, unlike the two device
		// services above.
		Intent service = new Intent(this, GPSService.class);
		startService(service);
		// Binding with flags 0 does not create a service by itself; the startService calls above
		// create them. Each connection callback then asks its service to reconnect when that
		// device is enabled in the settings.
		_BindHRMService(DevInfoStore.getHrmMAC(HomeStartActivity.this));
		_BindBikeService(DevInfoStore.getBikeMAC(HomeStartActivity.this));

		Intent myIntent = new Intent(this, NickyService.class);
		this.startService(myIntent);

		// The host must be set up before setTab at the end of this method, which clears and
		// rebuilds every tab.
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		restoreActionBar();

		logOut = (ImageView) findViewById(R.id.imageButtonLogout);
		logOut.setOnClickListener(logoutListener);

		optionB = (ImageView) findViewById(R.id.imageViewB);
		optionB.setOnClickListener(opListener);

		optionS = (ImageView) findViewById(R.id.imageViewS);
		optionS.setOnClickListener(opListener);

		optionR = (ImageView) findViewById(R.id.imageViewR);
		optionR.setOnClickListener(opListener);

		optionA = (ImageView) findViewById(R.id.imageViewA);
		optionA.setOnClickListener(opAListener);

		optionD = (ImageView) findViewById(R.id.imageViewD);
		optionD.setOnClickListener(opDListener);

		title = (TextView) findViewById(R.id.textViewTit);

		// The first tab starts with StartFragment, which sets HomeState to HS_S and shows only
		// optionS.
		setTab(StartFragment.class, "HomeStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nothing was started or bound when onCreate left early.
		if (tabHost == null) {
			return;
		}
		// Each _StopService call also dismisses any progress dialog still open.
		_StopService(BikeService.class);
		_StopService(HRMService.class);
		_StopService(GPSService.class);
		unbindService(mHRMServiceConnection);
		unbindService(mBikeServiceConnection);

		_StopService(BLEProximityService.class);

	}

	// 加入分类标签
	public void setTab(Class<?> home, String specName) {
		// Rebuilds all four tabs. Only the first tab's fragment class and tag change, and the
		// fragment lookups by "BikeFragment" or "RunningFragment" depend on that tag.
		tabHost.clearAllTabs();
		View view1 = CreateTabItemView(HomeStartActivity.this,
				R.drawable._4_1_home);
		tabHost.addTab(tabHost.newTabSpec(specName).setIndicator(view1), home,
				null);
		View view2 = CreateTabItemView(HomeStartActivity.this,
				R.drawable._4_1_record);
		tabHost.addTab(
				tabHost.newTabSpec("Detail").setIndicator(view2),
				DetailFragment.class, null);
		View view3 = CreateTabItemView(HomeStartActivity.this,
				R.drawable._4_1_alarm);
		tabHost.addTab(tabHost.newTabSpec("Alarm").setIndicator(view3),
				AlarmFragment.class, null);
		View view4 = CreateTabItemView(HomeStartActivity.this,
				R.drawable._4_1_setting);
		tabHost.addTab(
				tabHost.newTabSpec("Setting").setIndicator(view4),
				SettingFragment.class, null);
		tabHost.setOnTabChangedListener(tabChangeListener);

		// Any class other than the three named gives HS_D. For example, setTab(BikeFragment.class,
		// "BikeFragment") gives HS_B and shows only optionB.
		if (home.equals(StartFragment.class)) {
			HomeState = HS_S;
			HomeIcon(HomeState);
		} else if (home.equals(BikeFragment.class)) {
			HomeState = HS_B;
			HomeIcon(HomeState);
		} else if (home.equals(RunningFragment.class)) {
			HomeState = HS_R;
			HomeIcon(HomeState);
		} else {
			HomeState = HS_D;
			HomeIcon(HomeState);
		}

		updateTab(tabHost);
	}

	/**
	 * Runs after each tab switch. It hides every header icon and clears the title, then unlocks
	 * the first tab's recording screen for the other tabs. On a return to the first tab, it locks
	 * the screen again if recording is playing.
	 */
	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			// Makes the options panel menu rebuild for the new tab.
			getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
			updateTab(tabHost);
			if (true) {
				optionB.setVisibility(View.GONE);
				optionR.setVisibility(View.GONE);
				optionS.setVisibility(View.GONE);
				optionA.setVisibility(View.GONE);
				optionD.setVisibility(View.GONE);

				title.setText("");

				// Tab ids come from the specs in setTab. The first tab's id varies ("HomeStart",
				// "BikeFragment" or "RunningFragment"), so it always reaches the final branch.
				if (tabId.equals("Detail")) {
					_stopLock(HomeState);
					title.setText(getString(R.string.record1));
				} else if (tabId.equals("Alarm")) {
					_stopLock(HomeState);
					// optionA stays hidden here; only its image follows the alarm sound setting.
					optionA.setVisibility(View.GONE);
					if (UserSettingINI.getAlarmSoundEnable()) {
						optionA.setImageDrawable(getResources().getDrawable(
								R.drawable._4_3_alarm_icon));
					} else {
						optionA.setImageDrawable(getResources().getDrawable(
								R.drawable._6_2_unlock));
					}
				} else if (tabId.equals("Setting")) {
					_stopLock(HomeState);
					// The settings tab shows optionD, the clear-data icon, and a title.
					HomeIcon(HS_D);
					title.setText(getString(R.string.setup1));
				} else {
					// Back on the first tab, the icon for the current HomeState returns and a
					// playing recording is locked.
					_startLock(HomeState);
					HomeIcon(HomeState);
				}
			}
		}
	};

	int mState = 0;
	/**
	 * Set whenever a BikeFragment attaches, in onAttachFragment.
	 */
	BikeFragment mBikeFragment = null;

	/**
	 * Shows the S, B or R icon for the matching state, and shows optionD for any other value.
	 */
	private void HomeIcon(int state) {
		if (state == HS_S) {
			optionB.setVisibility(View.GONE);
			optionR.setVisibility(View.GONE);
			optionS.setVisibility(View.VISIBLE);
			optionA.setVisibility(View.GONE);
			optionD.setVisibility(View.GONE);
		} else if (state == HS_B) {
			optionB.setVisibility(View.VISIBLE);
			optionR.setVisibility(View.GONE);
			optionS.setVisibility(View.GONE);
			optionA.setVisibility(View.GONE);
			optionD.setVisibility(View.GONE);
		} else if (state == HS_R) {
			optionB.setVisibility(View.GONE);
			optionR.setVisibility(View.VISIBLE);
			optionS.setVisibility(View.GONE);
			optionA.setVisibility(View.GONE);
			optionD.setVisibility(View.GONE);
		} else {
			optionB.setVisibility(View.GONE);
			optionR.setVisibility(View.GONE);
			optionS.setVisibility(View.GONE);
			optionA.setVisibility(View.GONE);
			optionD.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void updateTab(FragmentTabHost tabHost) {
	}

	/**
	 * Looks up the first tab's fragment by tag and calls stopLock. The call is skipped when the
	 * static RecordState already equals RECORD_STATE_LOCK, and nothing happens for HS_S or HS_D.
	 */
	private void _stopLock(int state) {
		if (state == HS_B) {
			BikeFragment fr = (BikeFragment) getSupportFragmentManager()
					.findFragmentByTag("BikeFragment");
			if (fr != null) {
				if (BikeFragment.RecordState == BikeFragment.RECORD_STATE_LOCK) {
					return;
				}
				fr.stopLock(); // 解除锁屏
			}
		} else if (state == HS_R) {
			RunningFragment fr = (RunningFragment) getSupportFragmentManager()
					.findFragmentByTag("RunningFragment");
			if (fr != null) {
				if (RunningFragment.RecordState == RunningFragment.RECORD_STATE_LOCK) {
					return;
				}
				fr.stopLock(); // 解除锁屏
			}
		}
	}

	/**
	 * Locks the bike or running fragment only while its RecordState is playing, so a paused or
	 * idle recording stays unlocked.
	 */
	private void _startLock(int state) {
		if (state == HS_B) {
			BikeFragment fr = (BikeFragment) getSupportFragmentManager()
					.findFragmentByTag("BikeFragment");
			if (fr != null) {
				if (BikeFragment.RecordState == BikeFragment.RECORD_STATE_PLAYING) {
					fr.startLock();
				}
			}
		} else if (state == HS_R) {
			RunningFragment fr = (RunningFragment) getSupportFragmentManager()
					.findFragmentByTag("RunningFragment");
			if (fr != null) {
				if (RunningFragment.RecordState == RunningFragment.RECORD_STATE_PLAYING) {
					fr.startLock();
				}
			}
		}
	}

	private CustomProgressDialog mProgressDialog;

	/**
	 * Replaces the action bar content with a custom layout and hides its title, logo and home
	 * affordance.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_view_home);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle("");
	}


	private View.OnClickListener logoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The menu is not shown at all while a recording screen is locked.
			if (IsLockRunningFragment() || IsLockBikeFragment()) {
				return;
			}

			PopupMenu popupMenu = new PopupMenu(HomeStartActivity.this, v);
			popupMenu.getMenuInflater().inflate(R.menu.popupmenu,
					popupMenu.getMenu());

			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(android.view.MenuItem item) {
							if (R.id.menu1 == item.getItemId()) {
									// Logout only proceeds when no recording is in progress;
									// otherwise this item does nothing.
									if(!UserSettingINI.getRecording()){
										// 停止鬧鐘聲
										UserSettingINI.setAlarmSoundEnable(false);
										// 識別狀態
										if (Session.getActiveSession() != null) {
											// Clears the Facebook token when a session is active,
											// then drops the session in either case.
											Session.getActiveSession()
													.closeAndClearTokenInformation();
										}
										Session.setActiveSession(null);
										
										UserSettingINI.setEmailLogin(false);
										
										Intent intent = new Intent(HomeStartActivity.this, LoginActivity.class);
										startActivity(intent);
										// Finishing here keeps Back on the login screen from
										// returning to this activity.
										finish();
									}
							} else if (R.id.menu2 == item.getItemId()) {
								// Opens the URL from resources in whichever app handles
								// ACTION_VIEW.
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(getString(R.string.gpulse_url)));
								startActivity(browserIntent);
							} else {
								// Any other item ends the process at once, so lifecycle callbacks
								// such as onDestroy do not run and the services are not stopped
								// here.
								System.exit(0);
							}
							return true;
						}
					});

			popupMenu.show();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu is empty.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Matches the exact class only; a subclass of BikeFragment would not be stored.
		if (fragment.getClass() == BikeFragment.class) {
			mBikeFragment = (BikeFragment) fragment;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);

	}

	public void switchCurrentTab(int tabId) {
		// The index is compared with the tab host's child view count; values not below it are
		// ignored.
		if (tabId < tabHost.getChildCount()) {
			tabHost.setCurrentTab(tabId);
		}
	}

	/**
	 * After one second, finds the first view in the window whose content description is the
	 * overflow text and sets its image. isBike chooses the bike image, and nothing happens if no
	 * such view exists.
	 */
	public void switchIcon(boolean isBike) {
		final String overflowDesc = getString(R.string.accessibility_overflow);
		final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		if (isBike) {
			decor.postDelayed(new Runnable() {
				@Override
				public void run() {
					final ArrayList<View> outViews = new ArrayList<View>();
					decor.findViewsWithText(outViews, overflowDesc,
							View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); if (outViews.isEmpty()) { return; } ((ImageButton) outViews
							.get(0)).setImageResource(R.drawable._4_start_bike);
				}
			}, 1000 /* delay */);
		} else {
			decor.postDelayed(new Runnable() {
				@Override
				public void run() {
					final ArrayList<View> outViews = new ArrayList<View>();
					decor.findViewsWithText(outViews, overflowDesc,
							View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
					if (outViews.isEmpty()) {
						return;
					}
					((ImageButton) outViews.get(0))
							.setImageResource(R.drawable._4_running_start);
				}
			}, 1000 /* delay */);
		}
	}

	private void ensureBLESupported() {
		// Without Bluetooth LE the activity shows a toast and finishes; onCreate checks
		// isFinishing right after this call.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	// 判斷藍芽是否開啟
	protected boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// Enabled only when an adapter exists and is switched on; a missing adapter counts as
		// disabled.
		return adapter != null && adapter.isEnabled();
	}

	// 顯示開啟藍芽的設定畫面
	protected void showBLEDialog() {
		Intent enableBluetooth = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBluetooth,
				REQUEST_ENABLE_BLT);
	}

	// 建立TAB-ITEM
	private View CreateTabItemView(Context context, int iconID) {

		// Each call inflates a fresh indicator view, because setTab rebuilds the tabs every time.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				(ViewGroup) null);

		ImageView iv = (ImageView) view.findViewById(R.id.imageViewTab);
		iv.setImageResource(iconID);

		// Swallow touches on the tabs while a recording screen is locked
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only down and move are consumed, and only while a fragment is locked; up and all
				// other actions go on to the tab.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					if (IsLockRunningFragment() || IsLockBikeFragment()) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});

		return view;
	}

	/**
	 * Each icon switches the first tab: tapping R goes to the bike fragment, tapping B goes to
	 * running, and tapping S goes to bike. The switch is refused while the fragment being checked
	 * is playing or paused; only the S case tells the user with a toast.
	 */
	private void switchHome(View v) {
		if (v.getId() == R.id.imageViewR) { // bike
			RunningFragment fr = (RunningFragment) getSupportFragmentManager()
					.findFragmentByTag("RunningFragment");
			if (fr != null) {
				if (RunningFragment.RecordState == RunningFragment.RECORD_STATE_PLAYING
						|| RunningFragment.RecordState == RunningFragment.RECORD_STATE_PAUSE) {
					return;
				}
			}
			switchIcon(true);
			setTab(BikeFragment.class, "BikeFragment");
		} else if (v.getId() == R.id.imageViewB) { // run
			BikeFragment fr = (BikeFragment) getSupportFragmentManager()
					.findFragmentByTag("BikeFragment");
			if (fr != null) {
				if (BikeFragment.RecordState == BikeFragment.RECORD_STATE_PLAYING
						|| BikeFragment.RecordState == BikeFragment.RECORD_STATE_PAUSE) {
					return;
				}
			}
			switchIcon(false);
			setTab(RunningFragment.class, "RunningFragment");
		} else if (v.getId() == R.id.imageViewS) { // start
			RunningFragment fr = (RunningFragment) getSupportFragmentManager()
					.findFragmentByTag("RunningFragment");
			if (fr != null) {
				if (RunningFragment.RecordState == RunningFragment.RECORD_STATE_PLAYING
						|| RunningFragment.RecordState == RunningFragment.RECORD_STATE_PAUSE) {
					// 請先結束記錄
					Toast.makeText(getApplicationContext(),
							getString(R.string.ps), Toast.LENGTH_LONG).show();
					return;

				}
			}

			switchIcon(true);
			setTab(BikeFragment.class, "BikeFragment");
		}
	}

	private View.OnClickListener opListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores taps while a recording screen is locked.
			if (IsLockRunningFragment() || IsLockBikeFragment()) {
				return;
			}
			switchHome(v);
		}
	};

	private View.OnClickListener opAListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			return;
		}
	};

	/**
	 * Shows a confirmation dialog with a listener that deletes every record through
	 * DatabaseHelper; the other action is null.
	 */
	private View.OnClickListener opDListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			DialogCreater.createConfirmDialog(
					HomeStartActivity.this, // Context
					null,
					getString(R.string.is_clear_data),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							(new DatabaseHelper(HomeStartActivity.this))
									.deleteAll();
						}
					}, null);
		}
	};

	// 服務與訊息
	private void _StartService(Class<?> serviceClass, String DEVICE_ADDRESS,
			Boolean doReConnect) {
		// Sends the device address and reconnect flag as extras. Any exception while starting is
		// printed and swallowed, so setup continues.
		try {
			Intent service = new Intent(this, serviceClass);
			service.putExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS",
					DEVICE_ADDRESS);
			service.putExtra("com.g.pulse.EXTRA_DEVICE_DO_RECONNECT",
					doReConnect);
			startService(service);
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the service and also dismisses any open progress dialog.
	 */
	private void _StopService(Class<?> serviceClass) {
		Intent service = new Intent(this, serviceClass);
		stopService(service);

		_DestroyDlg();
	}

	/**
	 * Shows a new connecting dialog and keeps it in mProgressDialog until _DestroyDlg dismisses
	 * it.
	 */
	private void _ShowDlg(String msg) {
		try {
			mProgressDialog = new CustomProgressDialog(this);
			CustomProgressDialog realInstance = mProgressDialog.create(this);
			realInstance
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {

						}
					});

			realInstance.setMessage(getString(R.string.connecting)).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void _DestroyDlg() {
		try {
			// Clearing the field makes repeated calls do nothing until a new dialog is shown.
			if (mProgressDialog != null) {
				mProgressDialog.Customdismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On connection, only the progress dialog is dismissed.
	 */
	public void onDeviceConnected() {
		_DestroyDlg();
	}

	/**
	 * Toasts the failure and dismisses the dialog; exceptions are printed and dropped.
	 */
	public void onDeviceDisconnected() {
		try {
			Toast.makeText(getApplicationContext(),
					getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
			_DestroyDlg();
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Back sends the user to the home screen instead of finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		// Launching the launcher intent puts the app in the background; this activity and its
		// bound services stay alive.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_DOWN:
			_lock();
			break;
		case MotionEvent.ACTION_MOVE:
			_lock();
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void _lock() {
		// Only the first tab (index 0) triggers locking; both fragments are checked because either
		// tag may be present.
		if (tabHost.getCurrentTab() == 0) {

			RunningFragment fr = (RunningFragment) getSupportFragmentManager()
					.findFragmentByTag("RunningFragment");
			if (fr != null) {
				if (RunningFragment.RecordState == RunningFragment.RECORD_STATE_PLAYING) {
					fr.startLock();
				}
			}

			BikeFragment fr2 = (BikeFragment) getSupportFragmentManager()
					.findFragmentByTag("BikeFragment");

			if (fr2 != null) {
				if (BikeFragment.RecordState == BikeFragment.RECORD_STATE_PLAYING) {
					fr2.startLock();
				}
			}
		}
	}

	/**
	 * True only when a fragment tagged "BikeFragment" exists and the class-wide RecordState is the
	 * lock state.
	 */
	private Boolean IsLockBikeFragment() {
		Boolean ret = false;

		BikeFragment fr2 = (BikeFragment) getSupportFragmentManager()
				.findFragmentByTag("BikeFragment");

		if (fr2 != null) {
			if (BikeFragment.RecordState == BikeFragment.RECORD_STATE_LOCK) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Same test as for the bike fragment, using the running fragment's tag and its static
	 * RecordState.
	 */
	private Boolean IsLockRunningFragment() {
		Boolean ret = false;

		RunningFragment fr = (RunningFragment) getSupportFragmentManager()
				.findFragmentByTag("RunningFragment");
		if (fr != null) {
			if (RunningFragment.RecordState == RunningFragment.RECORD_STATE_LOCK) {
				ret = true;
			}
		}

		return ret;
	}

	// FOR HRM
	private HRMService.HRMBinder mHRMService = null;
	/**
	 * Keeps the HRM binder while connected and asks it to reconnect to the stored address when the
	 * heart-rate device is enabled.
	 */
	private ServiceConnection mHRMServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mHRMService = (HRMService.HRMBinder) service;

			if (UserSettingINI.getHrmEnable()) {
				mHRMService.StartReConnectDev(DevInfoStore
						.getHrmMAC(HomeStartActivity.this));
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mHRMService = null;
		}
	};

	private void _BindHRMService(String DEVICE_ADDRESS) {
		Intent service = new Intent(this, HRMService.class);
		bindService(service, mHRMServiceConnection, 0);
	}

	// FOR Bike
	private BikeService.BikeBinder mBikeService = null;
	/**
	 * The bike counterpart of the HRM connection, using the bike enable flag and the stored bike
	 * address.
	 */
	private ServiceConnection mBikeServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mBikeService = (BikeService.BikeBinder) service;

			if (UserSettingINI.getBikeEnable()) {
				mBikeService.StartReConnectDev(DevInfoStore
						.getBikeMAC(HomeStartActivity.this));
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mBikeService = null;
		}
	};

	private void _BindBikeService(String DEVICE_ADDRESS) {
		Intent service = new Intent(this, BikeService.class);
		bindService(service, mBikeServiceConnection, 0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The stored goal is "week:value". For example, "12:500" in week 13 archives "12:500:0",
		// stores "13:0" and clears the reached flag. The value needs a numeric part before a colon
		// and a second part after it, or the parse or the index throws.
		Calendar calendar = Calendar.getInstance();
		Integer _w = calendar.get(Calendar.WEEK_OF_YEAR);
		String weekGoalVal = UserSettingINI.getWeekGoalVal();

		// Stored as "week:value"; on a new week, archive the old goal and reset
		String[] goalA = weekGoalVal.split(":");
		int oldW = Integer.parseInt(goalA[0]);
		if (oldW != _w) {
			String data = String.format("%s:%s:0", goalA[0], goalA[1]);
			UserSettingINI.setLastWeekGoalVal(data);
			UserSettingINI.setWeekGoalVal(_w.toString() + ":0");
			UserSettingINI.setReachGoal(false);
		}

		// The recording flag is cleared unless a bike or running screen is still locked.
		if (!IsLockRunningFragment() && !IsLockBikeFragment()) {
			UserSettingINI.setRecording(false);
		}
	}
}
