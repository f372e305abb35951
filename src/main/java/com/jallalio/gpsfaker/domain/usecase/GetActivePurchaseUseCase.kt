package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.f.route.VipProduct

/**
 * Returns the active VIP product, checking VipPlus before Vip.
 * It does not require any input parameters (Unit).
 * It returns Unit on the left when no product is purchased.
 */
class GetActivePurchaseUseCase(
    private val purchasesDataSource: PurchaseRepository
) : UseCase<Unit, Either<Unit, VipProduct>>() {

    override suspend fun execute(parameters: Unit): Either<Unit, VipProduct> {
        // VipPlus is checked first, so a user holding both products gets VipPlus. Reordering these
        // checks would report Vip instead.
        return if (purchasesDataSource.hasActivePurchase(VipProduct.VipPlus)) {
            Either.Right(VipProduct.VipPlus)
        } else if (purchasesDataSource.hasActivePurchase(VipProduct.Vip)) {
            Either.Right(VipProduct.Vip)
        } else {
            Either.Left(Unit)
        }
    }
}
