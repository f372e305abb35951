/*
 * Declares a singleton AnalyticsEvent whose event name string is "click_saved_route".
 */
package com.jallalio.gpsfaker.events

import lib.common.analytics.AnalyticsEvent

object ClickSavedRouteEvent : AnalyticsEvent("click_saved_route")
