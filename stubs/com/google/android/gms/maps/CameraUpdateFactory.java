// Stand-in for com.google.android.gms:play-services-maps (not served here): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, target, zoom);
    }

    /**
     * Centres the box, with the zoom at which its larger span fills one 256-px world tile (no view
     * is drawn here, so the padding is not applied).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double span = Math.max(ne.longitude - sw.longitude, 2 * (ne.latitude - sw.latitude));
        // Zoom is log2(360 / span), clamped to 0..21, so a 90° span gives zoom 2; the real factory
        // also weighs the view size and the projection.
        float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.max(0, Math.log(360 / span) / Math.log(2)));
        return newCameraPosition(new CameraPosition(center, zoom, 0, 0));
    }
}
