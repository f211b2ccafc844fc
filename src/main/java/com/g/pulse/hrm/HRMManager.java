/*
 * Heart Rate service client built on BleManager. On each connection, isRequiredServiceSupported
 * looks up the measurement and sensor-location characteristics and hands them over through
 * getNotifyCharacteristic and getInitialReadCharacteristic. The parsed values reach
 * HRMManagerCallbacks. A device is accepted whenever it has the measurement characteristic; the
 * location one may be missing, in which case it is null.
 */
package com.g.pulse.hrm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.g.pulse.profile.BleManager;

import java.util.UUID;

/**
 * Heart Rate service client: reads the Body Sensor Location once, then receives Heart Rate
 * Measurement notifications.
 */
public class HRMManager extends BleManager<HRMManagerCallbacks>
{
    public static final UUID HR_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_SENSOR_LOCATION_CHARACTERISTIC_UUID = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");

    /**
     * Body Sensor Location values 0 to 6; any other value counts as Other.
     */
    private static final String[] SENSOR_POSITIONS = { "Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot" };

    private BluetoothGattCharacteristic mHRCharacteristic;
    private BluetoothGattCharacteristic mHRLocationCharacteristic;

    public HRMManager(final HRMService service)
    {
        super(service, service);
    }

    @Override
    protected boolean isRequiredServiceSupported(final BluetoothGatt gatt)
    {
        final BluetoothGattService service = gatt.getService(HR_SERVICE_UUID);
        // Both fields are set again on every call, so a device without the service leaves them
        // null instead of keeping the previous device's characteristics.
        mHRCharacteristic = service == null ? null : service.getCharacteristic(HR_MEASUREMENT_CHARACTERISTIC_UUID);
        mHRLocationCharacteristic = service == null ? null : service.getCharacteristic(HR_SENSOR_LOCATION_CHARACTERISTIC_UUID);
        return mHRCharacteristic != null;
    }

    @Override
    protected BluetoothGattCharacteristic getNotifyCharacteristic()
    {
        return mHRCharacteristic;
    }

    @Override
    protected BluetoothGattCharacteristic getInitialReadCharacteristic()
    {
        // Null when the sensor has no location characteristic.
        return mHRLocationCharacteristic;
    }

    @Override
    protected void onCharacteristicValueRead(final BluetoothGattCharacteristic characteristic, final byte[] value)
    {
        if (HR_SENSOR_LOCATION_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && value != null && value.length > 0)
        {
            // Masking reads the byte as unsigned 0..255, so 0xFF becomes 255 rather than -1 and
            // falls back to index 0.
            final int position = value[0] & 0xFF;
            // For example, 1 gives "Chest" and 9 gives "Other".
            mCallbacks.onHRSensorPositionFound(SENSOR_POSITIONS[position < SENSOR_POSITIONS.length ? position : 0]);
        }
    }

    @Override
    protected void onNotificationEnabled()
    {
        mCallbacks.onHRNotificationEnabled();
    }

    /**
     * Flags bit 0 clear: the value is a uint8 at offset 1; set: a uint16, little endian.
     */
    @Override
    protected void onCharacteristicNotified(final BluetoothGattCharacteristic characteristic, final byte[] value)
    {
        // The packet needs at least the flags byte and one value byte; shorter packets or other
        // characteristics are ignored.
        if (!HR_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) || value == null || value.length < 2)
            return;
        final boolean uint16 = (value[0] & 0x01) != 0;
        // A 16-bit value needs a third byte, so a cut-short packet is dropped.
        if (uint16 && value.length < 3)
            return;
        // Flags 0x00 followed by 0x48 gives 72; flags 0x01 followed by 0x2C 0x01 gives 0x012C,
        // which is 300.
        mCallbacks.onHRValueReceived(uint16 ? (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) : value[1] & 0xFF);
    }
}
