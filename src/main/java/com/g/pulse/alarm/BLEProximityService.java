/*
 * Keeps one BLE proximity tag connected and raises alarms from its link state and signal strength.
 * A bound client passes in a device through the Binder, and the device callbacks then move it from
 * connected to bonded to services discovered to ready. Three daemon timers share the service's
 * flags and the current device field: one retries the connection every 5 s, one checks alarm state
 * every second and writes Immediate Alert on or off, and one plays the ringtone while the tag
 * reports an alert. RSSI readings are averaged over a window of five, and the result sets
 * WarningDistanceOverRange, which the per-second check then acts on.
 */
package com.g.pulse.alarm;

import DrareVan.DeviceState;
import DrareVan.DeviceStateChangeCallBack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.g.pulse.R;
import com.g.pulse.setting.UserSettingINI;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class BLEProximityService extends Service
{
	/**
	 * The current device, or null when there is none; it is set by ConnectToBLEProximity and
	 * cleared by DisconnectBLEProximity and onDestroy.
	 */
	private BLEProximity BLEProximity;
	private String LogTAG = BLEProximityService.class.getSimpleName();
	Toast Message;

	/**
	 * Becomes true only in ProximityReady; a disconnect, a bond change that does not end in
	 * Bonded, or DisconnectBLEProximity clears it. The reconnect and check tasks both act on it.
	 */
	private boolean BLEProximityReady = false;

	/***
	 * 藍芽連接狀態改變BroadcastReceiver
	 */
	private final BroadcastReceiver bluetoothStatusChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))// 監聽藍芽開關廣播
			{
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) // 藍芽關閉
				{
					DisconnectBLEProximity();
					Log.e(LogTAG, "已收到藍芽關閉廣播!");
				} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) // 藍芽開啟
				{
					// When Bluetooth turns on, any existing device is dropped first and a new
					// connection is then started through BLEProximityBridge.
					DisconnectBLEProximity();
					BLEProximityBridge.Connect();
					Log.e(LogTAG, "已收到藍芽開啟廣播!");
				}
			}
		}
	};

	/**
	 * Created on the thread that builds the service, so ShowMessage can post toasts from timer
	 * threads back to it.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent)
	{
		return new BLEProximityBinder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		StartAutoReConnect();
		Message = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		IntentFilter BluetoothActionStateFilter = new IntentFilter();
		BluetoothActionStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStatusChangeReceiver, BluetoothActionStateFilter);
		int flag_CheckTimer_Interval = 1000;
		// The check runs on the timer's own thread, first after one second and then every second.
		Flag_CheckTimer.schedule(new Flag_CheckTask(), flag_CheckTimer_Interval, flag_CheckTimer_Interval);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(bluetoothStatusChangeReceiver);
		// The current ImmediateAlertTimer instance is cancelled, since
		// ReadImmediateAlertOffFromAlarm may have replaced the original one.
		ReConnectTimer.cancel();
		Flag_CheckTimer.cancel();
		ImmediateAlertTimer.cancel();
		if (BLEProximity != null)
		{
			BLEProximity.dispose();
		}
		BLEProximity = null;
	}

	private Timer ReConnectTimer;

	/***
	 * 開始USER自動重連程式
	 */
	private void StartAutoReConnect()
	{
		// A daemon timer: its first attempt comes 5 s after creation and it repeats every 5 s.
		ReConnectTimer = new Timer(true);
		ReConnectTimer.schedule(new TryConnectTask(), 5 * 1000, 5 * 1000);
	}

	private void ShowMessage(final String message)
	{
		// A single shared Toast is reused, so a new message replaces the text of one already
		// showing rather than stacking a second toast.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Message.setText(message);
				Message.show();
			}
		});
	}

	private LinkedList<Integer> RssiQueue = new LinkedList<Integer>();

	private void _ReadRssi(int RSSI)
	{
		// Until five readings have been collected, the device is asked to read again after a
		// delay. Once five are held, no further read is requested from here.
		RssiQueue.offer(RSSI);
		if (RssiQueue.size() < 5)
		{
			BLEProximity.DelayAndReadRSSI();
		} else
		{
			// Drops the oldest readings so the window holds only the newest five.
			while (RssiQueue.size() > 5)
			{
				RssiQueue.poll();
			}
			int TotalRSSI = 0;
			for (Integer integer : RssiQueue)
			{
				TotalRSSI += integer;
			}
			// Integer division truncates toward zero. For example, -80, -82, -84, -86 and -89 sum
			// to -421, which gives -84. With the default threshold of -85, -84 < -85 is false, so
			// the tag counts as in range.
			int AvgRSSI = TotalRSSI / RssiQueue.size();
			int WarningDistance = UserSettingINI.getAlarmAlertLevel(-85);
			Log.e(LogTAG, "AvgRSSI = " + AvgRSSI + "@ WarningDistance = " + WarningDistance);

			// The tag is flagged out of range only when alarm sound is enabled and the average is
			// weaker, meaning more negative, than the threshold.
			WarningDistanceOverRange = (UserSettingINI.getAlarmSoundEnable()) && (AvgRSSI < WarningDistance);
		}
	}

	private boolean WarningDistanceOverRange = false;// 標記目前BLE LOCK是否於目前離設定的封銷距離

	/***
	 * 設定要呼叫的事件
	 */
	private void SettingCallback()
	{
		// ConnectToBLEProximity installs these handlers before it calls Connect, so the first
		// state change is not missed.
		BLEProximity.StateChangeCallBack = new DeviceStateChangeCallBack()
		{
			@Override
			public void OnConnectStateChange(int ConnectState)
			{
				if (ConnectState == DeviceState.Connected)// 0: 已連接
				{
					Log.i(LogTAG, "Connected!");
					// A bond state that is neither None nor Bonded, such as Bonding, does nothing
					// here; OnBondStateChange starts service discovery once bonding finishes.
					if (BLEProximity.BondState == DeviceState.Bond_None)// 2: 尚未Bond
					{
						Log.i(LogTAG, "已偵測到尚未Bond，開始Bond!");
						BLEProximity.RequestBond();
					} else if (BLEProximity.BondState == DeviceState.Bonded)// 0: 已Bond
					{
						Log.i(LogTAG, "已偵測到Bonded，開始DiscoverServices!");
						BLEProximity.DiscoverServices();
					}
				} else
				{
					Log.i(LogTAG, "Disconnected!");
					BLEProximityReady = false;
					// Readings of the lost link are dropped; a reconnect averages new ones.
					RssiQueue.clear();
					WarningDistanceOverRange = false;
				}
				BroadcastConnectStateToMain();
			}

			@Override
			public void OnBondStateChange(int BondState)
			{
				Log.i(LogTAG, "OnBondStateChange!");
				// Service discovery goes ahead only if the link is still up and the bond has
				// completed; any other combination marks the device not ready.
				if (BLEProximity.ConnectState == DeviceState.Connected && BondState == DeviceState.Bonded)
				{
					Log.i(LogTAG, "已偵測到Bonded，開始DiscoverServices!");
					BLEProximity.DiscoverServices();
				} else
				{
					BLEProximityReady = false;
				}
				BroadcastConnectStateToMain();
			}
		};

		BLEProximity.BLEProximityCallback = new BLEProximityCallBack()
		{
			@Override
			public void ProximityReady()
			{
				Log.i(LogTAG, "ProximityReady!");
				BLEProximityReady = true;
				BroadcastConnectStateToMain();
			}

			@Override
			public void ReadImmediateAlertOnFromAlarm()
			{
				Log.e(LogTAG, "ReadImmediateAlertOnFromAlarm!");

				// Plays the ringtone at once and then every second until the off callback arrives.
				ImmediateAlertTimer.schedule(new ImmediateAlertTask(), 0, 1000);
			}

			@Override
			public void ReadImmediateAlertOffFromAlarm()
			{
				Log.e(LogTAG, "ReadImmediateAlertOffFromAlarm!");
				// A cancelled Timer cannot take new tasks, so a fresh one is made for the next
				// alert.
				ImmediateAlertTimer.cancel();
				ImmediateAlertTimer = new Timer(true);
			}

			@Override
			public void ReadRSSI(int RSSI)
			{
				_ReadRssi(RSSI);
			}
		};
	}

	private Timer ImmediateAlertTimer = new Timer(true);

	private void ConnectToBLEProximity(BLEProximity Device)
	{
		BLEProximity = Device;
		SettingCallback();
		BLEProximity.Connect();
	}

	/**
	 * Set while alarm sound is enabled but the device is not ready, so that when it becomes ready
	 * again the connected notification is posted once.
	 */
	private boolean AlarmLockDisconnect = false;
	/**
	 * A client can clear this through the Binder to silence the disconnect alarm. It returns to
	 * true when the link is ready again or alarm sound is off.
	 */
	private boolean AlarmLockDisconnect_PlaySound = true;
	
	private Timer Flag_CheckTimer = new Timer(true);

	/***
	 * 每秒確認目前系統相關狀態，並且處理警報或通知
	 */
	private class Flag_CheckTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Read once: the main thread may disconnect and null the field while this runs.
			BLEProximity Device = BLEProximity;
			if (Device == null)
				return;
			if (UserSettingINI.getAlarmSoundEnable())
			{
				if (!BLEProximityReady)
				{
					AlarmLockDisconnect = true;
					if (AlarmLockDisconnect_PlaySound)
					{
						// While the device is not ready and sound is allowed, the notification is
						// posted again and the ringtone plays on every tick.
						CreateDisConnectNotification();
						AlarmRingtoneManager.play(UserSettingINI.getContext());
					}
				} else if (AlarmLockDisconnect)
				{
					CreateConnectNotification();
					AlarmLockDisconnect = false;
					AlarmLockDisconnect_PlaySound = true;
				}else{
					AlarmLockDisconnect = false;
					AlarmLockDisconnect_PlaySound = true;
				}
			} else
			{
				// With alarm sound off, flags reset and the alarm's own notifications (ids 1 and 2)
				// are cleared each tick.
				AlarmLockDisconnect = false;
				AlarmLockDisconnect_PlaySound = true;
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
				notificationManager.cancel(2);
			}
			// A manual FindMe overrides the distance result, and the chosen alert state is written
			// again on every tick.
			if (StopWarningDistanceCheck)
			{
				if (UserManuallyTriggerFindMe)
				{
					Device.WriteImmediateAlertOnToAlarm();
					Log.i(LogTAG, "使用者手動起動FindMe!");
				} else
				{
					Device.WriteImmediateAlertOffToAlarm();
					Log.i(LogTAG, "使用者手動關閉FindMe!");
				}
			} else if (WarningDistanceOverRange)
			{
				Device.WriteImmediateAlertOnToAlarm();
				Log.i(LogTAG, "Alarm超出距離警報!");
				ShowMessage(getString(R.string.alarm3));
				AlarmRingtoneManager.play(UserSettingINI.getContext());
			} else
			{
				Device.WriteImmediateAlertOffToAlarm();
			}
		}
	}
	
	/***
	 * 將連接狀態重新透過local廣播發送至各Framgent
	 */
	private void BroadcastConnectStateToMain()
	{
		if (BLEProximity == null)
		{
			Log.e(LogTAG, "BroadcastConnectStateToMain Fail ! BLEProximity is null!");
		} else
		{
			Intent broadcast = new Intent("com.g.pulse.BROADCAST_CONNECTION_STATE");
			// The extra is 1 when connected with a bond that is neither None nor Bonding, 4 when
			// connected with no bond or bonding in progress, and 0 when not connected.
			if (BLEProximity.ConnectState == DeviceState.Connected)
			{
				if (BLEProximity.BondState != DeviceState.Bond_None && BLEProximity.BondState != DeviceState.Bonding)
				{
					broadcast.putExtra("com.g.pulse.EXTRA_CONNECTION_STATE", 1);
				} else
				{
					broadcast.putExtra("com.g.pulse.EXTRA_CONNECTION_STATE", 4);
				}
			} else
			{
				broadcast.putExtra("com.g.pulse.EXTRA_CONNECTION_STATE", 0);
			}
			broadcast.putExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS", BLEProximity._OriginalDevice.getAddress());
			broadcast.putExtra("com.g.pulse.EXTRA_DEVICE_NAME", BLEProximity._OriginalDevice.getName());
			broadcast.putExtra("com.g.pulse.EXTRA_CLASS_NAME", "Alarm");
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}

	@SuppressWarnings("deprecation")
	private void CreateDisConnectNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent cancelIntent = new Intent(getApplicationContext(), AlarmCancelNotificationReceiver.class);
		cancelIntent.putExtra("cancel_notify_id", 1);
		// The OK action sends id 1 to the cancel receiver. FLAG_ONE_SHOT lets the PendingIntent
		// fire only once.
		PendingIntent PendingCancelIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
		Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.app)
				.setContentTitle(getString(R.string.alarm_notification_title))
				.setContentText(getString(R.string.alarm_notification_content))
				.addAction(R.drawable.ic_stat_ok, getString(R.string.ok), PendingCancelIntent).setPriority(Notification.PRIORITY_MAX)
				.build();
		// An ongoing notification cannot be swiped away by the user.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(1, notification);
	}
	
	@SuppressWarnings("deprecation")
	private void CreateConnectNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.app)
				.setContentTitle(getString(R.string.alarm_connected_notification_title))
				.setContentText(getString(R.string.alarm_connected_notification_content)).setAutoCancel(true).build();
		// Uses id 2, separate from the disconnect notification, and auto-cancels when tapped.
		notificationManager.notify(2, notification);
	}

	/***
	 * Immediate Alert接收訊息的處理，如果持續收到Immediate Alert，開始Alert 如果中途停止，將Alert停止
	 */
	private class ImmediateAlertTask extends TimerTask
	{
		@Override
		public void run()
		{
			AlarmRingtoneManager.play(BLEProximityService.this);
		}
	}

	/***
	 * 如果目前未連接，將在指定時間後，再度進行斷線重新連接
	 */
	private class TryConnectTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Copied into a local variable for the same reason as in Flag_CheckTask.
			BLEProximity Device = BLEProximity;
			// Retries only while a device is held and it has not reached ready, so a ready link is
			// left alone.
			if (!BLEProximityReady && Device != null)
			{
				Device.Connect();
			}
		}
	}

	/***
	 * 與Activity通訊的Binder
	 * 
	 */
	public class BLEProximityBinder extends Binder
	{
		public void Connect(BLEProximity Device)
		{
			ConnectToBLEProximity(Device);
		}

		public void Disconnect()
		{
			DisconnectBLEProximity();
		}

		public boolean DeviceIsReady()
		{
			return BLEProximityReady;
		}

		/**
		 * Setting StopWarningDistanceCheck makes the per-second check keep writing alert-on
		 * instead of the distance result.
		 */
		public void StartFindMe()
		{
			if (BLEProximity != null)
			{
				StopWarningDistanceCheck = true;
				UserManuallyTriggerFindMe = true;
				BLEProximity.WriteImmediateAlertOnToAlarm();
			}
		}

		/**
		 * The alert is switched off before distance checking is re-enabled, so the next tick acts
		 * on the distance flag again.
		 */
		public void EndFindMe()
		{
			if (BLEProximity != null)
			{
				UserManuallyTriggerFindMe = false;
				BLEProximity.WriteImmediateAlertOffToAlarm();
				StopWarningDistanceCheck = false;
			}
		}

		public boolean GetUserManuallyTriggerFindMe()
		{
			// Reports false whenever no device is held, even if the flag is still set.
			if(BLEProximity!=null)
				return UserManuallyTriggerFindMe;
			else
				return false;
		}
		
		public void SetAlarmLockDisconnect_PlaySound(boolean play)
		{
			AlarmLockDisconnect_PlaySound = play;
		}
	}

	/***
	 * 中斷藍芽連接
	 */
	private void DisconnectBLEProximity()
	{
		if (BLEProximity != null)
		{
			// The callbacks are cleared before Disconnect, so events from the teardown no longer
			// reach this service through these fields.
			BLEProximity.StateChangeCallBack = null;
			BLEProximity.BLEProximityCallback = null;
			BLEProximity.Disconnect();
			BLEProximity.dispose();
			BLEProximity = null;
		}
		BLEProximityReady = false;
		// Clears the RSSI window and the distance flag so the next device starts with an empty
		// average.
		RssiQueue.clear();
		WarningDistanceOverRange = false;
		BroadcastConnectStateToMain();
	}

	/**
	 * Read by Flag_CheckTask while StopWarningDistanceCheck is set, to choose between alert on and
	 * alert off.
	 */
	public boolean UserManuallyTriggerFindMe = false;
	public boolean StopWarningDistanceCheck = false;// 標記是否暫停距離警報檢查（手動FindMe期間）
}
