/*
 * Speed-and-cadence service that turns BikeManager measurements into local broadcasts. mIsStart,
 * set through BikeBinder.SetStart, picks the action. During a ride, wheel data goes out as
 * BROADCAST_WHEEL_DATA with the running distance, and crank data as BROADCAST_CRANK_DATA.
 * Otherwise the "2" actions carry only speed or cadence. mDistance adds up across measurements and
 * goes back to 0 only through SetStart(false) while the recording setting is off.
 */
package com.g.pulse.bike;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.g.pulse.profile.BleManager;
import com.g.pulse.profile.BleProfileService;
import com.g.pulse.setting.UserSettingINI;

public class BikeService extends BleProfileService implements BikeManagerCallbacks
{
    @SuppressWarnings("unused")
    private static final String TAG = "BikeService";

    public static final String BROADCAST_WHEEL_DATA = "com.g.pulse.bike.BROADCAST_WHEEL_DATA";
    public static final String BROADCAST_WHEEL_DATA2 = "com.g.pulse.bike.BROADCAST_WHEEL_DATA2";
    public static final String BROADCAST_CRANK_DATA = "com.g.pulse.bike.BROADCAST_CRANK_DATA";
    public static final String BROADCAST_CRANK_DATA2 = "com.g.pulse.bike.BROADCAST_CRANK_DATA2";

    public static final String EXTRA_SPEED = "com.g.pulse.bike.EXTRA_SPEED";
    public static final String EXTRA_SPEED2 = "com.g.pulse.bike.EXTRA_SPEED2";
    public static final String EXTRA_DISTANCE = "com.g.pulse.bike.EXTRA_DISTANCE";
    public static final String EXTRA_CADENCE = "com.g.pulse.bike.EXTRA_CADENCE";

    private BikeManager mManager;

    /**
     * Bike Binder.
     */
    private final LocalBinder mBinder = new BikeBinder();

    /**
     * Read in both measurement callbacks; it starts false, so data that arrives before any ride
     * goes to the "2" actions.
     */
    private Boolean mIsStart = false;
    /**
     * Metres of the current ride.
     */
    private float mDistance = 0;

    public class BikeBinder extends LocalBinder
    {
        public BikeBinder()
        {
            super();
        }

        /**
         * Stopping a ride clears the recording flag before SetStart(false), pausing does not: so
         * the distance starts again from 0 only after a stop.
         */
        public void SetStart(Boolean _start)
        {
            mIsStart = _start;
            // While recording is still set, as in a pause, mDistance is kept and later wheel data
            // adds to it.
            if (!_start && !UserSettingINI.getRecording())
            {
                mDistance = 0;
            }
        }
    }

    @Override
    protected LocalBinder getBinder()
    {
        return mBinder;
    }

    @Override
    protected BleManager<BikeManagerCallbacks> initializeManager()
    {
        // The field keeps the same instance that is handed back to the base class.
        mManager = new BikeManager(this);
        return mManager;
    }

    @Override
    protected void onServiceStarted()
    {
    }

    @Override
    protected String getServiceName()
    {
        // Besides returning the name, this also stores it in the base class field mServiceName.
        mServiceName = getClass().getSimpleName();
        return mServiceName;
    }

    @Override
    public void onWheelMeasurement(float speed, float distance)
    {
        final Intent broadcast;
        if (!mIsStart)
        {
            // Outside a ride only the speed is sent; the distance is neither added nor broadcast.
            broadcast = new Intent(BROADCAST_WHEEL_DATA2);
            broadcast.putExtra(EXTRA_SPEED2, speed);
        }
        else
        {
            // The distance sent is the ride total: three measurements of 2.1 m each broadcast 2.1,
            // 4.2 and 6.3.
            mDistance += distance;
            broadcast = new Intent(BROADCAST_WHEEL_DATA);
            broadcast.putExtra(EXTRA_SPEED, speed);
            broadcast.putExtra(EXTRA_DISTANCE, mDistance);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onCrankMeasurement(int cadence)
    {
        // Both cases carry the same extra and differ only in the action.
        final Intent broadcast = new Intent(mIsStart ? BROADCAST_CRANK_DATA : BROADCAST_CRANK_DATA2);
        broadcast.putExtra(EXTRA_CADENCE, cadence);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
