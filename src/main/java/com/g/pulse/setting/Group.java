package com.g.pulse.setting;

import java.util.ArrayList;

/**
 * One group of the settings list: its name ("PROFILE", "SENSOR", "EXERCISE" or "VERSION") and
 * its rows.
 */
public class Group {
	public String Name;
	public ArrayList<Child> Items;

	public void setName(String name) {
		Name = name;
	}

	public ArrayList<Child> getItems() {
		return Items;
	}

	public void setItems(ArrayList<Child> items) {
		Items = items;
	}
}
