/*
 * Listener told of one device's connection and bond changes, each as a DeviceState constant.
 */
package DrareVan;

public interface DeviceStateChangeCallBack
{
	/***
	 * <b>Connected</b><br/>
	 * <b>Disconnected</b><br/>
	 */
	void OnConnectStateChange(@DeviceState.ConnectState int ConnectState);
	
	/***
	 * <b>Bonded</b><br/>
	 * <b>Bonding</b><br/>
	 * <b>Bond_None</b><br/>
	 */
	void OnBondStateChange(@DeviceState.BondState int BondState);
}
