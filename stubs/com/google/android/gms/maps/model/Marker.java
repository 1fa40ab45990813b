// Stand-in for com.google.android.gms:play-services-maps (not served here): a marker on the map
// stand-in; it keeps what it was given and whether its info window is open.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final boolean flat;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; markers is the map's list, which holds one open info window. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        flat = options.flat;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        for (Marker marker : markers) marker.infoWindowShown = false;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        markers.remove(this);
    }
}
