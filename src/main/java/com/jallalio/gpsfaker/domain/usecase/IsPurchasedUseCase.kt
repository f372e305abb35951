package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.billing.persistence.PurchaseRepository
import com.jallalio.gpsfaker.f.route.VipProduct

/**
 * Returns whether the given product is available to the user.
 * Vip is also granted by an active VipPlus purchase.
 */
class IsPurchasedUseCase(
    private val purchasesDataSource: PurchaseRepository
) : UseCase<VipProduct, Either<Unit, Boolean>>() {

    override suspend fun execute(parameters: VipProduct): Either<Unit, Boolean> {
        // This when must cover every VipProduct, so a new product needs its own branch. Vip
        // accepts either purchase, while VipPlus accepts only VipPlus.
        val purchased = when (parameters) {
            VipProduct.Vip -> {
                purchasesDataSource.hasActivePurchase(VipProduct.Vip) ||
                    purchasesDataSource.hasActivePurchase(VipProduct.VipPlus)
            }

            VipProduct.VipPlus -> {
                purchasesDataSource.hasActivePurchase(VipProduct.VipPlus)
            }
        }
        return Either.Right(purchased)
    }
}
