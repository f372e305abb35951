/*
 * Sends a permission result to onPermissionGranted or onPermissionDenied, and checks the fine
 * location permission for a fragment.
 */
package app.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * A screen told whether the fine location permission was granted.
 */
interface PermissionCallbacks {
    fun onPermissionGranted()

    fun onPermissionDenied()

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result counts as denied, and so does any single refusal among several
        // permissions.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionGranted()
        } else {
            onPermissionDenied()
        }
    }

    fun isPermissionDenied(fragment: Fragment): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
}
