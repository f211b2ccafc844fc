/*
 * GOAL_LIMIT evaluates to 5400. viewTime turns a second count into zero-padded hours, minutes and
 * seconds joined by a fixed separator.
 */
package com.g.pulse.global;

public class GlobalFunc {
	
	public static int GOAL_LIMIT = 90 * 60;
	 
	public static String viewTime(int timeSec)
	{ 
		// For example, 3725 gives hour 1, min 2 and sec 5, rendered as "01", "02" and "05". Hours
		// are not capped.
		int sec = timeSec % 60;
		int min = timeSec / 60 % 60;
		int hour =  timeSec / 60 / 60; 
		String tempTime = "";
		if(hour<10){tempTime="0"+hour;}else{tempTime+=hour;}
		if(min<10){tempTime+="\ufffdG0"+min;}else{tempTime+="\ufffdG"+min;}
		if(sec<10){tempTime+="\ufffdG0"+sec;}else{tempTime+="\ufffdG"+sec;}
		
		return tempTime;
		
	}
}
