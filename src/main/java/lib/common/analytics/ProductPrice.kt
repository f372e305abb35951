package lib.common.analytics

/**
 * Base of every analytics event: the name is what gets logged. Despite its name it holds no price.
 */
open class ProductPrice(val name: String)
