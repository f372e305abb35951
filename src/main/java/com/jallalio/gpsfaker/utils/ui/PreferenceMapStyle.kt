/*
 * Shows a preference whose custom layout holds one view per map style, highlights the stored
 * style, and saves a new choice as an integer index when a style view is tapped. Binding reads the
 * persisted index through MapStyle.fromIndex, gives the matching view the selected background and
 * attaches a StyleClickListener to every view in styles. That listener clears the highlight of the
 * style current at bind time, highlights the tapped view, updates the summary and persists the
 * tapped style's index. The summary is also set from the stored index when the initial value is
 * applied, so it is correct before any tap.
 */
package com.jallalio.gpsfaker.utils.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.jallalio.gpsfaker.R

class PreferenceMapStyle @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    /**
     * Each entry's viewId is expected to exist in the preference_map_style layout, because the
     * view found for it during binding is used without a null check.
     */
    private val styles = listOf(
        MapStyle.GoogleStyle,
        MapStyle.PineappleStyle,
        MapStyle.NoLabelsStyle,
        MapStyle.LightStyle,
        MapStyle.PaleStyle,
        MapStyle.DarkStyle,
        MapStyle.BlueStyle,
        MapStyle.GreenStyle
    )

    init {
        // The custom layout supplies the per-style views that onBindViewHolder looks up by viewId.
        setLayoutResource(R.layout.preference_map_style)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val selectedDrawable = context.getDrawable(R.drawable.bg_map_style_selected)
        // With nothing stored, getPersistedInt returns GoogleStyle.index (0), so the Google view
        // is highlighted; a stored 3 highlights LightStyle instead.
        val currentStyle = MapStyle.fromIndex(getPersistedInt(MapStyle.GoogleStyle.index))

        styles.forEach {
            val styleView = holder.findViewById(it.viewId)
            if (it.index == currentStyle.index) styleView.background = selectedDrawable
            // Each listener captures the style that was current at this bind, and that is the view
            // whose background a tap clears.
            styleView.setOnClickListener(StyleClickListener(styleView, it, this, holder, currentStyle, selectedDrawable))
        }
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        super.onSetInitialValue(defaultValue)

        // The summary comes from the persisted index rather than from defaultValue, so it shows
        // the saved choice; an unknown stored value shows the Google summary through fromIndex.
        val currentStyle = MapStyle.fromIndex(getPersistedInt(MapStyle.GoogleStyle.index))
        setSummary(context.getString(currentStyle.summaryRes))
    }

    /**
     * OnClickListener for when a map style preference view is clicked.
     */
    private class StyleClickListener(
        private val mapStyleView: View,
        private val mapStyle: MapStyle,
        private val preference: PreferenceMapStyle,
        private val holder: PreferenceViewHolder,
        private val selectedStyle: MapStyle,
        private val selectedDrawable: Drawable?
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Removes the highlight from the style that was current when the views were bound,
            // before the tapped view is highlighted.
            val selectedStyleView = holder.findViewById(selectedStyle.viewId)
            selectedStyleView.background = null
            mapStyleView.background = selectedDrawable
            preference.setSummary(preference.context.getString(mapStyle.summaryRes))
            // Only the index is stored, so each style's index must keep mapping back to the same
            // style in fromIndex.
            preference.persistInt(mapStyle.index)
        }
    }

    /**
     * Sealed class that represents the map styles along with the required resources for each
     * style.
     */
    sealed class MapStyle(
        val index: Int,
        val viewId: Int,
        @StringRes val titleRes: Int,
        @StringRes val summaryRes: Int
    ) {
        object GoogleStyle : MapStyle(
            index = 0,
            viewId = R.id.google,
            titleRes = R.string.google_style,
            summaryRes = R.string.map_style_summary_default
        )

        object PineappleStyle : MapStyle(
            index = 1,
            viewId = R.id.pineapple,
            titleRes = R.string.pineapple_style,
            summaryRes = R.string.map_style_summary_pineapple
        )

        object NoLabelsStyle : MapStyle(
            index = 2,
            viewId = R.id.no_labels,
            titleRes = R.string.no_labels_style,
            summaryRes = R.string.map_style_summary_no_labels
        )

        object LightStyle : MapStyle(
            index = 3,
            viewId = R.id.light,
            titleRes = R.string.light_style,
            summaryRes = R.string.map_style_summary_light
        )

        object PaleStyle : MapStyle(
            index = 4,
            viewId = R.id.pale,
            titleRes = R.string.pale_style,
            summaryRes = R.string.map_style_summary_pale
        )

        object DarkStyle : MapStyle(
            index = 5,
            viewId = R.id.dark,
            titleRes = R.string.dark_style,
            summaryRes = R.string.map_style_summary_dark
        )

        object BlueStyle : MapStyle(
            index = 6,
            viewId = R.id.blue,
            titleRes = R.string.blue_style,
            summaryRes = R.string.map_style_summary_blue
        )

        object GreenStyle : MapStyle(
            index = 7,
            viewId = R.id.green,
            titleRes = R.string.green_style,
            summaryRes = R.string.map_style_summary_green
        )

        /**
         * Looks up a map style by its stored index, falling back to the Google style.
         */
        companion object MapStyleLookup {
            /**
             * The numbers here must stay in step with each object's index field; any other value,
             * such as -1 or 8, returns GoogleStyle, so a stored value never fails to resolve.
             */
            fun fromIndex(index: Int): MapStyle {
                return when (index) {
                    0 -> GoogleStyle
                    1 -> PineappleStyle
                    2 -> NoLabelsStyle
                    3 -> LightStyle
                    4 -> PaleStyle
                    5 -> DarkStyle
                    6 -> BlueStyle
                    7 -> GreenStyle
                    else -> GoogleStyle
                }
            }
        }
    }
}
