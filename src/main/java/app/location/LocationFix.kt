package app.location

/**
 * One position reported for the device.
 */
data class LocationFix(val latitude: Double, val longitude: Double)
