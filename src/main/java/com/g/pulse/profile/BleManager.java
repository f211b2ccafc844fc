package com.g.pulse.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * GATT client for one sensor: connects, discovers services, does the subclass's initial read, then
 * enables notifications of its measurement characteristic and hands each notification to the
 * subclass. DrareVan.DeviceSupport forwards no notifications, hence this own callback.
 */
public abstract class BleManager<E extends BleManagerCallbacks>
{
    private static final String TAG = "BleManager";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    public static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    public static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";

    protected final Context mContext;
    protected final E mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    private volatile boolean mConnected;
    private volatile boolean mServiceDiscovered;

    protected BleManager(final Context context, final E callbacks)
    {
        mContext = context;
        mCallbacks = callbacks;
    }

    /**
     * Reuses the GATT client of the same device (connecting it again while disconnected), otherwise
     * closes the old one and opens a new one.
     */
    public void connect(final BluetoothDevice device)
    {
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(device.getAddress()))
        {
            if (!mConnected)
                mBluetoothGatt.connect();
            return;
        }
        close();
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * The drop is reported through onDeviceDisconnected.
     */
    public void disconnect()
    {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    public void close()
    {
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        mServiceDiscovered = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    /**
     * True once the required service was found on the current link.
     */
    public boolean isServiceDiscovered()
    {
        return mServiceDiscovered;
    }

    /**
     * Looks up the sensor's service and keeps its characteristics; called after each discovery.
     */
    protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

    /**
     * The characteristic whose notifications carry the measurements.
     */
    protected abstract BluetoothGattCharacteristic getNotifyCharacteristic();

    protected abstract void onCharacteristicNotified(final BluetoothGattCharacteristic characteristic, final byte[] value);

    /**
     * A characteristic read once before notifications are enabled, or null.
     */
    protected BluetoothGattCharacteristic getInitialReadCharacteristic()
    {
        return null;
    }

    protected void onCharacteristicValueRead(final BluetoothGattCharacteristic characteristic, final byte[] value)
    {
    }

    protected void onNotificationEnabled()
    {
    }

    private void enableNotifications(final BluetoothGatt gatt)
    {
        final BluetoothGattCharacteristic characteristic = getNotifyCharacteristic();
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null)
        {
            Log.w(TAG, "Notifications cannot be enabled for " + characteristic.getUuid());
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void handleRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
            onCharacteristicValueRead(characteristic, value);
        // The initial read is the only one; notifications follow whether it succeeded or not.
        enableNotifications(gatt);
    }

    /**
     * From API 33 the framework calls only the overloads that carry the value, and their default
     * bodies call the old ones. Both are overridden and the new ones do not call super, so each
     * event is handled once whichever overload is called.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            {
                mConnected = true;
                mCallbacks.onDeviceConnected();
                gatt.discoverServices();
            }
            else
            {
                mConnected = false;
                mServiceDiscovered = false;
                if (status != BluetoothGatt.GATT_SUCCESS)
                    mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
                mCallbacks.onDeviceDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
                return;
            }
            mServiceDiscovered = isRequiredServiceSupported(gatt);
            mCallbacks.onServicesDiscovered(mServiceDiscovered);
            if (mServiceDiscovered)
            {
                final BluetoothGattCharacteristic read = getInitialReadCharacteristic();
                if (read == null || !gatt.readCharacteristic(read))
                    enableNotifications(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            handleRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status)
        {
            handleRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            onCharacteristicNotified(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value)
        {
            onCharacteristicNotified(characteristic, value);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
            if (status != BluetoothGatt.GATT_SUCCESS)
                mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
            else if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid()))
                onNotificationEnabled();
        }
    };
}
