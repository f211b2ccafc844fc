/*
 * Runs Bluetooth LE scans on the default adapter and reports them to a BLEScanCallBack listener.
 * StartScan clears the found list and restarts the platform scan. The platform callback then adds
 * each device once and forwards it to the listener. The timed overload schedules StopScan on a
 * Timer. dispose stops the scan, cancels any pending timed stop and nulls both callbacks, so it
 * must be the last call.
 */
package DrareVan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLESupport
{
	/**
	 * Devices seen in the current scan, without duplicates; each StartScan clears it.
	 */
	public ArrayList<BluetoothDevice> FoundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Never null after construction: the constructor puts a no-op listener here, which callers may
	 * replace.
	 */
	public BLEScanCallBack BLEScanCallBack;
	
	private BluetoothAdapter _BTAdapter;
	private Context _OwnerContext;
	
	private BluetoothAdapter.LeScanCallback BLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// BluetoothDevice equality is by address, so repeated advertisements from one device
			// are reported only once per scan.
			if(!FoundDevices.contains(device))
			{
				FoundDevices.add(device);
				BLEScanCallBack.FoundDevice(device);
			}
		}
	};
	
	public BLESupport(Context owner)
	{
		// Field initializers have run, so the listener is still null here and becomes the no-op
		// listener.
		CheckAndSetCallBack();
		_OwnerContext = owner;
		_BTAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	private Timer AutoStopTimer;
	
	public void StartScan(UUID[] ServiceFilter)
	{
		// A new scan drops an earlier timed scan's pending stop, so that stop cannot end this scan.
		if(AutoStopTimer != null)
			AutoStopTimer.cancel();
		BLEScanCallBack.OnScanStart();
		FoundDevices.clear();
		GetBondedDevice();
		
		// Stops any scan still running with this callback before a new one starts with it.
		_BTAdapter.stopLeScan(BLeScanCallback);
		// A null filter scans every advertising device; otherwise only devices advertising one of
		// the given service UUIDs are reported.
		if(ServiceFilter == null)
			_BTAdapter.startLeScan(BLeScanCallback);
		else
			_BTAdapter.startLeScan(ServiceFilter, BLeScanCallback);
	}
	
	public void StartScan(int AutoStopMilliseconds)
	{
		StartScan(null);
		
		// StopTimer pins this call's timer, so the task cancels its own timer even after a later
		// StartScan has replaced AutoStopTimer.
		final Timer StopTimer = AutoStopTimer = new Timer();
		AutoStopTimer.schedule(new TimerTask() 
		{
            @Override
            public void run() 
            {
            	StopScan();
            	// Ends the timer's thread once its one stop has run.
            	StopTimer.cancel();
            }
        }, AutoStopMilliseconds);
	}
	
	public void StopScan()
	{
		BLEScanCallBack.OnScanEnd();
		_BTAdapter.stopLeScan(BLeScanCallback);
	}
	
	public ArrayList<BluetoothDevice> GetBondedDevice()
	{
		ArrayList<BluetoothDevice> Result = new ArrayList<BluetoothDevice>();
		Result.addAll(_BTAdapter.getBondedDevices());
		return Result;
	}	
	
	private void CheckAndSetCallBack()
	{
		if(BLEScanCallBack == null)
			BLEScanCallBack = new BLEScanCallBack()
			{	
				@Override
				public void OnScanStart() {}
				
				@Override
				public void OnScanEnd() {}
				
				@Override
				public void FoundDevice(BluetoothDevice FoundDevice) {}
			};
	}
	
	public void dispose()
	{
		Log.i("BLE", "BLESupprt Now Dispose!");
		// A running scan and a pending stop would still call the listeners dropped below.
		if(AutoStopTimer != null)
			AutoStopTimer.cancel();
		_BTAdapter.stopLeScan(BLeScanCallback);
		if(BLEScanCallBack != null)
			BLEScanCallBack = null;
		if(BLeScanCallback != null)
			BLeScanCallback = null;
	}
}
