/*
 * Reports taps and long presses on RecyclerView items to an optional OnItemClickListener by
 * passing intercepted touch events through a GestureDetector. A tap is reported from
 * onInterceptTouchEvent when the detector accepts the event and a child lies under it. A long
 * press is reported from the inner GestureListener's onLongPress. The listener never consumes
 * touch events.
 */
package com.jallalio.gpsfaker.utils.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView touch listener to support click/long press on items.
 */
class RecyclerTouchListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val listener: OnItemClickListener?
) : RecyclerView.OnItemTouchListener {
    /**
     * Interface to handle RecyclerView item presses.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    private val gestureDetector: GestureDetector
    override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
        val child = view.findChildViewUnder(event.x, event.y)
        // Because onSingleTapUp returns true, the detector returns true on the up event of a tap,
        // so the click fires once with the adapter position of the child under the touch, which
        // can be RecyclerView.NO_POSITION.
        if (gestureDetector.onTouchEvent(event) && child != null) {
            listener?.onItemClick(child, view.getChildAdapterPosition(child))
        }
        // Returning false leaves every event to the RecyclerView, so scrolling and the children
        // still receive them.
        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * GestureDetector to manage onClick and onLongClick events.
     */
    internal inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null && listener != null) {
                listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
            }
        }
    }

    init {
        gestureDetector = GestureDetector(context, GestureListener())
    }
}
