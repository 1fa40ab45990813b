// Stand-in for com.google.android.gms:play-services-location (the Play services app is not here):
// the fused client passes on what Android's LocationManager reports, and the settings check asks
// LocationManager whether a provider is on.
package com.google.android.gms.location

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity.applicationContext)

    @JvmStatic
    fun getSettingsClient(activity: Activity) = SettingsClient(activity.applicationContext)
}

/** GPS and network for high accuracy, network alone otherwise; those of them that are on. */
private fun enabledProviders(context: Context, highAccuracy: Boolean): List<String> {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val wanted = if (highAccuracy) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER) else listOf(LocationManager.NETWORK_PROVIDER)
    return wanted.filter { manager.isProviderEnabled(it) }
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val providers = enabledProviders(context, request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        // Every enabled provider reports with no minimum time or distance; the real
        // LocationRequest carries an update interval, which this stub neither has nor honours.
        providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, looper) }
        // Availability is posted once, from whether any provider was on, while the real client
        // reports again whenever availability changes.
        android.os.Handler(looper).post { callback.onLocationAvailability(LocationAvailability(providers.isNotEmpty())) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        // Shared by all clients, as a callback may be removed through another client than it was added with.
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}

class LocationRequest {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        private const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}

    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}

class LocationResult internal constructor(val lastLocation: Location?)

class LocationAvailability internal constructor(val isLocationAvailable: Boolean)

class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsStates internal constructor(val isLocationPresent: Boolean)

class LocationSettingsResponse internal constructor(val locationSettingsStates: LocationSettingsStates?)

class SettingsClient internal constructor(private val context: Context) {
    /** Fails with a resolution that opens the system location settings when no needed provider is on. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val high = request.requests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY }
        if (enabledProviders(context, high).isNotEmpty()) {
            // A provider that is on is present.
            return Tasks.forResult(LocationSettingsResponse(LocationSettingsStates(true)))
        }
        // The resolution opens the system location settings screen, where the real one shows a
        // dialog asking to turn location on.
        val settings = PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)))
    }
}
