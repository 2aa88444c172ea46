/*
 * Gets one fresh high-accuracy location from the fused location provider and turns a location into
 * a short street-and-city address. getCurrentLocation checks fine-location permission, sets
 * isLoading while it waits, and wraps the callback-based request in a suspending call that gives
 * up after 15 seconds. isLoading is reset in a finally block, so it goes back to false after
 * success, timeout or cancellation. reverseGeocode stands apart from that flow and returns null
 * rather than throwing on any failure or empty result.
 */
package com.garsavik.android.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import java.util.Locale
import kotlin.coroutines.resume

class LocationService(private val context: Context) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Only fine location is checked, so a coarse-only grant returns false and getCurrentLocation
     * then yields null.
     */
    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    suspend fun getCurrentLocation(): Location? {
        Timber.d("[LocationService] getCurrentLocation called, hasPermission=${hasPermission()}")
        if (!hasPermission()) {
            Timber.d("[LocationService] No permission, returning null")
            return null
        }

        _isLoading.value = true

        try {
            // If no fix arrives within 15,000 ms the result is null; the timeout cancels the inner
            // block, which runs invokeOnCancellation to unregister the callback.
            return withTimeoutOrNull(15_000L) {
                // The request asks for high accuracy with a 1000 ms interval but caps delivery at
                // one update.
                suspendCancellableCoroutine { continuation ->
                    val locationRequest = LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        1000L
                    )
                        .setMaxUpdates(1)
                        .build()

                    val locationCallback = object : LocationCallback() {
                        override fun onLocationResult(result: LocationResult) {
                            Timber.d("[LocationService] Got location result: ${result.lastLocation?.latitude}, ${result.lastLocation?.longitude}")
                            // Unregistering before resuming stops further callbacks; lastLocation
                            // may be null, and that null is passed through as the result.
                            fusedLocationClient.removeLocationUpdates(this)
                            continuation.resume(result.lastLocation)
                        }
                    }

                    try {
                        Timber.d("[LocationService] Requesting location updates...")
                        fusedLocationClient.requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            Looper.getMainLooper()
                        )

                        // Registered only after the request call returns; on cancellation it
                        // removes the callback so updates stop after a timeout.
                        continuation.invokeOnCancellation {
                            Timber.d("[LocationService] Continuation cancelled")
                            fusedLocationClient.removeLocationUpdates(locationCallback)
                        }
                    } catch (e: SecurityException) {
                        Timber.e("[LocationService] SecurityException: ${e.message}")
                        // A permission revoked between the check and the request lands here and
                        // resolves the call with null instead of throwing.
                        continuation.resume(null)
                    }
                }
            }.also {
                if (it == null) Timber.w("[LocationService] Location request timed out")
            }
        } finally {
            _isLoading.value = false
        }
    }

    /** Reverse geocode a location to a human-readable address. */
    suspend fun reverseGeocode(location: Location): String? {
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())

            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(
                location.latitude,
                location.longitude,
                1
            )

            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                val parts = mutableListOf<String>()

                // Add street and number
                val street = buildString {
                    address.thoroughfare?.let { append(it) }
                    // Adds a space only when a street name comes first, e.g. "Main St" and "5"
                    // give "Main St 5", while a lone number stays "5".
                    address.subThoroughfare?.let { append(if (isNotEmpty()) " " else ""); append(it) }
                }
                if (street.isNotEmpty()) parts.add(street)

                // Add city unless it is already contained in a part
                address.locality?.let { city ->
                    if (!parts.any { it.contains(city) }) {
                        parts.add(city)
                    }
                }

                // Example: "Main St 5" and "Springfield" join to "Main St 5, Springfield"; an
                // address with neither street nor city gives null.
                if (parts.isNotEmpty()) parts.joinToString(", ") else null
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception from Geocoder or from reading the address is logged and turned into
            // null.
            Timber.e("[LocationService] Geocoding error: ${e.message}")
            null
        }
    }
}
