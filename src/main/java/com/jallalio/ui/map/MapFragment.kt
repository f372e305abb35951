package com.jallalio.ui.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.SupportMapFragment

/**
 * The map fragment of the map screen. Its map view is wrapped in a layout that reports each
 * touch down and up to the parent fragment when that is a MapListener; the map still receives
 * every touch.
 */
class MapFragment : SupportMapFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The map view goes inside the wrapper so that every touch passes through
        // dispatchTouchEvent first.
        val wrapper = TouchWrapper(inflater.context)
        // If super returns null the wrapper stays empty.
        super.onCreateView(inflater, wrapper, savedInstanceState)?.let { wrapper.addView(it) }
        return wrapper
    }

    private inner class TouchWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> (parentFragment as? MapListener)?.onTouchDown()
                // CANCEL counts as up, so a gesture taken away still ends with onTouchUp.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> (parentFragment as? MapListener)?.onTouchUp()
            }
            // The result is passed on unchanged, so the map still handles the touch.
            return super.dispatchTouchEvent(event)
        }
    }
}
