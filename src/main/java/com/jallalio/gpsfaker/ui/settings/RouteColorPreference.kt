package com.jallalio.gpsfaker.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DropDownPreference

/**
 * A drop-down of route colours that stores the chosen colour as an Int under its key, the type
 * LocalDataSource.getRouteColor reads. Its entry values are colour ints written in decimal.
 */
class RouteColorPreference(context: Context, attrs: AttributeSet) : DropDownPreference(context, attrs) {

    /**
     * A value that is null or not a decimal Int is not stored, and false is returned.
     */
    override fun persistString(value: String?): Boolean =
        value?.toIntOrNull()?.let { persistInt(it) } ?: false

    /**
     * The 0 fallback is never returned, because the Int is read only when the key exists.
     */
    override fun getPersistedString(defaultReturnValue: String?): String? =
        if (sharedPreferences?.contains(key) == true) getPersistedInt(0).toString() else defaultReturnValue
}
