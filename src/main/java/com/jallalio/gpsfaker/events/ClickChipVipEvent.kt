package com.jallalio.gpsfaker.events

import lib.common.analytics.ProductPrice

/**
 * Single shared instance; the string argument is its only own state.
 */
object ClickChipVipEvent : ProductPrice("click_chip_vip")
