package com.g.pulse.alarm;

import com.g.pulse.profile.BleManagerCallbacks;

/**
 * <p> Alarm Manager callbacks interface.
 */
public interface AlarmManagerCallbacks extends BleManagerCallbacks {
	/**
	 * Delivers an RSSI reading alongside the BleManagerCallbacks events.
	 */
	void onRSSIReceived(int rssi);


}
