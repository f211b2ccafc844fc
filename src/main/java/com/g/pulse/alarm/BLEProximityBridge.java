/*
 * Links the app to a background BLEProximityService and exposes its binder through static methods.
 * Constructing a bridge binds the service; when the binding completes, the binder is kept in a
 * static field and a BLEProximity is built for the alarm address saved in DevInfoStore and handed
 * to it. Connect repeats that lookup after dropping the current link, and the other static methods
 * forward straight to the binder. Every static method dereferences the binder, so none may run
 * before onServiceConnected has stored it.
 */
package com.g.pulse.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.g.pulse.global.DevInfoStore;
import com.g.pulse.setting.UserSettingINI;

public class BLEProximityBridge {

    /**
     * Shared by all instances and static methods; null until the first binding completes.
     */
    private static BLEProximityService.BLEProximityBinder BLEProximityBinder;
    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // UserSettingINI must already hold a context, since both the address lookup and the
            // Bluetooth manager use it.
            Context context = UserSettingINI.getContext();

            BLEProximityBinder = (BLEProximityService.BLEProximityBinder) service;

            String address = DevInfoStore.getAlarmMAC(context);
            // A null and an empty address are treated alike: logged, and no device is created.
            if (address == null || address.length() == 0) {
                Log.e("BLEProximityBridge", "Alarm Mac Address is null!");
            } else {
                // checkBluetoothAddress accepts only the upper-case colon form such as
                // "AA:BB:CC:DD:EE:FF"; lower-case letters fail.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    Log.e("BLEProximityBridge", "Alarm Mac Address is Invalid!");
                } else {
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    BluetoothDevice AlarmDevice = bluetoothAdapter.getRemoteDevice(address);

                    BLEProximity bleProximity = new BLEProximity(AlarmDevice, context);

                    BLEProximityBinder.Connect(bleProximity);
                }
            }
        }
    };

    public BLEProximityBridge() {
        Intent intent = new Intent(UserSettingINI.getContext(), BLEProximityService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, so the
        // binder is not set right after construction.
        UserSettingINI.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void Connect() {
        Context context = UserSettingINI.getContext();

        String address = DevInfoStore.getAlarmMAC(context);
        if (address == null || address.length() == 0) {
            Log.e("BLEProximityBridge", "Alarm Mac Address is null!");
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.e("BLEProximityBridge", "Alarm Mac Address is Invalid!");
            } else {
                BluetoothDevice AlarmDevice = bluetoothAdapter.getRemoteDevice(address);
                // The old link is dropped before the new BLEProximity is handed over.
                BLEProximityBinder.Disconnect();

                BLEProximity bleProximity = new BLEProximity(AlarmDevice, context);
                BLEProximityBinder.Connect(bleProximity);
            }
        }
    }

    public static void Disconnect() {
        BLEProximityBinder.Disconnect();
    }

    public static boolean DeviceIsReady() {
        return BLEProximityBinder.DeviceIsReady();
    }

    public static void StartFindMe() {
        BLEProximityBinder.StartFindMe();
    }

    public static void EndFindMe() {
        BLEProximityBinder.EndFindMe();
    }

    public static boolean GetUserManuallyTriggerFindMe() {
        return BLEProximityBinder.GetUserManuallyTriggerFindMe();
    }

    public static void SetAlarmLockDisconnect_PlaySound(boolean alarmLockDisconnectPlaySound) {
        BLEProximityBinder.SetAlarmLockDisconnect_PlaySound(alarmLockDisconnectPlaySound);
    }
}
