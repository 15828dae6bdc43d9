/* Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's map
 * servers and cannot run here. Only the members the app calls; see README. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
