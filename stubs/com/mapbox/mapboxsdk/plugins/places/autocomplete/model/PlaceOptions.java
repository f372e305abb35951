// Stand-in for the Mapbox places plugin com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
// (Parcelable, so it travels in the fragment's arguments).
package com.mapbox.mapboxsdk.plugins.places.autocomplete.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.geojson.Point;

/**
 * Holds only colour, proximity, types and view mode; Mapbox's PlaceOptions also has limit,
 * country, language, bbox and more.
 */
public final class PlaceOptions implements Parcelable {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_CARDS = 2;

    private final int backgroundColor;
    private final Point proximity;
    private final String geocodingTypes;
    private final int viewMode;

    private PlaceOptions(int backgroundColor, Point proximity, String geocodingTypes, int viewMode) {
        this.backgroundColor = backgroundColor;
        this.proximity = proximity;
        this.geocodingTypes = geocodingTypes;
        this.viewMode = viewMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    /** Null when results are not biased towards a point. */
    public Point proximity() {
        return proximity;
    }

    /** Comma separated; null for every type. */
    public String geocodingTypes() {
        return geocodingTypes;
    }

    public int viewMode() {
        return viewMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(proximity != null ? 1 : 0);
        if (proximity != null) {
            dest.writeDouble(proximity.longitude());
            dest.writeDouble(proximity.latitude());
        }
        dest.writeString(geocodingTypes);
        dest.writeInt(viewMode);
    }

    public static final Parcelable.Creator<PlaceOptions> CREATOR = new Parcelable.Creator<PlaceOptions>() {
        @Override
        public PlaceOptions createFromParcel(Parcel in) {
            int backgroundColor = in.readInt();
            Point proximity = in.readInt() == 1 ? Point.fromLngLat(in.readDouble(), in.readDouble()) : null;
            return new PlaceOptions(backgroundColor, proximity, in.readString(), in.readInt());
        }

        @Override
        public PlaceOptions[] newArray(int size) {
            return new PlaceOptions[size];
        }
    };

    public static final class Builder {
        private int backgroundColor = Color.TRANSPARENT;
        private Point proximity;
        private String geocodingTypes;

        private Builder() {
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder proximity(Point proximity) {
            this.proximity = proximity;
            return this;
        }

        public Builder geocodingTypes(String... geocodingTypes) {
            this.geocodingTypes = geocodingTypes.length == 0 ? null : String.join(",", geocodingTypes);
            return this;
        }

        public PlaceOptions build(int viewMode) {
            return new PlaceOptions(backgroundColor, proximity, geocodingTypes, viewMode);
        }
    }
}
