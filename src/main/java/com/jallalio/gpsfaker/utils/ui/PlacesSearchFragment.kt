package com.jallalio.gpsfaker.utils.ui

import android.os.Bundle
import android.widget.EditText
import com.jallalio.gpsfaker.R
import com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.PlaceAutocompleteFragment
import com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.SearchView
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.mapbox.mapboxsdk.plugins.places.common.utils.KeyboardUtils

/**
 * Place autocomplete fragment that focuses the search field and shows the keyboard when it
 * becomes visible.
 */
class PlacesSearchFragment : PlaceAutocompleteFragment() {

    /**
     * The parameter is true when the fragment becomes hidden and false when it is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Manually focus and show the keyboard when the fragment becomes visible
            focusSearchField()
        } else {
            // Hide the keyboard when the fragment is hidden
            KeyboardUtils.hideKeyboard(view)
        }
    }

    /**
     * onHiddenChanged is not called for the first display, so focus is also requested here.
     */
    override fun onStart() {
        super.onStart()
        // Ensure the search field is focused and keyboard is shown when the fragment starts
        focusSearchField()
    }

    /**
     * Helper method to focus the search field and show the keyboard.
     */
    private fun focusSearchField() {
        // Get the SearchView from the fragment's layout
        val searchView: SearchView? = view?.findViewById(R.id.searchView)
        // Nothing happens when the view or either field is not found, such as before the layout
        // exists.
        searchView?.findViewById<EditText>(R.id.edittext_search)?.let { editText ->
            // Request focus and show the keyboard
            editText.requestFocus()
            KeyboardUtils.showKeyboard(editText)
        }
    }

    override fun onQueryChange(charSequence: CharSequence) {
        val numberOfCharacters: Int = charSequence.length
        // For example, "a" and "ab" are dropped, while an empty query and "abc" both reach
        // super.onQueryChange.
        if (1 <= numberOfCharacters && 2 >= numberOfCharacters) {
            // Queries of one or two characters are not passed on to the search
        } else {
            super.onQueryChange(charSequence)
        }
    }

    companion object {
        /**
         * Arguments are attached before returning. These keys must match the ones the base
         * fragment reads its access token and options from.
         */
        fun newInstance(accessToken: String, placeOptions: PlaceOptions): PlacesSearchFragment {
            val placesSearchFragment = PlacesSearchFragment()
            val bundle = Bundle()
            bundle.putString("com.mapbox.mapboxsdk.plugins.places.accessToken", accessToken)
            bundle.putParcelable("com.mapbox.mapboxsdk.plugins.places.placeOptions", placeOptions)
            placesSearchFragment.arguments = bundle
            return placesSearchFragment
        }
    }
}
