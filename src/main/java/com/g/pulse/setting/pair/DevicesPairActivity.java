/*
 * Pairing screen where the user links a heart rate monitor, a bike sensor and an alarm tag over
 * BLE, then continues to the home screen. Each device button clears its list, shows a progress
 * dialog and starts a DevScanner filtered by one service UUID; onScanDevFound puts matches into
 * that type's list and stops the scan, and onScanDone saves the first listed device through
 * DevInfoStore, enables that type, marks its button selected and closes the dialog. The
 * progressDialog field is shared by the buttons, the handler, the broadcast receiver and
 * _DestroyDlg. The yes and skip buttons settle the data upload question once, record the first
 * startup week and open HomeStartActivity.
 */
package com.g.pulse.setting.pair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.R;
import com.g.pulse.alarm.BLEProximity;
import com.g.pulse.alarm.BLEProximityBridge;
import com.g.pulse.bike.BikeManager;
import com.g.pulse.bike.BikeService;
import com.g.pulse.global.CustomProgressDialog;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.global.DialogCreater;
import com.g.pulse.hrm.HRMManager;
import com.g.pulse.http.HttpPost;
import com.g.pulse.http.ServerTalk;
import com.g.pulse.profile.BleProfileService;
import com.g.pulse.scanner.DevScanner;
import com.g.pulse.setting.UserSettingINI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class DevicesPairActivity extends Activity implements DevScanner.OnDeviceScannedListener{

	public static final String SETTINGS_WHEEL_SIZE = "settings_wheel_size";
	public static final int SETTINGS_WHEEL_SIZE_DEFAULT = 2340;

	private int pair_drawable;
	private DevScanner mDevScanner = null;
	/**
	 * One list per device type, each cleared by its button before a scan, filled by onScanDevFound
	 * and read only at index 0 by onScanDone.
	 */
	private List<BluetoothDevice> mHRMDevicesList = new ArrayList<BluetoothDevice>();
	private List<BluetoothDevice> mBikeDevicesList = new ArrayList<BluetoothDevice>();
	private List<BluetoothDevice> mAlarmDevicesList = new ArrayList<BluetoothDevice>();
	private BikeService.BikeBinder mService;
	private String mDeviceName;

	private ImageView pair_btn;
	private ImageView yes_btn;
	private ImageView hrm_btn;
	private ImageView bike_btn;
	private ImageView alarm_btn;



	/**
	 * Replaced by each scan button, then dismissed and set to null by _DestroyDlg once the scan
	 * ends or a connection state broadcast arrives.
	 */
	CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices_pair);
		// finish() only schedules the close, so onCreate stops here after the toast on hardware
		// without BLE.
		this.ensureBLESupported();
		if (isFinishing())
			return;
		// The enable request does not block, so the screen is built whether or not the user turns
		// Bluetooth on.
		if (!isBLEEnabled()) {
			this.showBLEDialog();
		}

		setWidget();
		// reset the weekly goal for the current week
		Calendar calendar =Calendar.getInstance();
		int week =calendar.get(Calendar.WEEK_OF_YEAR);
		// The week number and a zero goal are joined by a colon, so week 12 gives "12:0".
		String ret_goal = week+":0";
		UserSettingINI.setWeekGoalVal(ret_goal);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try{
			mService = null;
			mDeviceName = null;
		}catch(IllegalArgumentException e){

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setWidget(){
		hrm_btn = (ImageView) findViewById(R.id.pair_hrm_btn);
		bike_btn = (ImageView) findViewById(R.id.pair_bike_btn);
		alarm_btn = (ImageView)findViewById(R.id.pair_alarm_btn);
		yes_btn = (ImageView) findViewById(R.id.pair_yes_btn);
		Button skip_btn =(Button)findViewById(R.id.skip_btn);
		hrm_btn.setOnClickListener(hrmListener);
		bike_btn.setOnClickListener(bikeListener);
		alarm_btn .setOnClickListener(alarmListener);
		yes_btn.setOnClickListener(yesListener);
		// Skip shares the yes listener, so both buttons run the same finishing steps.
		skip_btn.setOnClickListener(yesListener);
		findViewById(R.id.textViewTip).setOnClickListener(tipListener);

		// A button starts selected only when a non-empty address is stored for its type; a missing
		// key falls back to the empty default and leaves it unselected.
		SharedPreferences shareData = getSharedPreferences("DEV_MAC", Context.MODE_PRIVATE);
		String csc_mac = shareData.getString("dev.bike.mac", "");
		if (!csc_mac.isEmpty()) {
			bike_btn.setSelected(true);
		}
		String alarm_mac = shareData.getString("dev.alarm.mac", "");
		if (!alarm_mac.isEmpty()) {
			alarm_btn.setSelected(true);
		}
		String hrm_mac = shareData.getString("dev.hrm.mac", "");
		if (!hrm_mac.isEmpty()) {
			hrm_btn.setSelected(true);
		}

	}



	/**
	 * The scan starts even if Bluetooth is off, because the enable request does not wait for an
	 * answer.
	 */
	private View.OnClickListener hrmListener = new View.OnClickListener(){
		public void  onClick(View v){
			if (!isBLEEnabled()) {
				showBLEDialog();
			}
			// Clearing first means onScanDone sees only devices found by this scan.
			mHRMDevicesList.clear();
			progressDialog = new CustomProgressDialog(DevicesPairActivity.this);
			progressDialog.create(DevicesPairActivity.this, 1).setMessage(getString(R.string.pairing)).show();
			// The UUID given here is what the scan callbacks compare requestCode against to choose
			// the heart rate branch.
			mDevScanner = DevScanner.getInstance(DevicesPairActivity.this, HRMManager.HR_SERVICE_UUID, true);
			mDevScanner.Start(DevicesPairActivity.this);
		}
	};
	/**
	 * Same steps as the heart rate button, filtered by the cycling speed and cadence service.
	 */
	private View.OnClickListener bikeListener = new View.OnClickListener(){
		public void  onClick(View v){
			if (!isBLEEnabled()) {
				showBLEDialog();
			}
			mBikeDevicesList.clear();
			progressDialog = new CustomProgressDialog(DevicesPairActivity.this);
			progressDialog.create(DevicesPairActivity.this, 0).setMessage(getString(R.string.pairing)).show();
			mDevScanner = DevScanner.getInstance(DevicesPairActivity.this, BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, true);
			mDevScanner.Start(DevicesPairActivity.this);
		}
	};

	/**
	 * Same steps again, filtered by the immediate alert service; success in onScanDone also
	 * connects the alarm.
	 */
	private View.OnClickListener alarmListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!isBLEEnabled()) {
				showBLEDialog();
			}
			mAlarmDevicesList.clear();
			progressDialog = new CustomProgressDialog(DevicesPairActivity.this);
			progressDialog.create(DevicesPairActivity.this, 2).setMessage(getString(R.string.pairing)).show();
			mDevScanner = DevScanner.getInstance(DevicesPairActivity.this, BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID, true);
			mDevScanner.Start(DevicesPairActivity.this);

		}

	};

	private View.OnClickListener tipListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gpulse_url)));
			startActivity(browserIntent);
		}
	};

	private View.OnClickListener yesListener = new View.OnClickListener(){
		public void onClick(final View v){
			// Asks once whether the profile may be kept on the server, then goes on.
			if (UserSettingINI.getAskRecordUserData()) {
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserSettingINI.setRecordUserData(which == DialogInterface.BUTTON_POSITIVE);
						UserSettingINI.setAskRecordUserData(false);
						// Runs this listener again with the same view; the ask flag is now false,
						// so the call skips the dialog and does the rest.
						yesListener.onClick(v);
					}
				};
				DialogCreater.createConfirmDialog(DevicesPairActivity.this, null, getString(R.string.record_user_data_ask), answer, answer);
				return;
			}
			UserSettingINI.setFirstStartup(false);
			Calendar calendar =Calendar.getInstance();
			int week =calendar.get(Calendar.WEEK_OF_YEAR);
			int year =calendar.get(Calendar.YEAR);
			// Year and week joined by a colon, year first, unlike the week:goal string written in
			// onCreate.
			String data=year+":"+week;
			UserSettingINI.setFirstStartupYearWeek(data);
			if(UserSettingINI.isRecordUserData()){
				// The response is only logged, and the home screen opens without waiting for it.
				ServerTalk.sendUserData(DevicesPairActivity.this, new HttpPost.HttpResponse(){

					@Override
					public void onResponse(String responseData, int state) {
						Log.e("ServerTalk", responseData);
					}

				});
			}


			Intent intent = new Intent(DevicesPairActivity.this,HomeStartActivity.class);
			startActivity(intent);
			// Closing this screen keeps Back on the home screen from returning to pairing.
			finish();

		}
	};


	/**
	 * Dispatches on msg.arg1: 1 shows a new progress dialog, 2 restores the pair button image and
	 * dismisses the dialog, 3 does the same and also opens the tire size screen; other values do
	 * nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.arg1){
				case 1:
					progressDialog = new CustomProgressDialog(DevicesPairActivity.this);
					progressDialog.create(DevicesPairActivity.this).setMessage(getString(R.string.pairing)).show();
					break;

				case 2:
					pair_btn.setImageDrawable(getResources().getDrawable(pair_drawable));
					progressDialog.Customdismiss();
					break;

				case 3:
					progressDialog.Customdismiss();
					pair_btn.setImageDrawable(getResources().getDrawable(pair_drawable));
					Intent intent = new Intent(DevicesPairActivity.this,DevicesPairBikeActivity2.class);
					startActivity(intent);
					break;
			}
		}
	};

	/**
	 * Casts the binder to BleProfileService.LocalBinder and keeps it only in a local variable.
	 */
	private ServiceConnection mAndroidServiceConnectionCB = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,final IBinder service) {
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
		}

		public void onServiceDisconnected(ComponentName classname) {
		}
	};

	/**
	 * Connection state broadcasts, connected or disconnected, close the progress dialog; the other
	 * actions read their extras and change no state.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.g.pulse.BROADCAST_CONNECTION_STATE".equals(action)) {
				final int state = intent.getIntExtra("com.g.pulse.EXTRA_CONNECTION_STATE", 0);
				switch (state) {
					case BleProfileService.STATE_DISCONNECTED: {
						final String deviceName = intent.getStringExtra("com.g.pulse.EXTRA_CLASS_NAME");
						_DestroyDlg();
						break;
					}
					case BleProfileService.STATE_CONNECTED: {
						final String deviceName = intent.getStringExtra("com.g.pulse.EXTRA_CLASS_NAME");
						_DestroyDlg();
						break;
					}
					default:
						break;
				}
			} else if ("com.g.pulse.BROADCAST_SERVICES_DISCOVERED".equals(action)) {
				final boolean primaryService = intent.getBooleanExtra("com.g.pulse.EXTRA_SERVICE_PRIMARY", false);
				final boolean secondaryService = intent.getBooleanExtra("com.g.pulse.EXTRA_SERVICE_SECONDARY", false);
			} else if ("com.g.pulse.BROADCAST_BOND_STATE".equals(action)) {
				final int state = intent.getIntExtra("com.g.pulse.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
				switch (state) {
					case BluetoothDevice.BOND_BONDING:
						// the device is bonding
						break;
					case BluetoothDevice.BOND_BONDED:
						// the device has been bonded
						break;
					case BluetoothDevice.BOND_NONE:
						// no bond or bonding has failed
						break;
				}

			} else if ("com.g.pulse.BROADCAST_ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.g.pulse.EXTRA_ERROR_MESSAGE");
				final int errorCode = intent.getIntExtra("com.g.pulse.EXTRA_ERROR_CODE", 0);
			}
		}
	};

	/**
	 * Setting the field to null lets both onScanDone and the receiver call this in any order,
	 * since a second call finds nothing to dismiss; exceptions from dismissing are printed, not
	 * thrown.
	 */
	private void _DestroyDlg() {
        /* Destroy dialog */
		try {
			if (progressDialog != null) {
				progressDialog.Customdismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onScanDevFound(BluetoothDevice device, UUID requestCode) {

		// compareTo returns 0 only for equal UUIDs, so the requestCode picks which list receives
		// the device.
		if(requestCode.compareTo(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID)==0){
			mAlarmDevicesList.add(device);
			mDevScanner.StopScan();

		}else if(requestCode.compareTo(BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID)==0){
			mBikeDevicesList.add(device);
			// The tire size screen opens as soon as a bike sensor is found, before onScanDone
			// saves it.
			mDevScanner.StopScan();
			Intent intent = new Intent(DevicesPairActivity.this,DevicesPairBikeActivity2.class);
			startActivity(intent);

		}else if (requestCode.compareTo(HRMManager.HR_SERVICE_UUID)==0){
			mHRMDevicesList.add(device);
			mDevScanner.StopScan();
		}

	}

	@Override
	public void onScannedUpdateDevice(BluetoothDevice device, int rssi) {

	}



	/**
	 * Each branch saves only element 0 of its list; an empty list saves nothing and leaves the
	 * button as it was.
	 */
	@Override
	public void onScanDone(UUID requestCode) {
		try{
			if(requestCode.compareTo(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID)==0){
				if(mAlarmDevicesList.size() > 0 ){
	            	BluetoothDevice device = mAlarmDevicesList.get(0);
	            	DevInfoStore.setAlarmMAC(DevicesPairActivity.this, device.getAddress());
	            	DevInfoStore.setAlarmDevName(DevicesPairActivity.this, device.getName());

	            	UserSettingINI.setAlarmEnable(true);
					// Only the alarm branch connects its device right away; bike and heart rate
					// are just stored and enabled.
					BLEProximityBridge.Connect();

					// Button state is set through runOnUiThread so it runs on the main thread
					// whichever thread delivers this callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alarm_btn.setSelected(true);
						}
					});
	            }

			}else if(requestCode.compareTo(BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID)==0){
				if(mBikeDevicesList.size() > 0 ){
	            	BluetoothDevice device = mBikeDevicesList.get(0);
	            	DevInfoStore.setBikeMAC(DevicesPairActivity.this, device.getAddress());
	            	DevInfoStore.setBikeDevName(DevicesPairActivity.this, device.getName());

	            	UserSettingINI.setBikeEnable(true);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bike_btn.setSelected(true);
						}
					});
	            }
			}else if (requestCode.compareTo(HRMManager.HR_SERVICE_UUID)==0){
				if(mHRMDevicesList.size() > 0 ){
	            	BluetoothDevice device = mHRMDevicesList.get(0);
	            	DevInfoStore.setHrmMAC(DevicesPairActivity.this, device.getAddress());
	            	DevInfoStore.setHrmDevName(DevicesPairActivity.this, device.getName());

	            	UserSettingINI.setHrmEnable(true);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hrm_btn.setSelected(true);
						}
					});
	            }
			}
		}catch(Exception e){
			if(e!=null) e.printStackTrace();
		}

		// Outside the try, so the dialog closes even when nothing was found or saving threw.
		_DestroyDlg();
	}
	
	
	/**
	 * Shows a toast and closes the activity when the hardware lacks BLE; onCreate checks
	 * isFinishing right after.
	 */
	private void ensureBLESupported() {
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// A device with no adapter counts as disabled, same as an adapter that is switched off.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Starts BluetoothAdapter.ACTION_REQUEST_ENABLE activity
	 */
	protected void showBLEDialog() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Asks the system to turn Bluetooth on, using request code 2.
		startActivityForResult(enableIntent, 2);
	}

}
