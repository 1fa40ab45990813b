// Stand-in for com.google.android.gms:play-services-maps (not served here): what addMarker is given.
package com.google.android.gms.maps.model;

/**
 * Lacks the library's icon, anchor, alpha, rotation and visible options.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
