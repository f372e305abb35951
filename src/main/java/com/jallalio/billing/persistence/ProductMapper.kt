package com.jallalio.billing.persistence

import androidx.room.TypeConverter
import billing.core.data.model.Product
import com.jallalio.gpsfaker.f.route.VipProduct

internal class ProductMapper {
    /**
     * A null column maps to a Product with an empty id. A null Product is stored as an empty
     * string. VIP+ reads back as the subscription it was bought as.
     */
    @TypeConverter
    fun toProduct(productId: String?) = Product(productId?: "", productId == VipProduct.VipPlus.id)

    @TypeConverter
    fun toRawString(product: Product?): String
            = product?.productId?: ""
}
