/*
 * Lists the orders of the configured customer or customer group, with the sum of their net values
 * in a footer. onCreate keeps or resets global.m_rechnungen depending on global.aktrecord, binds
 * an adapter to it, shows a progress dialog and starts a worker thread; run() fetches and parses
 * only when aktrecord is -1, building Rechnung rows and adding up global.summe. The handler then
 * closes the dialog, writes the sum and fills the adapter on the first pass or shows an error.
 * Tapping an order without a payment type stores its position in global.rechrecord, sets aktrecord
 * to -1 and opens aufpos, which reads both.
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Serves as the Runnable for the fetch thread and as the row click callback handed to the adapter.
 */
public class auftraege extends ListActivity implements OnCustomClickListener, Runnable {

    private RechnungAdapter m_adapter = null;
    private ProgressDialog progressdia;
    private TextView footer;
    /**
     * Label put before the customer number in each row header.
     */
    private String TextKdnr = "";
    private TextView footer_netto = null;
    /**
     * Two display labels from a resource array; run() uses index 0 when AZ is "Z" and index 1
     * otherwise, so the array needs at least two entries.
     */
    String [] vkarten;

    /**
     * Built on the main thread, so handleMessage runs there after run() posts.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int anzrec = global.m_rechnungen.size();
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();

            // Written before the status check, so after an error the footer shows whatever sum was
            // reached; "%,.2f" uses the default locale, e.g. 1234.5 becomes "1,234.50" in English.
            footer.setText(String.format("%,.2f",global.summe));

            if (global.ResultStatus.equals("OK"))
            {
                setTitle(global.Kdname);
                if (anzrec == 0)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    // At the row cap the sum covers only the fetched orders, so the footer is
                    // blanked before the note is shown.
                    if (global.aktrecord == -1)
                    {
                        // 1. Durchlauf
                        if (anzrec == global.SettingMaxRowFetch) {
                            footer.setText("");
                            if (footer_netto != null) footer_netto.setText("");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")", Toast.LENGTH_LONG).show();
                        }
                    }

                    // jetzt die Daten einfügen

                    if (global.aktrecord == -1)
                    {
                        m_adapter.notifyDataSetChanged();
                        for (int i = 0; i < anzrec; i++)
                        {
                            m_adapter.add(global.m_rechnungen.get(i));
                        }
                        m_adapter.notifyDataSetChanged();
                        // Later creations of this screen now reuse the list without fetching,
                        // until a row tap sets -1 again.
                        global.aktrecord = 0;
                    }

                }
            }
            else
            {
                showError();
            }


        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auftraege);

        // Loaded before the thread starts because run() reads these labels.
        vkarten = getResources().getStringArray(R.array.settings1_abhzuf_array);

        TextView title = (TextView) findViewById(R.id.auftraege_titel);
        // Puts "G-" before the title for customer groups and drops the first character of the
        // resource text.
        String titel = " "+(global.SettingKdGroup.equals("J") ? "G-" : "")+getResources().getString(R.string.funcmenue_text_auftraege).substring(1);
        title.setText(titel);
        TextKdnr = getResources().getString(R.string.text_kdnr);
        footer = (TextView) findViewById(R.id.auftraege_summe);

        // With aktrecord not -1 the kept list is shown again, e.g. coming back after aufpos
        // finished with 0.
        if (global.aktrecord == -1)
        {
            global.m_rechnungen = null;
            global.m_rechnungen = new ArrayList<Rechnung>();
        }
        this.m_adapter = new RechnungAdapter(auftraege.this, R.layout.auftraege_row, global.m_rechnungen,this);
        setListAdapter(this.m_adapter);
        progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
        Thread threadauftraege = new Thread(auftraege.this);
        threadauftraege.start();
    }

    public void run()
    {
        JSONObject json;

        // Without a fetch the handler is still signalled so the dialog closes and the kept list
        // stays shown.
        if (global.aktrecord == -1) {
            try {
                // If encoding fails, json is null and the status ERROR, so both parse blocks below
                // are skipped.
                json = global.getJSONfromURL(getURL("8"));
            } catch (UnsupportedEncodingException ex) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei URL-Encoding "+ex.toString();
                json = null;
                ex.printStackTrace();
            }


            JSONArray rpresult = null;

            // ResultRecord parsen
            if (global.ResultStatus.equals("OK"))
            {
                // The first object of "rpresult" gives the status and a text; with "OK" the text
                // becomes the title, otherwise the error message.
                try {
                    // Getting Array of data
                    if (json != null) rpresult = json.getJSONArray("rpresult");
                    JSONObject c = null;
                    if (rpresult != null) c = rpresult.getJSONObject(0);
                    if (c != null) {
                        global.ResultStatus = c.getString("status");
                        global.Kdname = c.getString("text");
                    }

                } catch (JSONException e) {
                    global.ResultStatus = "ERROR";
                    global.Kdname = "Fehler bei parsing-rpresult "+e.toString();

                }
            }

            if (global.ResultStatus.equals("OK")) {
                global.m_rechnungen = new ArrayList<Rechnung>();
                try {

                    // Getting Array of data
                    JSONArray rpdata  = null;
                    if (json != null) rpdata = json.getJSONArray("rpdata");
                    int count = 0;
                    if (rpdata != null) count = rpdata.length();

                    // Caps the rows read, e.g. 250 from the server with a limit of 200 keeps the
                    // first 200.
                    if (count > global.SettingMaxRowFetch) count = global.SettingMaxRowFetch;

                    // The sum starts over on each fetch and adds only the orders actually read.
                    global.summe = 0;
                    for (int i = 0; i < count; i++) {
                        Rechnung rechnung;
                        JSONObject c = null;
                        if (rpdata != null) c = rpdata.getJSONObject(i);
                        if (c != null) {
                            String  abzuf;
                            float poswert;
                            if (c.getString("AZ").equals("Z")) {
                                abzuf = vkarten[0];
                            } else {
                                abzuf = vkarten[1];
                            }

                            // A delivery date of "null" falls back to the order date, and a text
                            // of "null" becomes empty.
                            rechnung = new Rechnung(
                                    c.getString("KDNR"),
                                    "",
                                    c.getString("ANR"),
                                    "",
                                    global.getDBDate(c.getString("D")),
                                    global.getDBDate(c.getString("LD").equals("null") ? c.getString("D") : c.getString("LD")),
                                    abzuf,
                                    c.getString("S"),
                                    global.format2umsatz((c.getString("N"))).trim(),
                                    "",
                                    "",
                                    c.getString("K"),
                                    (c.getString("T").equals("null") ? "" : c.getString("T")));

                            global.m_rechnungen.add(rechnung);

                            // Unparsable net values such as "null" count as 0, e.g. "10.5" and
                            // "null" sum to 10.5; the sum uses the raw N text while the row shows
                            // the formatted value.
                            poswert = 0;

                            try {
                                poswert = Float.valueOf(c.getString("N"));
                            }
                            catch (Exception e)
                            {
                            }
                            global.summe = global.summe+poswert;
                        }
                    }
                } catch (JSONException e) {
                    // A bad row ends the loop; the list and sum keep the rows read so far while
                    // the handler shows the error.
                    global.ResultStatus = "ERROR";
                    global.Kdname = "Fehler bei parsing-rpdata "+e.toString();
                }
            }
        }
        handler.sendEmptyMessage(0);

    }

    /**
     * Keeps the screen on while visible when the setting is 1; onPause undoes it, and the LED is
     * cleared here and switched on again in onPause.
     */
    protected void onResume()
    {
        super.onResume();
        if (global.SettingDisplayWakeOff == 1)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        global.ClearLED(getApplicationContext());

    }

