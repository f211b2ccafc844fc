/*
 * Holds one record row. Every field except id is a string, and most default to "0", so unread or
 * NULL columns show as zero.
 */
package com.g.pulse.global;

public class Record {

	public int id;
	public String BikeType = "true";
	public String Bpm = "0";
	public String Speed = "0";
	public String TotalDistance = "0";
	public String Rpm = "0";
	public String Cal = "0";
	public String Total_time = "0";
	public String PathData = "";
	public String CreatedDate = "";
	public String MaxSpeed = "0";
	public String goal = "0";
	public String AllBpm = "0";

	public Record() {

	}

	public Record(Boolean _BikeType) {
		// Stores "true" or "false" as text.
		this.BikeType = _BikeType.toString();
	}
}
