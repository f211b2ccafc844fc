/*
 * Drives a BLE alarm through its Immediate Alert service: after service discovery it caches the
 * remote Alert Level characteristic, reports readiness and starts a signal-strength poll, and it
 * writes alert on or off to the alarm when asked. Each RSSI result is passed to the callback and
 * schedules the next read one second later on a fresh thread. An inner GATT server delegate
 * publishes a matching Immediate Alert service on this side, so writes coming from the alarm reach
 * the same callback. BLEProximityCallback must be set before services are discovered, because the
 * discovery and RSSI handlers call it without a null check.
 */
package com.g.pulse.alarm;

import DrareVan.DeviceSupport;
import DrareVan.GattServerDelegate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.UUID;

public class BLEProximity extends DeviceSupport {
    /**
     * Named int levels for the WarningDistance group below; None sits far below the other three,
     * which step down by 10 from -85 to -105.
     */
    public static final int WarningDistance_None = -999;
    public static final int WarningDistance_Low = -85;
    public static final int WarningDistance_Middle = -95;
    public static final int WarningDistance_High = -105;


    private final String LogTAG = "BLEProximity";
    private final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
    public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final int NO_ALERT = 0x00;
    public static final int HIGH_ALERT = 0x02;
    /**
     * Null until discovery finds the Immediate Alert service; both write methods refuse to write
     * while it is null.
     */
    private BluetoothGattCharacteristic AlertLevelCharacteristic;
    /**
     * Receives readiness, RSSI readings and alert changes coming from the alarm; dispose sets it
     * back to null.
     */
    public BLEProximityCallBack BLEProximityCallback;

    public BLEProximity(BluetoothDevice OriginalDevice, Context Owner) {
        super(OriginalDevice, Owner);
        // Replaces the inherited server delegate so the local GATT server offers this class's
        // Immediate Alert service.
        GattServerDelegate = new BLEProximity_GattServerDelegate(Owner);
    }

    /**
     * 寻找Proximity Service
     */

    @Override
    protected void OnDiscoverServicesAfter(List<BluetoothGattService> Services) {
        // Every discovered service is checked; getCharacteristic returns null when the service
        // lacks Alert Level, and the write methods then log instead of writing.
        for (BluetoothGattService Service : Services) {
            if (Service.getUuid().equals(IMMEDIATE_ALERT_SERVICE_UUID)) {
                AlertLevelCharacteristic = Service.getCharacteristic(ALERT_LEVEL_CHARACTERISTIC_UUID);
                Log.i(LogTAG, "已找到AlertLevelCharacteristic");
                BLEProximityCallback.ProximityReady();
                // Starts the RSSI poll; the first result arrives in OnReadRemoteRssi, which keeps
                // it running.
                Gatt.readRemoteRssi();
            }
        }
    }

    @Override
    protected void OnReadRemoteRssi(int RSSI) {
        BLEProximityCallback.ReadRSSI(RSSI);

        // Each result schedules the next read, so reads repeat about once a second for as long as
        // results arrive and Gatt stays non-null.
        DelayAndReadRSSI();
    }

