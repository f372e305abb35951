// Stand-in for the Mapbox places plugin com.mapbox.mapboxsdk.plugins.places.autocomplete.ui.PlaceAutocompleteFragment:
// a SearchView (id R.id.searchView) over a result list, built in code. The Mapbox geocoding server is not rebuilt:
// a query written "lat, lng" gives one place at that point; any other text gives none. Clicking a result calls
// onPlaceSelected, the back button onCancel.
package com.mapbox.mapboxsdk.plugins.places.autocomplete.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jallalio.gpsfaker.R;
import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceAutocompleteFragment extends Fragment implements SearchView.QueryListener,
        SearchView.BackButtonListener {

    private static final String ACCESS_TOKEN = "com.mapbox.mapboxsdk.plugins.places.accessToken";
    private static final String PLACE_OPTIONS = "com.mapbox.mapboxsdk.plugins.places.placeOptions";
    private static final Pattern LAT_LNG = Pattern.compile(
            "^\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*$");

    private final List<CarmenFeature> results = new ArrayList<>();
    private ArrayAdapter<String> resultAdapter;
    private PlaceSelectionListener placeSelectionListener;

    public static PlaceAutocompleteFragment newInstance(String accessToken, PlaceOptions placeOptions) {
        PlaceAutocompleteFragment fragment = new PlaceAutocompleteFragment();
        Bundle bundle = new Bundle();
        // The access token is stored but never read in this stub; the plugin's fragment sends it
        // with its geocoding requests.
        bundle.putString(ACCESS_TOKEN, accessToken);
        bundle.putParcelable(PLACE_OPTIONS, placeOptions);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        placeSelectionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlaceOptions options = getArguments() != null ? getArguments().getParcelable(PLACE_OPTIONS) : null;
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Of the options, this stub uses only backgroundColor, while the plugin's fragment also
        // applies the others to its search.
        if (options != null) root.setBackgroundColor(options.backgroundColor());
        SearchView searchView = new SearchView(inflater.getContext());
        searchView.setId(R.id.searchView);
        searchView.setQueryListener(this);
        searchView.setBackButtonListener(this);
        root.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(inflater.getContext());
        resultAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(resultAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (placeSelectionListener != null) placeSelectionListener.onPlaceSelected(results.get(position));
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** Searches the text and shows the places found. */
    @Override
    public void onQueryChange(CharSequence charSequence) {
        results.clear();
        Matcher matcher = LAT_LNG.matcher(charSequence);
        if (matcher.matches()) {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                String name = String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
                Point center = Point.fromLngLat(longitude, latitude);
                results.add(CarmenFeature.builder().geometry(center).rawCenter(new double[]{longitude, latitude})
                        .text(name).placeName(name).build());
            }
        }
        if (resultAdapter != null) {
            resultAdapter.clear();
            for (CarmenFeature feature : results) resultAdapter.add(feature.placeName());
        }
    }

    @Override
    public void onBackButtonPress() {
        if (placeSelectionListener != null) placeSelectionListener.onCancel();
    }
}
