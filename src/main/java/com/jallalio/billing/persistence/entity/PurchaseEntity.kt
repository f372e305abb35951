/*
 * Describes one row of the purchases table, keyed by token. The product is stored as its id text
 * through ProductMapper, and active holds 1 or 0; its default of 1 matches the column added by the
 * version 2 migration.
 */
package com.jallalio.billing.persistence.entity

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.jallalio.billing.persistence.ProductMapper
import billing.core.data.model.Product

@Entity(
        tableName = "purchases"
)
data class PurchaseEntity(
        @ColumnInfo(name = "product")
        @field:TypeConverters(ProductMapper::class)
        @field:NonNull
        val product: Product,

        @PrimaryKey
        @ColumnInfo(name = "token")
        @field:NonNull
        val token: String,

        @ColumnInfo(name = "timestamp")
        @field:NonNull
        val timestamp: Long,

        @ColumnInfo(name = "active", defaultValue = "1")
        @field:NonNull
        val active: Int
)
