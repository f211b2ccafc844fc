package com.g.pulse.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.widget.Button;

import com.g.pulse.alarm.BLEProximity;
import com.g.pulse.bike.BikeManager;
import com.g.pulse.global.ScannerServiceParser;
import com.g.pulse.hrm.HRMManager;

import java.util.UUID;

/**
 * Runs one timed BLE scan for a single service UUID and reports the results to the activity passed
 * to Start, which must implement OnDeviceScannedListener.
 */
public class DevScanner{
	
	static final int NO_RSSI = -1000;
	private static final String TAG = "ScannerFragment";

	
	private static final boolean DEVICE_IS_BONDED = true;
	private static final boolean DEVICE_NOT_BONDED = false;
	/**
	 * The parameter key that sets UUID of the desired service.
	 */
	private static final String PARAM_UUID = "param_uuid";
	/**
	 * The parameter key that sets whether the device must be discoverable.
	 */
	private static final String DISCOVERABLE_REQUIRED = "discoverable_required";
	/**
	 * The scan period.
	 */
	private static final long SCAN_DURATION = 5000;
	
	/**
	 * Created on the constructing thread, so the scan timeout runs on that thread's looper.
	 */
	private final Handler mHandler = new Handler();
	
	private BluetoothAdapter mBluetoothAdapter;
	
	private Button mScanButton;
	
	private boolean mIsScanning = false; 
	/**
	 * Passed to the advertising data parser together with the required UUID.
	 */
	private boolean mDiscoverableRequired;
	/**
	 * The required service UUID.
	 */
	private UUID mUuid;
	
	public Bundle       mArguments  	= null;
	public Context      mOwner    	    = null;// owner context
	
	/**
	 * The UUID is always stored under PARAM_UUID, so Start will always find it when the instance
	 * comes from here.
	 */
	public static DevScanner getInstance(Context context, UUID uuid, boolean filterUuidRequired) {
		final DevScanner scanner = new DevScanner();
		 final Bundle args = new Bundle();
		args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
		args.putBoolean(DISCOVERABLE_REQUIRED, filterUuidRequired);
		scanner.mArguments = args;
		scanner.mOwner = context;
		return scanner;
	}

	/**
	 * If the activity does not implement OnDeviceScannedListener, the cast throws, the stack trace
	 * is printed and no scan starts.
	 */
	public void Start(Activity activity){
		try {
			mListener = (OnDeviceScannedListener) activity;
			 final Bundle args = mArguments;
			{
					if (args.containsKey(PARAM_UUID)) {
						final  ParcelUuid pu = args.getParcelable(PARAM_UUID);
						mUuid = pu.getUuid();
					}
					mDiscoverableRequired = args.getBoolean(DISCOVERABLE_REQUIRED);
									
					// get BluetoothAdapter
					final BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
				    mBluetoothAdapter = manager .getAdapter();			

				//scan
					startScan();
		
			}	
			
			
		}catch(Exception e){
			if(e!=null)
				e.printStackTrace();
		}	
	}	

	
	private void startScan() {
		mBluetoothAdapter.startLeScan(mLEScanCallback);
		// update the flag
		mIsScanning = true;	
		// Ends the scan after SCAN_DURATION (5000 ms). The flag check makes this a no-op if
		// StopScan already ran.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				if(mIsScanning)
				{
					StopScan();
				}
			}
		}, SCAN_DURATION);
	}
	
	public void StopScan(){
		// The guard means onScanDone fires once per scan, whether the scan ends by timeout or by a
		// direct call.
		if(mIsScanning){
			mBluetoothAdapter.cancelDiscovery();
			mBluetoothAdapter.stopLeScan(mLEScanCallback);
			// update the flag
			mIsScanning = false;
			// A later scan must not be ended by this scan's timeout.
			mHandler.removeCallbacksAndMessages(null);
			mListener.onScanDone(mUuid);
		}
	}
	
	private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			try
	        {	       
				
				if ( device != null){
					if(ScannerServiceParser.decodeDeviceAvailable(mOwner,scanRecord,mUuid,mDiscoverableRequired)) {
							// check that the advertised service matches the requested one
							boolean retFind = false;
						    // Only these three services have a matching check. For any other UUID,
						    // retFind stays false and onScanDevFound never fires.
						    if( mUuid.compareTo(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID)==0){
					            retFind = ScannerServiceParser.IsKeyring(scanRecord);
							 }else if(mUuid.compareTo(BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID)==0){
								retFind = ScannerServiceParser.IsCSCS(scanRecord);					
							 }else if(mUuid.compareTo(HRMManager.HR_SERVICE_UUID)==0){
								retFind = ScannerServiceParser.IsHRS(scanRecord);					
							 }							    
						    if(retFind)
							mListener.onScanDevFound(device,mUuid);							
				        }else{
				          // Devices the parser rejects are still reported, with their signal
				          // strength.
				          mListener.onScannedUpdateDevice(device,rssi);
				        }
				}  
	        }catch(Exception e){        	
	        }			
		}
	};
	
	/**
	 * The scanner activity listener that will be notified about all scan events.
	 */
	private OnDeviceScannedListener mListener;
	
	public interface OnDeviceScannedListener{
		public void onScanDevFound(BluetoothDevice scanresult, UUID service_uuid);
		public void onScanDone(UUID service_uuid);
		public void onScannedUpdateDevice(BluetoothDevice scanresult, int rssi);
	}
	
}
