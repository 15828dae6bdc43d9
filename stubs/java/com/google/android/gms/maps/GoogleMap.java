/* Stand-in for Google Maps (play-services-maps), which needs Google Play services and Google's map
 * servers and cannot run here. Only the members the app calls; see README. */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps map type, camera and markers; its placeholder view shows them as text. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private float cameraZoom;
    private OnMarkerClickListener markerClickListener;
    TextView view;

    public void setMapType(int type) {
        mapType = type;
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        show();
        return marker;
    }

    /** A tap on the placeholder counts as a tap on the newest marker, if there is one. */
    void tap() {
        if (markerClickListener != null && !markers.isEmpty()) {
            markerClickListener.onMarkerClick(markers.get(markers.size() - 1));
        }
    }

    void show() {
        if (view == null) return;
        StringBuilder text = new StringBuilder(mapType == MAP_TYPE_SATELLITE ? "Satellit" : "Karte");
        if (cameraTarget != null) text.append("\n").append(cameraTarget.latitude).append(", ").append(cameraTarget.longitude).append("  Zoom ").append(cameraZoom);
        for (Marker m : markers) text.append("\nMarker ").append(m.getPosition().latitude).append(", ").append(m.getPosition().longitude);
        view.setText(text);
    }
}
