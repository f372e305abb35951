/*
 * Models a fixed set of movement kinds, each tied to an icon resource and a default speed.
 * Parcelling writes only the lowercase name from toString, and CREATOR maps that name back through
 * fromName, so the two name tables must stay in step. Any name fromName does not know comes back
 * as Walking.
 */
package com.jallalio.gpsfaker.f.route

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.jallalio.gpsfaker.R
import kotlinx.parcelize.Parcelize

sealed class ActivityType(@DrawableRes val iconRes: Int) : Parcelable {

    @Parcelize
    object Walking: ActivityType(R.drawable.ic_walk)

    @Parcelize
    object Running: ActivityType(R.drawable.ic_run)

    @Parcelize
    object Scooting: ActivityType(R.drawable.ic_activity_scooting)

    @Parcelize
    object Cycling: ActivityType(R.drawable.ic_bike)

    @Parcelize
    object Kayaking: ActivityType(R.drawable.ic_activity_kayaking)

    @Parcelize
    object CarDriving: ActivityType(R.drawable.ic_car)

    @Parcelize
    object MotorbikeDriving: ActivityType(R.drawable.ic_motorbike)

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Walking" or an unknown string falls back to
         * Walking rather than failing.
         */
        fun fromName(type: String): ActivityType {
            return when (type) {
                "walking" -> Walking
                "running" -> Running
                "scooting" -> Scooting
                "cycling" -> Cycling
                "kayaking" -> Kayaking
                "cardriving" -> CarDriving
                "motorbikedriving" -> MotorbikeDriving
                else -> Walking
            }
        }

        // Reads the name writeToParcel writes and gives back the same object.
        @JvmField
        val CREATOR = object : Parcelable.Creator<ActivityType> {
            // The !! throws if the parcel holds a null string at this position.
            override fun createFromParcel(parcel: Parcel): ActivityType = fromName(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<ActivityType>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toString())

    /**
     * The when covers every sealed subtype, so adding a subtype needs a branch here and in
     * toString.
     */
    fun getSpeed(): Float {
        return when (this) {
            Walking -> 5.0f
            Running -> 10.0f
            Scooting -> 15.0f
            Cycling -> 25.0f
            Kayaking -> 4.0f
            MotorbikeDriving -> 60.0f
            CarDriving -> 90.0f
        }
    }

    /**
     * Each name must equal a key in fromName, because this string is what gets parcelled; for
     * example, CarDriving writes "cardriving" and reads back as CarDriving.
     */
    override fun toString(): String {
        return when (this) {
            Walking -> "walking"
            Running -> "running"
            Scooting -> "scooting"
            Cycling -> "cycling"
            Kayaking -> "kayaking"
            CarDriving -> "cardriving"
            MotorbikeDriving -> "motorbikedriving"
        }
    }

}
