// Stand-in for Google's play-services-location, which needs Google Play services on a device.
// Only the members the app calls; the value matches the real constant.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
