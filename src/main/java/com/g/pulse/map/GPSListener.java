/*
 * Tracks device location for a caller's Handler. testLocationProvider stores the handler and, if
 * GPS or network location is on, sets getService, picks the best enabled provider and posts its
 * last known fix. After that, requestLocationUpdates and removeService start and stop updates from
 * that provider and the network provider, and getLocation hands each fix to the handler as
 * msg.obj. getAddressByLocation separately turns a fix into an address line.
 */
package com.g.pulse.map;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.g.pulse.setting.UserSettingINI;

import java.util.List;
import java.util.Locale;

public class GPSListener implements LocationListener {

	private LocationManager lms;
	/**
	 * Replaced by the best enabled provider once a location service is found on.
	 */
	private String bestProvider = LocationManager.GPS_PROVIDER;

	private Handler handler;
	private boolean getService = false; // 是否已開啟定位服務

	/** 裝置定位初始化 */
	public void testLocationProvider(Handler handler) {
		this.handler = handler;

		LocationManager status = (LocationManager) UserSettingINI.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		if (status.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// lms is set only in this branch, so the update methods need isGetService to be true
			// first.
			setGetService(true); // 確認開啟定位服務
			locationServiceInitial();

		}
	}// end

	/**
	 * 初始化地理感測服務
	 */
	private void locationServiceInitial() {

		// 透過系統服務取得 LocationManager
		lms = (LocationManager) UserSettingINI.getContext()
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();

		// An empty Criteria sets no requirements, and true limits the choice to enabled providers.
		bestProvider = lms.getBestProvider(criteria, true);
		Location location = lms.getLastKnownLocation(bestProvider);

		getLocation(location);
	}

	/**
	 * 將定位資訊送交 handler
	 * 
	 * @param location
	 *            定位資訊
	 */
	private void getLocation(Location location) {

		// Null fixes, and fixes with no handler set, are dropped silently.
		if (location != null) {
			Double longitude = location.getLongitude();
			Double latitude = location.getLatitude();

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.obj = location;
				msg.sendToTarget();
			}
		}
	}

	/** 註冊地理感測監聽事件 */
	public void requestLocationUpdates() {
		// Both registrations use this listener, so the handler can receive fixes from two
		// providers about once a second; the first registration also needs one metre of movement.
		lms.requestLocationUpdates(bestProvider, 1000, 1, this);
		lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
				this); // 另一個定位提供
	}// end

	/** 終止GPS搜尋 */
	public void removeService() {
		lms.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		getLocation(location);
	}// end

	@Override
	public void onProviderDisabled(String provider) { // Unused
	}

	@Override
	public void onProviderEnabled(String provider) { // Unused
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}// end

	/** 將經緯度換算成地址 */
	public String getAddressByLocation(Location location) {
		String returnAddress = "";
		if (location != null) {
			try {
				Double longitude = location.getLongitude();
				Double latitude = location.getLatitude();

				Geocoder gc = new Geocoder(UserSettingINI.getContext(),
						Locale.TRADITIONAL_CHINESE);

				// Asks for one address in Traditional Chinese. An empty result makes get(0) throw,
				// and the catch then leaves the empty return value, as it does for a geocoder
				// failure.
				List<Address> lstAddress = gc.getFromLocation(latitude,
						longitude, 1);
				returnAddress = lstAddress.get(0).getAddressLine(0);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnAddress;
	}// end

	public boolean isGetService() {
		return getService;
	}

	public void setGetService(boolean getService) {
		this.getService = getService;
	}

}
