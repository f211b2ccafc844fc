/*
 * A BLE profile service for the heart-rate monitor that creates an HRMManager with itself as
 * callback target and passes each received heart-rate value to local broadcast receivers. Bound
 * clients get an HRMBinder whose SetStart flag picks the broadcast action. BROADCAST_HRM_DATA is
 * used while started and BROADCAST_HRM_DATA2 otherwise, both carrying the value under
 * EXTRA_HRAM_VALUE. The bind callbacks track whether a client is bound.
 */
package com.g.pulse.hrm;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.g.pulse.profile.BleManager;
import com.g.pulse.profile.BleProfileService;

public class HRMService extends BleProfileService implements HRMManagerCallbacks
{
    @SuppressWarnings("unused")
    private static final String TAG = "HRMService";

    public static final String BROADCAST_HRM_DATA = "com.g.pulse.hrm.BROADCAST_HRM_DATA";
    public static final String BROADCAST_HRM_DATA2 = "com.g.pulse.hrm.BROADCAST_HRM_DATA2";

    public static final String EXTRA_HRAM_VALUE = "com.g.pulse.hrm.EXTRA_HRAM_VALUE";
    private static final String ACTION_DISCONNECT = "com.g.pulse.hrm.ACTION_DISCONNECT";

    private HRMManager mManager;

    /**
     * HRM Binder.
     */
    private final LocalBinder mBinder = new HRMBinder();

    /**
     * Set only through HRMBinder.SetStart and read in onHRValueReceived to choose the broadcast
     * action.
     */
    private Boolean mIsStart = false;
    /**
     * True from onBind or onRebind until onUnbind.
     */
    private boolean mBinded;

    public class HRMBinder extends LocalBinder
    {
        public HRMBinder()
        {
            super();
        }

        public void SetStart(Boolean _start)
        {
            mIsStart = _start;
        }
    }

    @Override
    protected LocalBinder getBinder()
    {
        return mBinder;
    }

    /**
     * This service is passed as the callbacks, so the manager's heart-rate events arrive in the
     * methods below.
     */
    @Override
    protected BleManager<HRMManagerCallbacks> initializeManager()
    {
        mManager = new HRMManager(this);
        return mManager;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DISCONNECT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        mBinded = true;
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        mBinded = true;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        mBinded = false;
        return super.onUnbind(intent);
    }

    @Override
    protected void onServiceStarted()
    {
    }

    @Override
    public void onDeviceDisconnected()
    {
        super.onDeviceDisconnected();
    }

    @Override
    public void onError(String message, int errorCode)
    {
        super.onError(message, errorCode);
    }

    /**
     * Also stores the simple class name in the inherited mServiceName field before returning it.
     */
    @Override
    protected String getServiceName()
    {
        mServiceName = getClass().getSimpleName();
        return mServiceName;
    }

    @Override
    public void onHRSensorPositionFound(String position)
    {
    }

    @Override
    public void onHRNotificationEnabled()
    {
    }

    /**
     * LocalBroadcastManager delivers only inside this app's process.
     */
    @Override
    public void onHRValueReceived(int value)
    {
        if (!mIsStart)
        {
            /* Create new Intent */
            final Intent broadcast = new Intent(BROADCAST_HRM_DATA2);
            broadcast.putExtra(EXTRA_HRAM_VALUE, value);
            /* Call sendBroadcast */
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        else
        {

            /* Create new Intent */
            final Intent broadcast = new Intent(BROADCAST_HRM_DATA);
            broadcast.putExtra(EXTRA_HRAM_VALUE, value);
            /* Call sendBroadcast */
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
