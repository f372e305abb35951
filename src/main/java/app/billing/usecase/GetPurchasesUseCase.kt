/*
 * Reads every stored purchase from PurchaseRepository and wraps the list as the Right side of an
 * Either; this code never produces a Left.
 */
package app.billing.usecase

import lib.core.billing.model.Purchase
import app.usecase.UseCase
import arrow.core.Either
import arrow.core.right
import com.jallalio.billing.persistence.PurchaseRepository

class GetPurchasesUseCase(private val purchasesLocalDataSource: PurchaseRepository): UseCase<Unit, Either<Unit, List<Purchase>>>(){

    override suspend fun execute(params: Unit): Either<Unit, List<Purchase>> {
        return purchasesLocalDataSource.getAllPurchases().right()
    }
}
