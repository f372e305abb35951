// Stand-in for the Google Maps SDK com.google.android.gms.maps.model.Dot.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(1, null);
    }
}
