// Stand-in for the Baidu location SDK's LocationClient (the SDK is device-bound and not
// served here): start() reports the last known fix of Android's own LocationManager
// (GPS first when the option opens GPS, then network) once to each listener; no fix, no report.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * The address is always null here, even after setIsNeedAddress(true), while the Baidu SDK can fill
 * it in; the fix is Android's cached last known position, not a fresh lookup, and it comes once
 * rather than as repeated updates.
 */
public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void start() {
		started = true;
		final BDLocation location = lastKnownLocation();
		if (location == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	private BDLocation lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		if (option.openGps) {
			Location gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
			if (gps != null) {
				return new BDLocation(BDLocation.TypeGpsLocation, gps.getLatitude(), gps.getLongitude(), null);
			}
		}
		Location network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
		if (network != null) {
			return new BDLocation(BDLocation.TypeNetWorkLocation, network.getLatitude(), network.getLongitude(), null);
		}
		return null;
	}

	private static Location lastKnown(LocationManager manager, String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
