/*
 * Receives scan start, scan end and each newly found device.
 */
package DrareVan;

import android.bluetooth.BluetoothDevice;

public interface BLEScanCallBack
{
	void OnScanStart();
	void OnScanEnd();
	void FoundDevice(BluetoothDevice FoundDevice);
}
