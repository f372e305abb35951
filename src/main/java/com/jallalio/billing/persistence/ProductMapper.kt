package com.jallalio.billing.persistence

import androidx.room.TypeConverter
import billing.core.data.model.Product

internal class ProductMapper {
    /**
     * A null column maps to a Product with an empty id. A null Product is stored as an empty
     * string.
     */
    @TypeConverter
    fun toProduct(productId: String?) = Product(productId?: "")

    @TypeConverter
    fun toRawString(product: Product?): String
            = product?.productId?: ""
}
