package com.g.pulse;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.g.pulse.map.GPSListener;

import java.util.ArrayList;

/**
 * Keeps the latest location fix from GPSListener and, between Start and Pause or Stop, adds each
 * fix to the current track. Started by HomeStartActivity, bound by the bike and running screens.
 */
public class GPSService extends Service {

	private final LocalBinder mBinder = new LocalBinder();
	private GPSListener gps = null;

	// Volatile: RunningFragment reads the latest fix from its own thread.
	private volatile Location mLastLocation = null;
	private ArrayList<LocationEx> mLocateData = new ArrayList<LocationEx>();
	private boolean mRecording = false;
	private boolean mStopped = true;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Location location = (Location) msg.obj;
			mLastLocation = location;
			if (mRecording) {
				mLocateData.add(new LocationEx(location.getLatitude(), location.getLongitude()));
			}
		}
	};

	public class LocalBinder extends Binder {

		/**
		 * Records fixes into the track. After Stop a new, empty track begins; after Pause the
		 * same track goes on.
		 */
		public void Start() {
			// Location may have been switched on since the service started (the screens ask
			// for it).
			if (!gps.isGetService()) {
				startGPS();
			}
			if (mStopped) {
				mLocateData = new ArrayList<LocationEx>();
				mStopped = false;
			}
			mRecording = true;
		}

		public void Pause() {
			mRecording = false;
		}

		public void Stop() {
			mRecording = false;
			mStopped = true;
		}

		public void ClearData() {
			mLocateData.clear();
		}

		/** The points of the current track; callers copy it before Stop or ClearData. */
		public ArrayList<LocationEx> GetLocateData() {
			return mLocateData;
		}

		/** The latest fix, or null before the first one. */
		public Location GetLastLocation() {
			return mLastLocation;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		gps = new GPSListener();
		startGPS();
	}

	private void startGPS() {
		gps.testLocationProvider(mHandler);
		if (gps.isGetService()) {
			gps.requestLocationUpdates();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gps.isGetService()) {
			gps.removeService();
		}
	}
}
