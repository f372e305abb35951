/*
 * Treats a BillingResult as successful only when its response code is 0.
 */
package app.billing.store

import com.android.billingclient.api.BillingResult

fun BillingResult.success() = responseCode == 0
