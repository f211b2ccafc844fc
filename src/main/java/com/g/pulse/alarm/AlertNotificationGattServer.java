/*
 * Publishes one primary GATT service with five characteristics on a BluetoothGattServer, acting as
 * a GattServerDelegate. SetGattService must be handed a non-null server; it builds the whole
 * service and registers it with one addService call, and with a null server it only logs. The
 * other overrides handle write requests, read requests and connection changes for that server. The
 * write handler reads a command byte, and the connection handler logs states it does not expect.
 */
package com.g.pulse.alarm;

import DrareVan.GattServerDelegate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class AlertNotificationGattServer extends GattServerDelegate {
    /**
     * Log tag for every message here; both success and failure are logged at error level.
     */
    String LogTAG = "AlertNotificationGattServer";

    //Service UUID
    private final UUID ServiceUUID = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
    //Characteristic UUID
    //Supported New Alert Category
    private final UUID SupportedNewAlertCategory_Characteristics_UUID = UUID.fromString("00002A47-0000-1000-8000-00805f9b34fb");
    //New Alert
    private final UUID NewAlert_Characteristics_UUID = UUID.fromString("00002A46-0000-1000-8000-00805f9b34fb");
    //Supported Unread Alert Category
    private final UUID SupportedUnreadAlertCategory_Characteristics_UUID = UUID.fromString("00002A48-0000-1000-8000-00805f9b34fb");
    //Unread Alert Status
    private final UUID UnreadAlertStatus_Characteristics_UUID = UUID.fromString("00002A45-0000-1000-8000-00805f9b34fb");
    //Alert Notification Control Point
    private final UUID AlertNotificationControlPoint_Characteristics_UUID =  UUID.fromString("00002A44-0000-1000-8000-00805f9b34fb");

    public AlertNotificationGattServer(Context Owner) {
        super(Owner);
    }

    @Override
    public void SetGattService(BluetoothGattServer BluetoothGattServer) {
        // With a null server nothing is registered, and the else branch only logs.
        if(BluetoothGattServer!=null)
        {

            // A primary service, so clients find it directly during service discovery.
            BluetoothGattService AlertNotificationService = new BluetoothGattService(ServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

            //Supported New Alert Category
            BluetoothGattCharacteristic SupportedNewAlertCategory_Characteristics =
                    new BluetoothGattCharacteristic(SupportedNewAlertCategory_Characteristics_UUID,
                            //Read-only, no notify
                            BluetoothGattCharacteristic.PROPERTY_READ,
                            //Readable
                            BluetoothGattCharacteristic.PERMISSION_READ);
            // Properties tell clients what they may do (read, notify, write), while permissions
            // are what the server enforces. The two category characteristics are read-only, the
            // two alert characteristics are notify-only with read permission, and the control
            // point is write-only.
            AlertNotificationService.addCharacteristic(SupportedNewAlertCategory_Characteristics);

            //New Alert
            BluetoothGattCharacteristic NewAlert_Characteristics =
                    new BluetoothGattCharacteristic(NewAlert_Characteristics_UUID,
                            //Notify only
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            //Readable
                            BluetoothGattCharacteristic.PERMISSION_READ);
            AlertNotificationService.addCharacteristic(NewAlert_Characteristics);

            //Supported Unread Alert Category
            BluetoothGattCharacteristic SupportedUnreadAlertCategory_Characteristics =
                    new BluetoothGattCharacteristic(SupportedUnreadAlertCategory_Characteristics_UUID,
                            //Read-only, no notify
                            BluetoothGattCharacteristic.PROPERTY_READ,
                            //Readable
                            BluetoothGattCharacteristic.PERMISSION_READ);
            AlertNotificationService.addCharacteristic(SupportedUnreadAlertCategory_Characteristics);

            //Unread Alert Status
            BluetoothGattCharacteristic UnreadAlertStatus_Characteristics =
                    new BluetoothGattCharacteristic(UnreadAlertStatus_Characteristics_UUID,
                            //Notify only
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            //Readable
                            BluetoothGattCharacteristic.PERMISSION_READ);
            AlertNotificationService.addCharacteristic(UnreadAlertStatus_Characteristics);

            //Alert Notification Control Point
            BluetoothGattCharacteristic AlertNotificationControlPoint_Characteristics =
                    new BluetoothGattCharacteristic(AlertNotificationControlPoint_Characteristics_UUID,
                            //Write-only, no notify
                            BluetoothGattCharacteristic.PROPERTY_WRITE,
                            //Write permission
                            BluetoothGattCharacteristic.PERMISSION_WRITE);
            AlertNotificationService.addCharacteristic(AlertNotificationControlPoint_Characteristics);


            // The service is registered only after all five characteristics are attached, so the
            // server receives it complete.
            BluetoothGattServer.addService(AlertNotificationService);
            Log.e(LogTAG, "AlertNotificationGattServer SetGattService Success!");
        }
        else
        {
            Log.e(LogTAG, "AlertNotificationGattServer SetGattService Fail BluetoothGattServer is null!");
        }
    }

    @Override
    public void OnCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Takes the first byte of the written value as the command id, so value must hold at least
        // one byte.
        byte CommandId= value[0];
    }

    @Override
    public void OnCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void OnConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Only successful transitions are checked. A newState other than connected or
        // disconnected, such as connecting or disconnecting, is logged as a failure, and
        // non-success statuses are not logged at all.
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(newState != BluetoothGatt.STATE_CONNECTED
                    && newState != BluetoothGatt.STATE_DISCONNECTED)
            {
                Log.e(LogTAG, "OnConnectionStateChange fail");
            }
        }
    }
}
