/*
 * Four data classes carry the x, y, rawX and rawY of one touch, and the sealed parent lets a
 * handler switch on the subclass to tell down, move, up and other actions apart.
 */
package com.jallalio.gpsfaker.ui.map

/**
 * Touch events forwarded to the active RouteMapState.
 */
sealed class MapEvent {
    abstract val x: Float
    abstract val y: Float
    abstract val rawX: Float
    abstract val rawY: Float

    data class Down(
        override val x: Float,
        override val y: Float,
        override val rawX: Float,
        override val rawY: Float
    ) : MapEvent()

    data class Move(
        override val x: Float,
        override val y: Float,
        override val rawX: Float,
        override val rawY: Float
    ) : MapEvent()

    data class Up(
        override val x: Float,
        override val y: Float,
        override val rawX: Float,
        override val rawY: Float
    ) : MapEvent()

    /**
     * Carries the same four values as the others, so a when over MapEvent must handle it too.
     */
    data class Unknown(
        override val x: Float,
        override val y: Float,
        override val rawX: Float,
        override val rawY: Float
    ) : MapEvent()
}
