/*
 * Room access to the purchases table. Rows are found and deleted by token, and listed in full or
 * by product id.
 */
package com.jallalio.billing.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jallalio.billing.persistence.entity.PurchaseEntity

@Dao
interface PurchaseDao {
    /**
     * all is a property getter, so each read runs the query again.
     */
    @get:Query("SELECT * FROM purchases")
    val all: List<PurchaseEntity>

    /**
     * Returns null when no row has the token.
     */
    @Query("SELECT * FROM purchases WHERE token = :token")
    fun getByToken(token: String): PurchaseEntity?

    @Query("SELECT * FROM purchases WHERE product = :productId")
    fun getByProduct(productId: String): List<PurchaseEntity>

    @Query("DELETE FROM purchases WHERE token = :token")
    fun delete(token: String)

    /**
     * A purchase with a stored token replaces that row, so saving again updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(purchase: PurchaseEntity)
}
