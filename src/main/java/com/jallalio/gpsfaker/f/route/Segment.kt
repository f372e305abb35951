/*
 * A run of route points plus a flag saying whether they are snapped, made Parcelable by hand.
 * writeToParcel writes the point count, then each LatLng, then the flag as an Int, and CREATOR
 * reads the same fields back in the same order. Changing the order on one side without the other
 * breaks unparcelling.
 */
package com.jallalio.gpsfaker.f.route

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList

data class Segment(
    val points: List<LatLng>,
    val isSnapped: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Segment> = object : Parcelable.Creator<Segment> {
            override fun createFromParcel(source: Parcel): Segment {
                // The count has to be read first, because it tells how many LatLng records come
                // before the flag.
                val size = source.readInt()
                val points = ArrayList<LatLng>(size).apply {
                    repeat(size) { add(LatLng.CREATOR.createFromParcel(source)) }
                }
                // Any non-zero Int reads as true, which matches the 1 or 0 written in
                // writeToParcel.
                val isSnapped = source.readInt() != 0
                return Segment(points, isSnapped)
            }

            override fun newArray(size: Int): Array<Segment?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(points.size)
            points.forEach { it.writeToParcel(this, 0) }
            writeInt(if (isSnapped) 1 else 0)
        }
    }
}
