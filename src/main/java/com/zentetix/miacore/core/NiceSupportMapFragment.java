package com.zentetix.miacore.core;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the detail layouts (id mapView); the screens cast it both to this class and
 * to SupportMapFragment.
 */
public class NiceSupportMapFragment extends SupportMapFragment {
}
