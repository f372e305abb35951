/*
 * Defines two purchasable tiers as Product singletons: Vip, and VipPlus with its plus flag set.
 * fromId maps a billing id back to a singleton and falls back to Vip. CREATOR reads the id, then
 * reads and discards the following int.
 */
package com.jallalio.gpsfaker.f.route

import android.os.Parcel
import android.os.Parcelable
import billing.core.data.model.Product
import kotlinx.parcelize.Parcelize

sealed class VipProduct(id: String, isPlus: Boolean = false) : Product(id, isPlus) {
    @Parcelize
    object Vip: VipProduct("faker_vip")

    @Parcelize
    object VipPlus: VipProduct("faker_vip_plus", true)

    companion object {
        /**
         * A null id and an unknown id both give Vip.
         */
        fun fromId(id: String?): VipProduct {
            return when (id) {
                "faker_vip" -> Vip
                "faker_vip_plus" -> VipPlus
                else -> Vip
            }
        }
        
        /**
         * Returns "faker_vip" then "faker_vip_plus".
         */
        fun getAllIds(): List<String> = listOf(Vip, VipPlus).map { it.id }

        // Reads what Product.writeToParcel writes and gives back the same object.
        @JvmField
        val CREATOR = object : Parcelable.Creator<VipProduct> {
            override fun createFromParcel(parcel: Parcel): VipProduct =
                fromId(parcel.readString()).also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<VipProduct>(size)
        }

    }
}
