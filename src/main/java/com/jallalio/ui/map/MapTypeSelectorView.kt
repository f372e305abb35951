package com.jallalio.ui.map

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.jallalio.gpsfaker.R

/**
 * Shows the three map types; the current one is marked (selected state), and a tap on one marks
 * it and reports it to the listener.
 */
class MapTypeSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Each id has to exist in map_type_selector, because init finds it to set its click listener.
     */
    private val choices = listOf(
        R.id.mapTypeDefault to MapType.Default,
        R.id.mapTypeSatellite to MapType.Satellite,
        R.id.mapTypeTerrain to MapType.Terrain
    )

    private var listener: ((MapType) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.map_type_selector, this, true)
        choices.forEach { (id, mapType) ->
            findViewById<View>(id).setOnClickListener {
                // The choice is marked before the listener runs, so the new selection already
                // shows when the listener is called.
                setMapType(mapType.typeId)
                // A tap before a listener is set only changes the mark.
                listener?.invoke(mapType)
            }
        }
    }

    /**
     * Marks the choice whose MapType.typeId is type; an unknown type marks none.
     */
    fun setMapType(type: Int) {
        // A known type selects exactly one choice.
        choices.forEach { (id, mapType) -> findViewById<View>(id).isSelected = mapType.typeId == type }
    }

    fun setOnMapTypeSelectedListener(listener: (MapType) -> Unit) {
        this.listener = listener
    }
}
