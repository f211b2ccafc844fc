/*
 * Hosts a local GATT server and passes each overridden server callback to a public hook of the
 * same name with a capital first letter, each hook empty here. A subclass adds its services in
 * SetGattService, which StartGattServer calls with each newly opened server, and answers client
 * requests in the On* hooks. The constructor fetches the BluetoothManager from the owning context.
 * StartGattServer may run repeatedly, and dispose closes whatever server is open.
 */
package DrareVan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

public class GattServerDelegate
{
	/**
	 * Used both to look up the Bluetooth system service and to open the server.
	 */
	protected Context _Owner;
	
	/**
	 * Fetched once in the constructor from the owner's Bluetooth system service.
	 */
	private BluetoothManager BluetoothManager;
	/**
	 * The server currently open, or null before StartGattServer and after dispose.
	 */
	private BluetoothGattServer BluetoothGattServer;
	/**
	 * Each override passes its arguments unchanged to the matching hook, so subclasses never deal
	 * with the platform callback object.
	 */
	private BluetoothGattServerCallback GattServerCallbacks = new BluetoothGattServerCallback() 
	{
        @Override
        public void onConnectionStateChange(BluetoothDevice device,final int status, int newState)
        {
        	OnConnectionStateChange(device, status, newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service)
        {
        	OnServiceAdded(status, service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                int requestId, int offset,BluetoothGattCharacteristic characteristic)
        {
        	OnCharacteristicReadRequest(device, requestId, offset, characteristic);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                int requestId,BluetoothGattCharacteristic characteristic,
                boolean preparedWrite, boolean responseNeeded, int offset,
                byte[] value)
        {
        	OnCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,final int requestId, final int offset,
                final BluetoothGattDescriptor descriptor) 
        {
        	OnDescriptorReadRequest(device, requestId, offset,descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) 
        {
        	OnDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId,
                boolean execute)
        {
        	OnExecuteWrite(device, requestId, execute);
        }
    };
    
    
    public GattServerDelegate(Context Owner)
    {
    	_Owner = Owner;
    	BluetoothManager = (BluetoothManager) _Owner.getSystemService(Context.BLUETOOTH_SERVICE);
    }
    
    public void StartGattServer()
    {
        // Each call closes the server an earlier call opened, opens a new one and hands it
        // straight to SetGattService.
        if (BluetoothGattServer != null)
            BluetoothGattServer.close();
        BluetoothGattServer = BluetoothManager.openGattServer(_Owner, GattServerCallbacks);
        SetGattService(BluetoothGattServer);
    }
    
    /**
     * Receives the server just opened. A subclass adds its services here, and each addService
     * result comes back through OnServiceAdded.
     */
    public void SetGattService(BluetoothGattServer BluetoothGattServer) {}    
    /**
     * The server field is private, so a subclass that must reply to a request, for example a write
     * with responseNeeded true, uses the server it was handed in SetGattService.
     */
    public void OnCharacteristicReadRequest(BluetoothDevice device,int requestId, int offset,BluetoothGattCharacteristic characteristic) {}   
    public void OnCharacteristicWriteRequest(BluetoothDevice device,int requestId,BluetoothGattCharacteristic characteristic,boolean preparedWrite, boolean responseNeeded, int offset,byte[] value) {}  
    public void OnConnectionStateChange(BluetoothDevice device,final int status, int newState) {}   
    public void OnDescriptorReadRequest(BluetoothDevice device,final int requestId, final int offset,final BluetoothGattDescriptor descriptor) {}     
    public void OnDescriptorWriteRequest(BluetoothDevice device, int requestId,BluetoothGattDescriptor descriptor, boolean preparedWrite,boolean responseNeeded, int offset, byte[] value) {}        
    public void OnExecuteWrite(BluetoothDevice device, int requestId,boolean execute) {}   
    public void OnServiceAdded(int status, BluetoothGattService service) {}     
    
    /**
     * Leaves the server untouched when none is open; otherwise closes it and clears the field.
     */
    public void dispose()
	{
		Log.i("BLE", "GattServerDelegate Now Dispose!");
		if (BluetoothGattServer != null)
        {
            BluetoothGattServer.close();
            BluetoothGattServer = null;
        }
		if(GattServerCallbacks != null)
			GattServerCallbacks = null;
	}
}
