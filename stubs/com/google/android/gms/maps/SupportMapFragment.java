// Stand-in for the Google Maps SDK com.google.android.gms.maps.SupportMapFragment: its view is a plain FrameLayout,
// and getMapAsync calls back on the main looper once that view exists. As in the SDK's view, the my-location button
// has view id 2 beside a view of id 1; a click with my-location enabled moves the camera to the last known location.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
        View controls = new View(inflater.getContext());
        controls.setId(1);
        ImageButton myLocationButton = new ImageButton(inflater.getContext());
        myLocationButton.setId(2);
        myLocationButton.setOnClickListener(button -> map.moveToMyLocation());
        view.addView(controls, 0, 0);
        view.addView(myLocationButton);
        for (OnMapReadyCallback callback : pending) post(callback);
        pending.clear();
        return view;
    }

    /**
     * The SDK requires a main-thread call; this stub accepts any thread, and the callback still
     * runs on the main looper.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
