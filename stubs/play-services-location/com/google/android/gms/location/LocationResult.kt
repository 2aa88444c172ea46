// Stand-in for Google's play-services-location, which needs Google Play services on a device.
// Only the members the app calls.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val lastLocation: Location?)
