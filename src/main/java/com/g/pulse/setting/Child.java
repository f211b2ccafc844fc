/*
 * Plain data for one row of the settings list; which fields matter depends on the row's group.
 */
package com.g.pulse.setting;

public class Child {
	// Profile
	public String GroupName = "";
	public String title = "";
	public String content = "";
	public String tip = "";
	public String unit = "";
	// Sensors and exercise levels
	public Boolean enable = false;
	public String devName = "";
	public String connect_state = "";
}
