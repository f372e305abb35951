package lib.common.analytics

/**
 * Base of every analytics event: the name is what gets logged.
 */
open class AnalyticsEvent(val name: String)
