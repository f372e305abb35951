/*
 * Makes a Product Parcelable by writing the id and then the subscription flag as 1 or 0, and
 * CREATOR reads them back in that same order.
 */
package billing.core.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A store product. sku and productId are other names of id.
 */
open class Product(val id: String, val isSubscription: Boolean = false) : Parcelable {

    val sku: String
        get() = id

    val productId: String
        get() = id

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(if (isSubscription) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Product> {
            // Any nonzero int reads back as a subscription.
            override fun createFromParcel(parcel: Parcel) = Product(parcel.readString()!!, parcel.readInt() != 0)
            override fun newArray(size: Int) = arrayOfNulls<Product>(size)
        }
    }
}
