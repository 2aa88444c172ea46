// Stand-in for Google's play-services-location, which needs Google Play services on a device.
// Only the members the app calls.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val maxUpdates: Int
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var maxUpdates = Int.MAX_VALUE

        fun setMaxUpdates(maxUpdates: Int): Builder = apply { this.maxUpdates = maxUpdates }

        fun build(): LocationRequest = LocationRequest(priority, intervalMillis, maxUpdates)
    }
}
