/*
 * Int constants for connection and bond states, with source-only annotations marking the
 * parameters that take them.
 */
package DrareVan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DeviceState
{
	public static final int Connected = 0;
	public static final int Disconnected = 1;
	@Retention(RetentionPolicy.SOURCE)
	public @interface ConnectState{}
	
	/**
	 * Bond values reuse 0 and 1, so only the annotation separates them from connect values.
	 */
	public static final int Bonded = 0;
	public static final int Bonding = 1;
	public static final int Bond_None = 2;
	@Retention(RetentionPolicy.SOURCE)
	public @interface BondState{}
}
