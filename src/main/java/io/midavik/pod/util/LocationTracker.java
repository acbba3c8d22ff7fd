/*
 * Wraps LocationManager for one activity. startUsingLocation checks which of the GPS and network
 * providers are enabled, records a last known location and registers the caller's listener;
 * stopUsingLocation removes that listener. A flag blocks repeat registration until stop is called.
 * isLocationAvailable reports whether any provider was enabled at the last start. The same
 * listener must be passed to start and stop.
 */
package io.midavik.pod.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class LocationTracker {
	
	private static String TAG = LocationTracker.class.getSimpleName();

	protected LocationManager locationManager;
	public boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	
	private boolean updatesRequested = false;
	
	private boolean available = false;
	
	private Location lastLocation;

	private Activity activity;
	
	public LocationTracker(Activity activity) {
		this.activity = activity;
	}

	/**
	 * With create set and no stored fix, a new empty Location is returned each time and is not
	 * kept. Otherwise the stored fix is returned, which may be null.
	 */
	public Location getLocation(boolean create) {
		if (create && lastLocation==null)
			return new Location("LocationTracker");
		return lastLocation;
	}

	/**
	 * Does nothing while updates are registered. For any locationFlag other than 1, each enabled
	 * provider reports updates at least 3000 ms and 1 m apart.
	 */
	public void startUsingLocation(int locationFlag, LocationListener locationListener) {
		if (updatesRequested)
			return;

		try {
			//-- start to listen for location events
			locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
			
			// getting GPS status
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			Log.v(TAG, "startUsingLocation - isGPSEnabled=" + gpsEnabled);
			
			// getting network status
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Log.v(TAG, "startUsingLocation - isNetworkEnabled=" + networkEnabled);
	
			// With neither provider enabled, nothing is registered and updatesRequested stays
			// false, so the next call checks again.
			if (!gpsEnabled && !networkEnabled) {
				this.available = false;
			} else { // get network information
				this.available = true;
				
				if (networkEnabled) {
					this.lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (locationListener!=null) 
					{
						// flag 1 requests a single update, anything else continuous updates
						if(locationFlag == 1)
						{
							locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
						}
						else
						{
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 1f, locationListener);
						}
						
					}
					// The flag is set even when the listener is null, which blocks later calls
					// until stopUsingLocation runs.
					updatesRequested = true;
				}
				
				if (gpsEnabled) {
					// A GPS fix replaces the network one; without a GPS fix the network fix stays.
					Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (gpsLocation != null)
						this.lastLocation = gpsLocation;
					if (locationListener!=null) {
						if(locationFlag == 1)
						{
							locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
						}
						else
						{
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 1f, locationListener);
						}
						
					}
					updatesRequested = true;
				}
			}
		} catch (Exception e) {
			// Any failure, such as a SecurityException from a missing location permission, clears
			// both flags so a later call can try again.
			e.printStackTrace();
			updatesRequested = false;
			this.available = false;
		}
	}
	
	public void stopUsingLocation(LocationListener locationListener) {
		// removeUpdates runs only after a start that registered something; the flag is cleared in
		// every case.
		if (updatesRequested && locationManager!=null)
			locationManager.removeUpdates(locationListener);
		
		updatesRequested = false; 
	}
	
	public boolean isLocationAvailable() {
		return available;
	}

}
