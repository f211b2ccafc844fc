/*
 * Events a BLEProximity reports: readiness, RSSI readings and alarm-side alerts.
 */
package com.g.pulse.alarm;

public interface BLEProximityCallBack {
    void ProximityReady();
    void ReadRSSI(int rssi);
    void ReadImmediateAlertOnFromAlarm();
    void ReadImmediateAlertOffFromAlarm();
}