    protected void onPause()
    {
        super.onPause();
        if (global.SettingDisplayWakeOff == 1)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        global.LEDLightOn(getApplicationContext());
    }

    /**
     * Gives tap feedback with a gray background, a short vibration and a click sound, then resets
     * the background to black after 150 ms.
     */
    public void OnCustomClick(final View v,int position) {
        v.setBackgroundColor(0xFF444444);
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());

        // aufpos reads the chosen order through rechrecord; -1 makes it treat its load as a first
        // pass.
        global.rechrecord = position;
        global.aktrecord = -1;

        Rechnung o = global.m_rechnungen.get(position);

        // Positionen nur ohne Zahlart anzeigen
        if (o.zahlart.equals("null")) {
            Intent myIntent = new Intent(v.getContext(), aufpos.class);
            startActivity(myIntent);
        }
        // Hintergrund nach kurzer Zeit zurücksetzen
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                v.setBackgroundColor(0xFF000000);
            }
        }, 150);



    }

    /**
     * Caches the row's text views on the row via setTag so a recycled row skips the lookups.
     */
    private static class RechnungViewHolder
    {
        TextView header;
        TextView nr;
        TextView datum;
        TextView zeit;
        TextView netto;
        TextView vkart;
        TextView brutto;

    }
    /**
     * Rows come from global.m_rechnungen by position rather than from the adapter's own list.
     */
    private class RechnungAdapter extends ArrayAdapter<Rechnung>
    {
            private OnCustomClickListener callback;
            private RechnungAdapter(Context context, int textViewResourceId, ArrayList<Rechnung> items, OnCustomClickListener callback)
            {
                    super(context, textViewResourceId, items);
                    this.callback=callback;
            }
            public View getView(final int position, View convertView, final ViewGroup parent)
            {
                View v;
                RechnungViewHolder holder;
                final Rechnung o = global.m_rechnungen.get(position);
                // A new row is inflated only when there is no view to recycle; a missing inflater
                // service ends in an AssertionError.
                if (convertView == null)
                {
                    holder = new RechnungViewHolder();
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if ( vi != null) {
                        v = vi.inflate(R.layout.auftraege_row, null);
                        holder.header = (TextView) v.findViewById(R.id.auftraege_header);
                        holder.nr = (TextView) v.findViewById(R.id.auftraege_nr);
                        holder.datum = (TextView) v.findViewById(R.id.auftraege_datum);
                        holder.zeit = (TextView) v.findViewById(R.id.auftraege_lieferdatum);
                        holder.netto = (TextView) v.findViewById(R.id.auftraege_netto);
                        holder.vkart = (TextView) v.findViewById(R.id.auftraege_vkart);
                        holder.brutto = (TextView) v.findViewById(R.id.auftraege_text);
                        v.setTag(holder);
                        v.setClickable(true);

                    } else {
                        throw new AssertionError();
                    }

                }
                else
                {
                    v = convertView;
                    holder = (RechnungViewHolder) v.getTag();
                }
                if (o != null)
                {
                    // A customer number starting with "-" hides the header line; the header is
                    // made visible again in the other branch because rows are recycled.
                    if (o.kdnr.substring(0,1).equals("-"))
                    {
                        holder.header.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.header.setText(TextKdnr+" "+o.kdnr);
                        holder.header.setVisibility(View.VISIBLE);
                    }

                    holder.nr.setText(o.nr);
                    // Number color: red when a payment type is set, else magenta when mahnst is
                    // the text "null", else white.
                    if (!o.zahlart.equals("null"))
                    {
                        holder.nr.setTextColor(Color.RED);
                    }
                    else
                    {
                        if (o.mahnst.equals("null"))
                        {
                            holder.nr.setTextColor(Color.MAGENTA);
                        }
                        else
                        {
                            holder.nr.setTextColor(Color.WHITE);
                        }
                    }
                    holder.datum.setText(o.datum);
                    holder.zeit.setText(o.zeit);
                    holder.netto.setText(o.netto);
                    holder.vkart.setText(o.abhzuf);
                    holder.brutto.setText(o.text);
                }
                // A fresh listener per bind carries the row's current position to OnCustomClick.
                v.setOnClickListener(new CustomOnClickListener(callback,position) );
                return v;
            }
    }

    /**
     * Same query as in aufpos but without order-specific parameters; only the password is
     * URL-encoded (ISO-8859-1), and "G" goes before the customer number when the group setting is
     * "J".
     */
    public String getURL(String id) throws UnsupportedEncodingException {

        String outurl = this.getResources().getString(R.string.basedataurl);
        outurl = outurl+"?id="+id;
        outurl = outurl+"&maxrec="+global.SettingMaxRowFetch;
        outurl = outurl+"&kdnr="+(global.SettingKdGroup.equals("J") ? "G" : "")+global.SettingKdnr;
        outurl = outurl+"&pwd="+ URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
        outurl = outurl+"&scode="+global.SettingCode;
        outurl = outurl+"&telid="+global.getPhoneID(getApplicationContext());
        return outurl;
    }

    /**
     * Shows the status as title and Kdname as text; the dialog cannot be cancelled, and its one
     * button closes the screen.
     */
    public void showError() {
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle("  "+global.ResultStatus)
                .setMessage(global.Kdname)
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.text_zurueck),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();

                            }
                        });
        final AlertDialog errdia = errdialog.create();
        errdia.show();
    }

    /**
     * The handler checks isDestroyed first, so after this has run it leaves the dialog and views
     * alone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
        progressdia.dismiss();
    }
}
