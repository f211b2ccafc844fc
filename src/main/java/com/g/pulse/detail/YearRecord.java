package com.g.pulse.detail;

/**
 * Date is in epoch milliseconds. AllTime is summed milliseconds and AllCal is the summed Cal
 * values.
 */
public class YearRecord {

	Long Date = 0L;

	Integer AllCal = 0;
	
	Long AllTime = 0L;
}
