package com.jallalio.ui.map

/**
 * Told by MapFragment when a finger goes down on the map and when it comes up again. The parent
 * fragment of the MapFragment implements it.
 */
interface MapListener {
    /**
     * Called for the first finger only.
     */
    fun onTouchDown()
    /**
     * Called on ACTION_UP and on ACTION_CANCEL.
     */
    fun onTouchUp()
}
