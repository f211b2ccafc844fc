/*
 * Adds three heart-rate events to the BLE manager callbacks: value, notifications enabled, sensor
 * position.
 */
package com.g.pulse.hrm;

import com.g.pulse.profile.BleManagerCallbacks;

public interface HRMManagerCallbacks extends BleManagerCallbacks {
	void onHRValueReceived(final int value);
	void onHRNotificationEnabled();
	void onHRSensorPositionFound(final String position);
}
