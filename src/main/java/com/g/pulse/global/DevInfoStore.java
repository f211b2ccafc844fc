/*
 * Stores, for three devices keyed bike, alarm and hrm, a MAC string and a name string, plus free
 * boolean or string values, all in the one preferences file PREF_ID. Each static accessor reopens
 * the file through the Context it is given, so it does not depend on onCreate having run. Getters
 * return the empty default when nothing is stored. Writes use commit, which writes to disk before
 * returning.
 */
package com.g.pulse.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over one preferences file, PREF_ID, opened in private mode. getContext
 * returns null until onCreate has run.
 */
public class DevInfoStore extends Application {
	
	/**
	 * Every method reads and writes this file name. Changing it leaves values already stored under
	 * the old name unread.
	 */
	public static final String PREF_ID = "DEV_MAC";
	
	public static final String PREF_DEV_BIKE_MAC = "dev.bike.mac";
	public static final String PREF_DEV_ALARM_MAC = "dev.alarm.mac";
	public static final String PREF_DEV_HRM_MAC = "dev.hrm.mac";
	
	public static String getBikeMAC(Context _ctx) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		return shareData.getString(PREF_DEV_BIKE_MAC, "");
	}

	public static void setBikeMAC(Context _ctx, String data) {
		SharedPreferences settings = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		// commit writes synchronously, and its success flag is ignored here. Called on the main
		// thread, it blocks that thread on disk I/O.
		settings.edit().putString(PREF_DEV_BIKE_MAC, data).commit();
	}

	public static String getBikeDevName(Context _ctx) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		// The name keys are inline literals, not constants, so the getter and setter spellings
		// must stay identical.
		return shareData.getString("BIKE_DEV_NAME", "");
	}

	public static void setBikeDevName(Context _ctx, String data) {
		SharedPreferences settings = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		settings.edit().putString("BIKE_DEV_NAME", data).commit();
	}
	
	public static String getAlarmMAC(Context _ctx) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		return shareData.getString(PREF_DEV_ALARM_MAC, "");
	}

	public static void setAlarmMAC(Context _ctx, String data) {
		SharedPreferences settings = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_DEV_ALARM_MAC, data).commit();
	}
	
	public static String getAlarmDevName(Context _ctx) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		return shareData.getString("ALARM_DEV_NAME", "");
	}

	public static void setAlarmDevName(Context _ctx, String data) {
		SharedPreferences settings = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		settings.edit().putString("ALARM_DEV_NAME", data).commit();
	}
	
	public static String getHrmMAC(Context _ctx) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		return shareData.getString(PREF_DEV_HRM_MAC, "");
	}

	public static void setHrmMAC(Context _ctx, String data) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString(PREF_DEV_HRM_MAC, data).commit();
	}
	
	public static String getHrmDevName(Context _ctx) {
		SharedPreferences shareData = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		return shareData.getString("HRM_DEV_NAME", "");
	}

	public static void setHrmDevName(Context _ctx, String data) {
		SharedPreferences settings = _ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		settings.edit().putString("HRM_DEV_NAME", data).commit();
	}

	private static SharedPreferences shareData;
	
	@Override
	public void onCreate() {
		super.onCreate();

		shareData = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

		context = this;
	}

	/**
	 * Holds the Application instance set in onCreate, which lives for the whole process.
	 */
	private static Context context;
	
	public static Context getContext() {
		return context;
	}

	/**
	 * saveValue and removeValue share the device file. For example, saveValue(ctx,
	 * PREF_DEV_BIKE_MAC, "x") replaces the stored bike MAC.
	 */
	public static void saveValue(Context _context, String key, Boolean data) {
		SharedPreferences settings = _context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}
	
	public static void saveValue(Context _context, String key, String data) {
	
		SharedPreferences settings = _context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, data);
		editor.commit();
	}
	
	public static void removeValue(Context _context, String key)
	{
		SharedPreferences settings = _context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * PX carries true and DP carries false. getUnit returns that flag.
	 */
	public static enum NumberUnit {

		PX(true), DP(false);

		private final boolean unit;

		private NumberUnit(boolean unit) {
			this.unit = unit;
		}

		public boolean getUnit() {
			return unit;
		}
	}
}
