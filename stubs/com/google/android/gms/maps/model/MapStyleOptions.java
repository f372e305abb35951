// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.MapStyleOptions (a JSON style).
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Stand-in only (the SDK keeps it hidden): the style JSON, which GoogleMap.setMapStyle checks. */
    public String getJson() {
        return json;
    }
}
