// Stand-in for the Mapbox places plugin com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.PlaceSelectionListener.
package com.mapbox.mapboxsdk.plugins.places.autocomplete.ui;

import com.mapbox.api.geocoding.v5.models.CarmenFeature;

public interface PlaceSelectionListener {
    void onPlaceSelected(CarmenFeature carmenFeature);

    void onCancel();
}
