/*
 * Shows a vehicle's position on a Google map. onCreate shows a progress dialog, requests the map
 * asynchronously and starts a background thread that calls getPosition, which fetches JSON from
 * the URL built by getURL, checks its status and keeps the ANTWORT text. returnRes receives the
 * result on the UI thread and parses "B:<lat> L:<lng>" into the truck field to place a marker;
 * otherwise it shows a toast or an error dialog. The map and the position can arrive in either
 * order, so whichever comes second places the marker, using the shared mMap and truck fields.
 * Tapping the marker switches between satellite and normal map types.
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tracking extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Null until onMapReady; returnRes checks it to decide whether it can place the marker itself.
     */
    private GoogleMap mMap;
    /**
     * Latitude and longitude text split from the answer; both are overwritten before parsing.
     */
    private String[] coordinates= {"0","0"};
    /**
     * Written by the background thread with the last ANTWORT in rpdata and read by returnRes after
     * runOnUiThread hands over.
     */
    private String trackingAntwort = "";
    private LatLng truck;   // Fahrzeugposition, falls sie vor der Karte ankommt
    /**
     * Shown in onCreate and dismissed by returnRes or by onDestroy.
     */
    private ProgressDialog    progressdia;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking);

        this.setTitle(getResources().getString(R.string.funcmenue_header_maps) + " -" + getResources().getString(R.string.funcmenue_text_tracking));


        progressdia = ProgressDialog.show(tracking.this, "", getResources().getString(R.string.text_getting_data), true);
        // GoogleMaps init.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Ermitteln der Position des Trackingdienstes.
        Runnable rungetPosition = new Runnable(){
            public void run() {
                getPosition();
            }
        };
        // Thread erzeugen und starten:
        Thread thread =  new Thread(null, rungetPosition, "");
        // The thread runs getPosition once and ends after posting returnRes.
        thread.start();



    }


    // Callback, wenn die Karte initialisiert ist.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Maps calls this on the main thread, the same thread returnRes runs on, so the checks on
        // mMap and truck cannot interleave.
        mMap = googleMap;

        // The map type follows the static global.showMapSatellite, which the marker click toggles,
        // so the last choice carries over to later visits while the process lives.
        if (global.showMapSatellite) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Kam die Position vor der Karte an, wird der Marker jetzt gesetzt.
        if (truck != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(truck, 13));
            mMap.addMarker(new MarkerOptions().position(truck).icon(BitmapDescriptorFactory.fromResource(R.drawable.tracking_marker)));
        }

    }


    // nur Marker-Klick wird behandelt, um die Kartenart umzuschalten.
    @Override
    public boolean onMarkerClick(Marker marker) {

        global.playclick(getApplicationContext());
        global.vibrate_short(getApplicationContext());
        global.showMapSatellite = !global.showMapSatellite;
        if (global.showMapSatellite) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // Returning true consumes the click, so the Maps default of centring the camera and
        // opening an info window is suppressed.
        return true;
    }



    @Override
    protected void onResume() {
        super.onResume();
        if (global.SettingDisplayWakeOff==1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        global.ClearLED(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (global.SettingDisplayWakeOff==1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        global.LEDLightOn(getApplicationContext());
    }


    public void showError(String text) {
        // The title is global.ResultStatus with two leading spaces. The dialog cannot be cancelled
        // and its only button closes this activity, so every error ends the tracking screen.
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle("  "+global.ResultStatus)
                .setMessage(text)
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.text_zurueck), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tracking.this.finish();
                    }
                })
                .create();
        errdialog.show();
    }




    // Asynchrones holen der Fahrzeugposition
    private void getPosition() {

        // Parsing des Json-results:
        // {"rpresult": [{"status":"OK", "text":"..."}],
        // "rpdata" :
        //  [{"ANTWORT":"B:<lat> L:<lng>"}]
        // }
        JSONObject json=null;
        try {
            // Request id "12". An encoding failure in getURL sets ResultStatus to ERROR with the
            // message in Kdname, so the parsing steps below are skipped; otherwise the check below
            // uses the ResultStatus left by getJSONfromURL.
            json = global.getJSONfromURL(getURL("12"));
        } catch (UnsupportedEncodingException e1) {
            global.ResultStatus = "ERROR";
            global.Kdname="Fehler bei URL-Encoding " + e1.toString();
            e1.printStackTrace();
        }

        JSONObject e = null;
        if (global.ResultStatus.equals("OK")) {
            try {


                JSONArray rpresult = null;
                // Status and text come from the first element of rpresult and replace
                // global.ResultStatus and Kdname; a missing key throws JSONException, which marks
                // the result as ERROR.
                if (json  != null) rpresult = json.getJSONArray("rpresult");
                if (rpresult  != null)  e = rpresult.getJSONObject(0);
                global.ResultStatus = (e  != null)   ? e.getString("status") :  null;
                global.Kdname   = (e  != null)   ? e.getString("text")   :  null;

            }

            catch(JSONException jex) {
                global.ResultStatus = "ERROR";
                global.Kdname="Fehler bei parsing-rpresult " + jex.toString();
            }
        }

        JSONArray rpdata = null;
        if (global.ResultStatus  != null && global.ResultStatus.equals("OK")) {
            try {


                if (json  != null) rpdata = json.getJSONArray("rpdata");

                int count = (rpdata  != null) ? rpdata.length() : 0;
                // Each element overwrites trackingAntwort, so only the last ANTWORT is kept; an
                // empty rpdata leaves it empty, and returnRes then shows it as a toast.
                for(int i=0; i < count ; i++) {
                    e = rpdata.getJSONObject(i);
                    trackingAntwort=e.getString("ANTWORT");


                }


            }
            catch(JSONException jex) {
                global.ResultStatus = "ERROR";
                global.Kdname="Fehler bei parsing-rpdata " + jex.toString();
            }
        }





        // run UI-Thread run
        runOnUiThread(returnRes);
    }



    // Runnable, das die Fahrzeugposition im UI-Thread anzeigt:
    private Runnable returnRes = new Runnable() {

        // Runs on the UI thread, where the dialog, the map and the toast may be used.
        public void run() {

            // The activity may have closed during the request; onDestroy has then already
            // dismissed the dialog, and a dialog shown on a destroyed activity would fail.
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();
            // Abarbeitung der Antwort:
            if (global.ResultStatus.equals("OK")) {
                // For "B:52.5 L:13.4", removing both prefixes leaves "52.5 13.4", and the space at
                // index 4 splits it into "52.5" and "13.4". A missing space gives index -1 and
                // substring throws, and non-numeric parts make parseDouble throw; both end in the
                // error dialog.
                if (trackingAntwort.startsWith("B:")) {
                    try {
                        trackingAntwort=trackingAntwort.replace("B:","").trim();
                        trackingAntwort=trackingAntwort.replace("L:","").trim();
                        int seppos=trackingAntwort.indexOf(" ");
                        coordinates[0]=trackingAntwort.substring(0, seppos);
                        coordinates[1]=trackingAntwort.substring(seppos + 1);

                        double lat = Double.parseDouble(coordinates[0]);
                        double lng = Double.parseDouble(coordinates[1]);
                        // truck is kept even when the map is not ready, so onMapReady can place
                        // the marker later at the same zoom of 13.
                        truck = new LatLng(lat, lng);
                        // Ohne Karte setzt onMapReady den Marker.
                        if (mMap == null) return;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(truck, 13));
                        mMap.addMarker(new MarkerOptions()
                                .position(truck)
                                         .icon(BitmapDescriptorFactory.fromResource(R.drawable.tracking_marker))
                        );
                    }
                    catch (Exception e) {
                        showError("Fehler bei der Koordinatenkonvertierung: " + trackingAntwort);
                    }

                }
                else {
                    // Any answer without the "B:" prefix is shown as plain text.
                    Toast.makeText(getApplicationContext(), trackingAntwort, Toast.LENGTH_LONG).show();

                }
            } else {
               // Kdname holds the server text or the exception message recorded in getPosition.
               showError(global.Kdname);
            }



        }
    };



    /**
     * Builds the request from the basedataurl resource plus query parameters. Only pwd is
     * URL-encoded, as ISO-8859-1; the other values are appended as they are. With SettingKdGroup
     * "J" and SettingKdnr 123, the kdnr part reads "&kdnr=G123". The encoding exception propagates
     * to getPosition, which turns it into an ERROR status.
     */
    public String getURL(String id) throws UnsupportedEncodingException {
        // Url aufbauen

        String outurl = getResources().getString(R.string.basedataurl);
        // id=ID
        outurl = outurl + "?id=" + id;
        // maxrec
        outurl = outurl + "&maxrec=" + global.SettingMaxRowFetch;
        // kdnr
        outurl = outurl + "&kdnr=" + ((global.SettingKdGroup.equals("J")) ? "G" : "") + global.SettingKdnr;
	    // pwd
        outurl = outurl + "&pwd=" + URLEncoder.encode(global.SettingPwd1, "iso-8859-1");

        // scode
	    outurl = outurl + "&scode=" + global.SettingCode;

        // Telid
        outurl = outurl + "&telid=" + global.getPhoneID(getApplicationContext());

        return outurl;
    }




    @Override
    protected void onDestroy() {
        // Dismisses the dialog so it does not outlive the activity when the screen ends during the
        // request.
        super.onDestroy();
        // Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
        progressdia.dismiss();
    }
}
