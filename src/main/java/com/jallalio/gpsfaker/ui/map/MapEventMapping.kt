/*
 * Maps an Android touch event to a MapEvent with view and screen coordinates; cancel and
 * multi-touch actions become Unknown.
 */
package com.jallalio.gpsfaker.ui.map

import android.view.MotionEvent

fun MotionEvent.toMapEvent(): MapEvent = when (action) {
    MotionEvent.ACTION_DOWN -> MapEvent.Down(x, y, rawX, rawY)
    MotionEvent.ACTION_MOVE -> MapEvent.Move(x, y, rawX, rawY)
    MotionEvent.ACTION_UP -> MapEvent.Up(x, y, rawX, rawY)
    else -> MapEvent.Unknown(x, y, rawX, rawY)
}
