// Stand-in for com.google.android.gms:play-services-base's GoogleApiAvailability (the Play services
// app is not here): the stand-ins in stubs/ serve the Play services calls, so they are reported
// present. Error texts and resolvability come from basement's GoogleApiAvailabilityLight.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {
    private val light = GoogleApiAvailabilityLight.getInstance()

    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS

    fun isUserResolvableError(errorCode: Int) = light.isUserResolvableError(errorCode)

    fun getErrorString(errorCode: Int): String = light.getErrorString(errorCode)

    /**
     * Only shows the error text with an OK button here, while Play services' dialog offers a
     * button that resolves the error.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        if (!isUserResolvableError(errorCode)) null
        else AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).setPositiveButton(android.R.string.ok, null).create()

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
