package com.jallalio.gpsmock

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Answers whether the app may mock locations and holds the fine-location permission.
 */
class LocationPermissions(private val context: Context) {

    /**
     * True when this app is the device's mock location app (developer options). Before API 23
     * the choice is the global "allow mock locations" setting.
     */
    @Suppress("DEPRECATION")
    fun isMockLocationEnabled(): Boolean {
        // A missing setting reads as null and counts as not enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) == "1"
        }
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow returns an error mode instead of throwing. Every mode other than
        // MODE_ALLOWED, MODE_DEFAULT included, counts as not enabled.
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_MOCK_LOCATION,
            context.applicationInfo.uid,
            context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Coarse location alone gives false.
     */
    fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The answer arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    fun requestFineLocationPermission(activity: Activity, requestCode: Int) {
        // Before API 23 the answer comes back at once from the manifest grant.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            requestCode
        )
    }
}
