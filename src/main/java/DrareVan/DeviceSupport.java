/*
 * Wraps one BluetoothDevice as a GATT client and tracks its connection and bond state. State
 * arrives two ways. A receiver registered in the constructor handles link and bond broadcasts for
 * this device's address, and the GATT callback handles connection changes. Both feed
 * ChangeConnectState and ChangeBondState, which notify StateChangeCallBack only on a real change.
 * Subclasses hook service discovery, RSSI reads and characteristic writes through the protected
 * On* methods, and may set GattServerDelegate so that Connect starts a local GATT server first.
 * dispose unregisters the receiver and closes the client, so it must be the final call.
 */
package DrareVan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceSupport
{
	public DeviceStateChangeCallBack StateChangeCallBack;
	/**
	 * Starts Disconnected and is changed only through ChangeConnectState.
	 */
	public int ConnectState = DeviceState.Disconnected;
	/**
	 * Overwritten in the constructor with the device's actual bond state.
	 */
	public int BondState = DeviceState.Bond_None;
	
	public BluetoothDevice _OriginalDevice;
	protected Context _Owner;
	
	protected BluetoothGatt Gatt;
	/**
	 * Optional: when set, its server is started on every Connect and disposed with this object.
	 */
	protected GattServerDelegate GattServerDelegate = null;
	
	private final BroadcastReceiver DeviceStateReciever = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String ActionName = intent.getAction();
			BluetoothDevice ActionDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Broadcasts without a device extra are ignored.
			if(ActionDevice == null)
				return;
			// These broadcasts cover every device, so only those carrying this device's address
			// are acted on.
			if(ActionDevice.getAddress().equals(_OriginalDevice.getAddress()))
			{
				// For bond changes, the state is read again from the device rather than taken from
				// the intent.
				if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(ActionName))
					ChangeConnectState(DeviceState.Connected);
				else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(ActionName))
					ChangeConnectState(DeviceState.Disconnected);
				else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(ActionName))
					ChangeBondState(GetDeviceBondState());
			}
		}
	};
	
	private BluetoothGattCallback GattCallBack = new BluetoothGattCallback() 
	{
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
	    {
	        // A non-success status is only logged and leaves ConnectState unchanged.
	        if (status == BluetoothGatt.GATT_SUCCESS) 
	        {
	            // Other new states, such as connecting or disconnecting, are ignored.
	            switch (newState)
	            {
	                case android.bluetooth.BluetoothProfile.STATE_CONNECTED:
	                	ChangeConnectState(DeviceState.Connected);
	                    break;
	                case android.bluetooth.BluetoothProfile.STATE_DISCONNECTED:
	                	ChangeConnectState(DeviceState.Disconnected);
	                    break;
	            }
	        } 
	        else 
	        {
	        	Log.d("BLE", "onConnectionStateChange Fail");
	        }
	    }

	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) 
	    {
	        // Subclasses receive discovered services only when discovery succeeded.
	        if (status == BluetoothGatt.GATT_SUCCESS) 
	        	OnDiscoverServicesAfter(Gatt.getServices());
	    }

	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {}

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	    {
	    	 // Passed on whatever the status, so the subclass hook has to check status itself.
	    	 OnCharacteristicWrite(gatt, characteristic, status);
	    }

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi,int status)
		{
			// The subclass hook sees RSSI only on a successful read.
			if (status == BluetoothGatt.GATT_SUCCESS)
				OnReadRemoteRssi(rssi);
		}
	};
	
	public DeviceSupport(BluetoothDevice OriginalDevice, Context Owner)
	{
		_OriginalDevice = OriginalDevice;
		_Owner = Owner;
		
		CheckAndSetCallBack();
		// Seeds BondState so the first bond broadcast is compared against the real starting value.
		BondState = GetDeviceBondState();
		
		IntentFilter filter = new IntentFilter();
	    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
	    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	    // dispose undoes this registration, so each instance needs exactly one dispose.
	    Owner.registerReceiver(DeviceStateReciever,filter);
	}	
	
	public boolean Connect()
	{
		boolean result = true;
		
		//Start the GATT server before connecting
		if(GattServerDelegate != null)
			GattServerDelegate.StartGattServer();
		
		// The first call creates the client with autoConnect false. Later calls reuse it and
		// reconnect only while Disconnected. For example, a second Connect while Connected returns
		// false and does nothing.
		if(Gatt == null)
			Gatt = _OriginalDevice.connectGatt(_Owner, false, GattCallBack);
		else
			if(ConnectState == DeviceState.Disconnected)
				Gatt.connect();
			else
				result = false;
		
		return result;
	}
	
	public boolean Disconnect()
	{
		boolean result;
		// A link broadcast can report Connected before Connect has created the GATT client.
		if (ConnectState == DeviceState.Connected && Gatt != null)
		{
			result = true;
			Gatt.disconnect();
		}
		else
			result = false;
		return result;
	}
	
	public boolean RequestBond()
	{
		boolean result = false;
		// Only a device with no bond and no bonding under way is asked to bond. True means the
		// request was attempted, since a reflection failure is only logged.
		if(GetDeviceBondState() == DeviceState.Bond_None)
		{
			result = true;
			try
			{
				Method method = _OriginalDevice.getClass().getMethod("createBond",new Class[0]);
				method.invoke(_OriginalDevice, new Object[0]);
			}
			catch(Exception e)
			{
				Log.e("BLE",e.toString());
			}
		}
		return result;
	}
	
	public void UnBond()
	{
		// Any failure, including a missing method, is logged and swallowed.
		try
        {
            Method method = _OriginalDevice.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(_OriginalDevice, (Object[])null);
        }
		catch (Exception e)
		{
			Log.e("BLE", e.getMessage());
		}
	}
	
	public boolean DiscoverServices() 
	{
		// Requires an earlier Connect, because Gatt stays null until then; results arrive in
		// onServicesDiscovered.
		return Gatt.discoverServices();
	}
	
	/**
	 * Subclass hooks, empty here, called from GattCallBack.
	 */
	protected void OnDiscoverServicesAfter(List<BluetoothGattService> Services) {}	
	protected void OnReadRemoteRssi(int RSSI) {}	
	protected void OnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}		
	
	private void ChangeConnectState(@DeviceState.ConnectState int TargetConnectState)
	{
		// The broadcast and the GATT callback can both report one transition. For example,
		// ACL_CONNECTED followed by STATE_CONNECTED, so this check lets only the first notify.
		if(ConnectState != TargetConnectState)
		{
			ConnectState = TargetConnectState;
			if(StateChangeCallBack != null)
				StateChangeCallBack.OnConnectStateChange(ConnectState);
		}
	}
	
	private void ChangeBondState(@DeviceState.BondState int TargetBondState)
	{
		if(BondState != TargetBondState)
		{
			BondState = TargetBondState;
			if(StateChangeCallBack != null)
				StateChangeCallBack.OnBondStateChange(BondState);
		}
	}
	
	private int GetDeviceBondState()
	{
		int bondState;
		// Maps the platform bond constants onto DeviceState; any other value counts as Bond_None.
		switch (_OriginalDevice.getBondState())
		{
			case BluetoothDevice.BOND_BONDED:
				bondState = DeviceState.Bonded;
	            break;
			case BluetoothDevice.BOND_BONDING:
				bondState = DeviceState.Bonding;
	            break;
			default:
				bondState = DeviceState.Bond_None;
		}
		
		return bondState;
	}
	
	private void CheckAndSetCallBack()
	{
		if(StateChangeCallBack == null)
			StateChangeCallBack = new DeviceStateChangeCallBack() 
			{
				@Override
				public void OnConnectStateChange(int ConnectState) {}
				
				@Override
				public void OnBondStateChange(int BondState) {}
			};
	}
	
	public void dispose()
	{
		Log.i("BLE", "DeviceSupprt Now Dispose!");
		if(GattServerDelegate != null)
			GattServerDelegate.dispose();
		
		// Disconnect acts only when Connected and the client exists.
		if(ConnectState == DeviceState.Connected)
			Disconnect();

		// Closing releases the client's registration with the system.
		if(Gatt != null)
		{
			Gatt.close();
			Gatt = null;
		}
		if(GattCallBack != null)
			GattCallBack = null;
		
		// Matches the single registration made in the constructor.
		_Owner.unregisterReceiver(DeviceStateReciever);
	}
}
