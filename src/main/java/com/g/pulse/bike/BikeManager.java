package com.g.pulse.bike;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.g.pulse.profile.BleManager;
import com.g.pulse.setting.UserSettingINI;
import com.g.pulse.setting.pair.DevicesPairActivity;

import java.util.UUID;

/**
 * Cycling Speed and Cadence service client. Speed, distance and cadence come from the differences
 * between two CSC Measurement notifications.
 */
public class BikeManager extends BleManager<BikeManagerCallbacks>
{
    public static final UUID CYCLING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    private static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");

    private static final int WHEEL_REVOLUTIONS_DATA_PRESENT = 0x01;
    private static final int CRANK_REVOLUTIONS_DATA_PRESENT = 0x02;

    private BluetoothGattCharacteristic mCSCCharacteristic;
    /**
     * Previous counters and event times (1/1024 s); -1 until the first measurement of a link.
     */
    private long mLastWheelRevolutions = -1;
    private int mLastWheelEventTime;
    private int mLastCrankRevolutions = -1;
    private int mLastCrankEventTime;

    public BikeManager(final BikeService service)
    {
        super(service, service);
    }

    @Override
    protected boolean isRequiredServiceSupported(final BluetoothGatt gatt)
    {
        final BluetoothGattService service = gatt.getService(CYCLING_SPEED_AND_CADENCE_SERVICE_UUID);
        mCSCCharacteristic = service == null ? null : service.getCharacteristic(CSC_MEASUREMENT_CHARACTERISTIC_UUID);
        // A new link starts a new pair of measurements.
        mLastWheelRevolutions = -1;
        mLastCrankRevolutions = -1;
        return mCSCCharacteristic != null;
    }

    @Override
    protected BluetoothGattCharacteristic getNotifyCharacteristic()
    {
        return mCSCCharacteristic;
    }

    /**
     * Flags, then wheel data (uint32 revolutions, uint16 event time) if bit 0 is set, then crank
     * data (uint16 revolutions, uint16 event time) if bit 1 is set; all little endian.
     */
    @Override
    protected void onCharacteristicNotified(final BluetoothGattCharacteristic characteristic, final byte[] value)
    {
        if (!CSC_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) || value == null || value.length < 1)
            return;
        final int flags = value[0];
        int offset = 1;
        if ((flags & WHEEL_REVOLUTIONS_DATA_PRESENT) != 0 && value.length >= offset + 6)
        {
            onWheelData(uint16(value, offset) | ((long) uint16(value, offset + 2) << 16), uint16(value, offset + 4));
            offset += 6;
        }
        if ((flags & CRANK_REVOLUTIONS_DATA_PRESENT) != 0 && value.length >= offset + 4)
            onCrankData(uint16(value, offset), uint16(value, offset + 2));
    }

    private static int uint16(final byte[] value, final int offset)
    {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    /**
     * Counters and times wrap, so the differences are taken modulo their width.
     */
    private void onWheelData(final long revolutions, final int eventTime)
    {
        if (mLastWheelRevolutions >= 0)
        {
            final long revs = (revolutions - mLastWheelRevolutions) & 0xFFFFFFFFL;
            final int time = (eventTime - mLastWheelEventTime) & 0xFFFF;
            final float distance = revs * getWheelCircumference();
            mCallbacks.onWheelMeasurement(time == 0 ? 0f : distance * 1024f / time, distance);
        }
        mLastWheelRevolutions = revolutions;
        mLastWheelEventTime = eventTime;
    }

    private void onCrankData(final int revolutions, final int eventTime)
    {
        if (mLastCrankRevolutions >= 0)
        {
            final int revs = (revolutions - mLastCrankRevolutions) & 0xFFFF;
            final int time = (eventTime - mLastCrankEventTime) & 0xFFFF;
            mCallbacks.onCrankMeasurement(time == 0 ? 0 : Math.round(revs * 60f * 1024f / time));
        }
        mLastCrankRevolutions = revolutions;
        mLastCrankEventTime = eventTime;
    }

    /**
     * In metres: the stored tire size (mm), or the default when none is stored.
     */
    private static float getWheelCircumference()
    {
        final int size = UserSettingINI.getTireSize();
        return (size > 0 ? size : DevicesPairActivity.SETTINGS_WHEEL_SIZE_DEFAULT) / 1000f;
    }
}
