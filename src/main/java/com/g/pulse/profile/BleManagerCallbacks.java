package com.g.pulse.profile;

/**
 * Link events of one sensor, reported by BleManager. Sensor data comes through the sub-interfaces.
 */
public interface BleManagerCallbacks {
	void onDeviceConnected();
	/**
	 * Any drop of the link, asked for or not.
	 */
	void onDeviceDisconnected();
	/**
	 * supported: the sensor offers the service the manager needs.
	 */
	void onServicesDiscovered(final boolean supported);
	/**
	 * errorCode is the GATT status.
	 */
	void onError(final String message, final int errorCode);
}
