package lib.common.config

/**
 * Flag is open so each flag can be its own subclass with a fixed key.
 */
object FeatureFlags {
    /**
     * A remote config flag, named by its key.
     */
    open class Flag(val key: String)
}
