/*
 * Stores one Purchase in PurchaseRepository and returns the repository's Boolean result as the
 * Right side of an Either; no Left is built here.
 */
package app.billing.usecase

import lib.core.billing.model.Purchase
import app.usecase.UseCase
import arrow.core.Either
import arrow.core.right
import com.jallalio.billing.persistence.PurchaseRepository

class SavePurchaseUseCase(private val purchasesLocalDataSource: PurchaseRepository) : UseCase<Purchase, Either<Unit, Boolean>>(){

    override suspend fun execute(params: Purchase): Either<Unit, Boolean> {
        return purchasesLocalDataSource.save(params).right()
    }
}