    /**
     * The wait runs on a new thread so the calling Bluetooth callback is not blocked; one
     * short-lived thread is created per read.
     */
    public void DelayAndReadRSSI() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Checked after the sleep because Gatt can become null during the wait, and
                // skipping the read stops the poll.
                if (Gatt != null) {
                    Gatt.readRemoteRssi();
                }
            }
        }).start();
    }

    @Override
    protected void OnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The value is logged as hex, e.g. a single 0x02 byte prints as "02".
            Log.d(LogTAG, "onCharacteristicWrite Success = " + bytesToHex(characteristic.getValue()));
        } else {
            Log.d(LogTAG, "onCharacteristicWrite Fail!");
        }
    }


    /**
     * Formats each byte as two lowercase hex digits, with a negative byte printed as its unsigned
     * value: {0x02, (byte)0xFF} becomes "02ff", and an empty array gives "".
     */
    private static String bytesToHex(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for(byte b: in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Switches the alarm's alert on; when Gatt or the characteristic is missing it only logs and
     * returns.
     */
    public void WriteImmediateAlertOnToAlarm() {
        if (Gatt == null) {
            Log.e(LogTAG, "Gatt is null");
        }
        else if (AlertLevelCharacteristic == null) {
            Log.e(LogTAG, "AlertLevelCharacteristic is null");
        }
        else {
            // No acknowledgement is requested from the alarm for this write.
            AlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // Stores HIGH_ALERT as one unsigned byte at offset 0, so the payload is exactly
            // {0x02}.
            AlertLevelCharacteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Gatt.writeCharacteristic(AlertLevelCharacteristic);
        }
    }

    /**
     * Same path as the on-write but with NO_ALERT, giving the one-byte payload {0x00}.
     */
    public void WriteImmediateAlertOffToAlarm() {
        if (Gatt == null) {
            Log.e(LogTAG, "Gatt is null");
        }
        else if (AlertLevelCharacteristic == null) {
            Log.e(LogTAG, "AlertLevelCharacteristic is null");
        }
        else {
            AlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            AlertLevelCharacteristic.setValue(NO_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Gatt.writeCharacteristic(AlertLevelCharacteristic);
        }
    }

    /**
     * Kept only in source and dropped at compile time; it declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WarningDistance {
    }

    /**
     * Server side of the link: this device itself offers an Immediate Alert service that the alarm
     * can write to.
     */
    private class BLEProximity_GattServerDelegate extends GattServerDelegate {

        public BLEProximity_GattServerDelegate(Context Owner) {
            super(Owner);
        }

        @Override
        public void SetGattService(BluetoothGattServer gattServer) {
            if (gattServer == null) {
                Log.e(LogTAG, "BLEProximity_GattServerDelegate SetGattService Fail BluetoothGattServer is null!");
            }
            else {
                BluetoothGattCharacteristic AlertLevel_Characteristic;
                // Accepts writes without response and grants only write permission, so the alarm
                // can set it but not read it.
                AlertLevel_Characteristic = new BluetoothGattCharacteristic(
                        ALERT_LEVEL_CHARACTERISTIC_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                // Starts out holding HIGH_ALERT, the single byte 0x02.
                AlertLevel_Characteristic.setValue(HIGH_ALERT, BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                BluetoothGattService ImmediateAlertService = new BluetoothGattService(IMMEDIATE_ALERT_SERVICE_UUID ,BluetoothGattService.SERVICE_TYPE_PRIMARY);
                ImmediateAlertService.addCharacteristic(AlertLevel_Characteristic);
                gattServer.addService(ImmediateAlertService);

                Log.e(LogTAG, "BLEProximity_GattServerDelegate SetGattService Success!");
            }
        }

        @Override
        public void OnCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Any non-zero alert level counts as "alert on"
            switch (value[0]){
                // Only the first byte decides; offset and any further bytes are ignored, and after
                // dispose the null checks drop the event.
                case NO_ALERT:
                    if(BLEProximityCallback != null) {
                        BLEProximityCallback.ReadImmediateAlertOffFromAlarm();
                    }
                    break;

                default:
                    if(BLEProximityCallback != null) {
                        BLEProximityCallback.ReadImmediateAlertOnFromAlarm();
                    }
                    break;

            }
        }

        @Override
        public void OnConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Logs only when the status is success but the new state is neither connected nor
            // disconnected, i.e. an in-between state.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState != BluetoothGatt.STATE_CONNECTED
                    && newState != BluetoothGatt.STATE_DISCONNECTED) {
                Log.e(LogTAG, "OnConnectionStateChange fail");
            }
        }
    }

    @Override
    public void dispose() {
        // Cleared after base teardown so late server writes find it null and are dropped.
        super.dispose();
        BLEProximityCallback = null;
    }

}
