// Stand-in for Google's play-services-location, which needs Google Play services on a device.
// Only the members the app calls; fixes come from android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * High-accuracy fixes come from the GPS provider. Throws SecurityException without the
     * location permission, like the real client.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        var delivered = 0
        val listener = LocationListener { location ->
            callback.onLocationResult(LocationResult(location))
            // Stop once maxUpdates fixes have been delivered.
            if (++delivered >= request.maxUpdates) removeLocationUpdates(callback)
        }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.intervalMillis,
            0f,
            listener,
            looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
