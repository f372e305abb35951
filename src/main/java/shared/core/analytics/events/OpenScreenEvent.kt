/*
 * Analytics event logged under the name open_screen, with no fields.
 */
package shared.core.analytics.events

import lib.common.analytics.AnalyticsEvent

object OpenScreenEvent : AnalyticsEvent("open_screen")
