/*
 * Plain value holder for one MonthAdapter row; BikeType stores boolean text.
 */
package com.g.pulse.detail;

public class MonthRecord {

	String Date = "";

	Integer AllCal = 0;

	Float AllDistance = 0.0f;

	Long AllTime = 0L;

	Float Speed = 0.0f;

	Integer BPM = 0;

	Integer RPM = 0;
	
	String BikeType = "true";
}
