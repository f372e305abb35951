/*
 * Declares a singleton AnalyticsEvent whose event name string is "shake".
 */
package com.jallalio.gpsfaker.events

import lib.common.analytics.AnalyticsEvent

object ShakeEvent : AnalyticsEvent("shake")
