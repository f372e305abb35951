package shared.core.analytics.events

import lib.common.analytics.ProductPrice

/**
 * Single shared instance; the string argument is its only own state.
 */
object OpenScreenEvent : ProductPrice("open_screen")
