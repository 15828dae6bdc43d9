/* Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's map
 * servers and cannot run here. Only the members the app calls; see README. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
