/*
 * Runs an Android service that owns one BleManager, created in onCreate, and serves as that
 * manager's BleManagerCallbacks. Each link event becomes a local broadcast that carries the device
 * address. A connect request can come from the binder or from a start intent carrying the
 * reconnect extra. It checks the address, remembers the device, sets the reconnect flag and
 * connects. While the flag is set, each reported drop posts a delayed task on a main-thread
 * handler, and that task connects again. Stopping clears the flag and removes the pending task
 * before disconnecting, so the drop that follows schedules nothing. onDestroy does the same and
 * then closes the GATT client.
 */
package com.g.pulse.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Keeps one sensor connected through its BleManager and reports the link to the screens with the
 * local broadcasts below. While reconnecting is on (StartReConnectDev, or the start extras) every
 * drop of the link is followed by a new connection attempt, until StopReConnectDev.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks
{
    public static final String BROADCAST_CONNECTION_STATE = "com.g.pulse.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.g.pulse.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_BOND_STATE = "com.g.pulse.BROADCAST_BOND_STATE";
    public static final String BROADCAST_ERROR = "com.g.pulse.BROADCAST_ERROR";

    public static final String EXTRA_DEVICE_ADDRESS = "com.g.pulse.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "com.g.pulse.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_DO_RECONNECT = "com.g.pulse.EXTRA_DEVICE_DO_RECONNECT";
    public static final String EXTRA_CLASS_NAME = "com.g.pulse.EXTRA_CLASS_NAME";
    public static final String EXTRA_CONNECTION_STATE = "com.g.pulse.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_SERVICE_PRIMARY = "com.g.pulse.EXTRA_SERVICE_PRIMARY";
    public static final String EXTRA_SERVICE_SECONDARY = "com.g.pulse.EXTRA_SERVICE_SECONDARY";
    public static final String EXTRA_BOND_STATE = "com.g.pulse.EXTRA_BOND_STATE";
    public static final String EXTRA_ERROR_MESSAGE = "com.g.pulse.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "com.g.pulse.EXTRA_ERROR_CODE";

    /**
     * The only values this class puts in EXTRA_CONNECTION_STATE; broadcastConnectionState is
     * called with these three alone.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_RECONNECTING = 4;

    /**
     * Milliseconds between a reported drop and the next connect attempt, passed to postDelayed.
     */
    private static final long RECONNECT_DELAY = 1000;

    /**
     * Sent as EXTRA_CLASS_NAME with every connection-state broadcast; this class only reads it.
     */
    protected String mServiceName;

    /**
     * Created once in onCreate and never replaced; the binder methods, the reconnect task and
     * onDestroy all dereference it, so they rely on onCreate having run.
     */
    private BleManager<? extends BleManagerCallbacks> mBleManager;
    /**
     * Runs the reconnect task on the main thread whichever thread reports the drop; its
     * removeCallbacks is the only way a pending attempt is cancelled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the binder, start and destroy paths and read in GATT callbacks on another thread,
     * hence volatile.
     */
    private volatile boolean mReconnect;
    /**
     * Address of the last accepted request; it stays set after StopReConnectDev, so later
     * broadcasts still carry it.
     */
    private String mDeviceAddress;
    private BluetoothDevice mDevice;

    private final Runnable mReconnectTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The flag is checked again when the delay ends, so a stop between posting and running
            // prevents the connect.
            if (mReconnect)
                mBleManager.connect(mDevice);
        }
    };

    /**
     * Registered with the system in onCreate and unregistered in onDestroy; forwards bond changes
     * of the current device as a local broadcast.
     */
    private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Before any device is chosen, mDeviceAddress is null, equals returns false and every
            // bond change is ignored.
            if (device == null || !device.getAddress().equals(mDeviceAddress))
                return;
            final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
            // A missing bond-state extra is reported as BOND_NONE.
            broadcast.putExtra(EXTRA_BOND_STATE, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
            LocalBroadcastManager.getInstance(BleProfileService.this).sendBroadcast(broadcast);
        }
    };

    public class LocalBinder extends Binder
    {
        /**
         * Gives the same result as isConnected below; both read the manager's flag, which the GATT
         * callback sets.
         */
        public boolean isDevConnected()
        {
            return mBleManager.isConnected();
        }

        public String getDeviceAddress()
        {
            return mDeviceAddress;
        }

        /**
         * Connects to the device and keeps reconnecting after every loss. Returns false, doing
         * nothing, for an empty or invalid address.
         */
        public boolean StartReConnectDev(String mac)
        {
            return startReconnect(mac);
        }

        /**
         * Stops reconnecting and drops the current link.
         */
        public void StopReConnectDev()
        {
            // The flag is cleared and the pending attempt removed before disconnecting; otherwise
            // the drop that disconnect reports would schedule a new connect.
            mReconnect = false;
            mHandler.removeCallbacks(mReconnectTask);
            mBleManager.disconnect();
        }

        public boolean isConnected()
        {
            return mBleManager.isConnected();
        }

        public boolean isServiceDiscovered()
        {
            return mBleManager.isServiceDiscovered();
        }
    }

    protected abstract LocalBinder getBinder();

    /**
     * Called once from onCreate; the returned manager serves the service for its whole lifetime.
     */
    protected abstract BleManager<? extends BleManagerCallbacks> initializeManager();

    /**
     * Called at the end of each onStartCommand.
     */
    protected abstract void onServiceStarted();

    protected abstract String getServiceName();

    @Override
    public void onCreate()
    {
        super.onCreate();
        getServiceName();
        mBleManager = initializeManager();
        // Listens to system-wide bond changes; the receiver itself filters by address.
        registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With a null intent or without the extra, nothing connects and only onServiceStarted
        // runs.
        if (intent != null && intent.getBooleanExtra(EXTRA_DEVICE_DO_RECONNECT, false))
            startReconnect(intent.getStringExtra(EXTRA_DEVICE_ADDRESS));
        onServiceStarted();
        // If the process is killed, the system restarts the service with the last intent, so the
        // reconnect extra takes effect again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Same order as StopReConnectDev: stop reconnecting first, then disconnect, then close to
        // release the GATT client.
        mReconnect = false;
        mHandler.removeCallbacks(mReconnectTask);
        unregisterReceiver(mBondStateReceiver);
        mBleManager.disconnect();
        mBleManager.close();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return getBinder();
    }

    /**
     * True, so that a later bind goes through onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Returns false for an empty or malformed address or when there is no adapter;
     * checkBluetoothAddress accepts only six upper-case hex pairs joined by colons, so a
     * lower-case address fails.
     */
    private boolean startReconnect(String mac)
    {
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (TextUtils.isEmpty(mac) || !BluetoothAdapter.checkBluetoothAddress(mac) || adapter == null)
            return false;
        // Already on this device (e.g. started with the reconnect extra, then bound): nothing to do.
        if (mReconnect && mac.equals(mDeviceAddress))
            return true;
        // A new device replaces the old one: its pending attempt is dropped, and
        // BleManager.connect closes the old GATT client when the address differs.
        mHandler.removeCallbacks(mReconnectTask);
        mDeviceAddress = mac;
        mDevice = adapter.getRemoteDevice(mac);
        mReconnect = true;
        mBleManager.connect(mDevice);
        return true;
    }

    private void broadcastConnectionState(int state)
    {
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        // mDevice is null until the first accepted request, and getName may itself return null.
        broadcast.putExtra(EXTRA_DEVICE_NAME, mDevice != null ? mDevice.getName() : null);
        broadcast.putExtra(EXTRA_CLASS_NAME, mServiceName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceConnected()
    {
        broadcastConnectionState(STATE_CONNECTED);
    }

    /**
     * Reports the drop (0), then, while reconnecting is on, reconnecting (4) and a new attempt
     * after a short delay.
     */
    @Override
    public void onDeviceDisconnected()
    {
        broadcastConnectionState(STATE_DISCONNECTED);
        if (mReconnect)
        {
            broadcastConnectionState(STATE_RECONNECTING);
            // Removing first means several drop reports in a row leave only one pending attempt.
            mHandler.removeCallbacks(mReconnectTask);
            mHandler.postDelayed(mReconnectTask, RECONNECT_DELAY);
        }
    }

    @Override
    public void onServicesDiscovered(boolean supported)
    {
        final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
        broadcast.putExtra(EXTRA_SERVICE_PRIMARY, supported);
        // These sensors use no secondary service.
        broadcast.putExtra(EXTRA_SERVICE_SECONDARY, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onError(String message, int errorCode)
    {
        // Errors neither start nor stop reconnecting; a failed connection change also reaches
        // onDeviceDisconnected, which schedules the retry.
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
