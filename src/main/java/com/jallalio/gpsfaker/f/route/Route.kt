/*
 * Describes a route made of segments, with its activity type and the accuracy, altitude and
 * bearing to report. Route is parcelled by hand. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order. Segments travel as a count followed by each
 * segment's own data. points joins all segment points into one list.
 */
package com.jallalio.gpsfaker.f.route

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/**
 * The defaults for id and created come from two separate reads of the current time in
 * milliseconds.
 */
data class Route(
    val id: Long = System.currentTimeMillis(),
    val created: Long = System.currentTimeMillis(),
    val name: String = "",
    val segments: List<Segment> = listOf(),
    val distance: Int = 0,
    val activityType: ActivityType,
    val accuracy: Float = 10F,
    val altitude: Float = 640F,
    val bearing: Float = 180F,
    val isMocked: Boolean = false) : Parcelable {

    /**
     * Fields are read in the order writeToParcel writes them, so a reorder on one side must be
     * mirrored on the other.
     */
    constructor(parcel: Parcel): this(
        id = parcel.readLong(),
        created = parcel.readLong(),
        name = parcel.readString()!!,
        segments = mutableListOf<Segment>().apply {
            // The count comes first, then that many segments follow; a count of zero gives an
            // empty list.
            repeat(parcel.readInt()) {
                add(Segment.CREATOR.createFromParcel(parcel))
            }
        },
        distance = parcel.readInt(),
        activityType = parcel.readParcelable<ActivityType>(Route::class.java.classLoader)!!,
        accuracy = parcel.readFloat(),
        altitude = parcel.readFloat(),
        bearing = parcel.readFloat(),
        isMocked = parcel.readInt() != 0)

    /**
     * Rebuilt on every access by joining the segments' points in order; for example, segments with
     * 3 and 2 points give 5 points.
     */
    val points: List<LatLng>
        get() {
            val polylinePoints: MutableList<LatLng> = ArrayList()
            for (segment in segments) {
                polylinePoints.addAll(segment.points)
            }
            return polylinePoints
        }

    /**
     * True only when there are no segments, so a route whose segments hold no points is not empty.
     */
    val empty: Boolean
        get() {
            return segments.isEmpty()
        }

    fun isEmpty(): Boolean = empty

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(created)
        dest.writeString(name)
        dest.writeInt(segments.size)
        // Each segment writes itself inline, and the constructor reads it back through
        // Segment.CREATOR.
        segments.forEach { it.writeToParcel(dest, 0) }
        dest.writeInt(distance)
        dest.writeParcelable(activityType, flags)
        dest.writeFloat(accuracy)
        dest.writeFloat(altitude)
        dest.writeFloat(bearing)
        // Stored as 1 or 0, and the constructor reads any nonzero value as true.
        dest.writeInt(if (isMocked) 1 else 0)
    }

    class Creator() : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route = Route(parcel)
        override fun newArray(size: Int): Array<Route?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
