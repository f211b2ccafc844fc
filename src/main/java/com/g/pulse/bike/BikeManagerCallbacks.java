package com.g.pulse.bike;

import com.g.pulse.profile.BleManagerCallbacks;

/**
 * Speed and cadence events layered on top of the generic BLE manager callbacks.
 */
public interface BikeManagerCallbacks extends BleManagerCallbacks {
	/**
	 * speed in m/s, distance in metres covered since the previous measurement.
	 */
	void onWheelMeasurement(final float speed, final float distance);
	void onCrankMeasurement(final int cadence);
}
