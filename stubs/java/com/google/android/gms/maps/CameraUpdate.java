/* Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's map
 * servers and cannot run here. Only the members the app calls; see README. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
