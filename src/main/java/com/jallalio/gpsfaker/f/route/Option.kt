/*
 * A sealed type with a single case, None, which carries no data.
 */
package com.jallalio.gpsfaker.f.route

sealed class Option {
    object None : Option()

}
