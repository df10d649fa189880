package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of MIAMapView. It tells its listener once its map view is in place, so the
 * owner can hand it data; the map itself comes through getMapAsync when it is ready.
 */
public class MIAMapFragment extends SupportMapFragment {

    public interface OnMapListener {
        void onMapLoaded();
    }

    private OnMapListener onMapListener;

    public static MIAMapFragment newInstance(OnMapListener onMapListener) {
        MIAMapFragment fragment = new MIAMapFragment();
        fragment.onMapListener = onMapListener;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (onMapListener != null) {
            onMapListener.onMapLoaded();
        }
    }
}
