// Stand-in for Google's play-services-location, which needs Google Play services on a device.
// Only the members the app calls; fixes come from android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
