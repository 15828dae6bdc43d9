/*
 * Shows the line items of one order chosen in the order list. onCreate takes the order at
 * global.rechrecord from global.m_rechnungen, binds an adapter to a fresh global.m_artikel list,
 * shows a progress dialog and starts a worker thread on this activity. run() fetches JSON from
 * getURL, reads the status record from "rpresult" and, while the status is "OK", builds Artikel
 * rows from "rpdata", then signals the handler. The handler runs on the UI thread, closes the
 * dialog and either fills the adapter, ends the screen when no rows came, or shows an error
 * dialog. The threads pass results to each other through fields of global (ResultStatus, Kdname,
 * m_artikel, aktrecord).
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
public class aufpos extends ListActivity implements OnCustomClickListener, Runnable {

    private Rechnung r;
    private ArtikelAdapter m_adapter = null;
    private ProgressDialog progressdia;

    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch
     * views once run() has posted its message.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // run() replaced global.m_artikel with a new list when the status was "OK", so this
            // counts the parsed rows, not the adapter's own list.
            int anzrec = global.m_artikel.size();
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();

            if (global.ResultStatus.equals("OK"))
            {
                setTitle(global.Kdname);
                setTitle(global.Kdname);
                // The status was fine but there were no rows: tell the user and close, which
                // returns to the order list.
                if (anzrec == 0)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    // aktrecord is -1 on the first load, as set by the order list before it opens
                    // this screen; a count equal to SettingMaxRowFetch means the list may be cut
                    // off, e.g. a limit of 200 with 250 rows on the server shows 200 plus this
                    // note.
                    if (global.aktrecord == -1)
                    {
                        // 1. Durchlauf
                        if (anzrec == global.SettingMaxRowFetch)
                         Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")", Toast.LENGTH_LONG).show();

                    }
                    // jetzt die Daten einfügen
                    m_adapter.notifyDataSetChanged();
                    // add appends each row to the adapter's list from onCreate; getView later
                    // reads global.m_artikel by the same position, which holds the same objects in
                    // the same order.
                    for (int i = 0; i < anzrec; i++)
                    {
                        m_adapter.add(global.m_artikel.get(i));
                    }
                    m_adapter.notifyDataSetChanged();
                    // Marks the data as loaded so a later pass skips the first-load note.
                    global.aktrecord = 0;
                }
            }
            else
            {
                // Covers both an error status sent by the server and the local ERROR set by run()
                // for encoding or parse failures.
                showError();
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rechpos);

        // Precondition: global.rechrecord must index global.m_rechnungen; the chosen order
        // supplies the order number for the title and the customer and order numbers for getURL.
        r = global.m_rechnungen.get(global.rechrecord);
        TextView title = (TextView) findViewById(R.id.rechpos__titel);
        String titel = getResources().getString(R.string.text_auftragspositionen);
        title.setText(" "+titel+"  " + getResources().getString(R.string.text_auftragsnr)+" "+r.nr);

        // A new list keeps rows of a previously viewed order from showing; the adapter is bound to
        // this list.
        global.m_artikel = null;
        global.m_artikel = new ArrayList<Artikel>();
        this.m_adapter = new ArtikelAdapter(aufpos.this, R.layout.rechpos_row, global.m_artikel,this);
        setListAdapter(this.m_adapter);
        // Indeterminate dialog that stays up until the handler or onDestroy dismisses it.
        progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
        // The network call runs off the main thread; its only way back is the handler message.
        Thread threadaufpos = new Thread(aufpos.this);
        threadaufpos.start();
    }

    /**
     * Runs on the worker thread, so it must not touch views; it leaves its results in global and
     * then posts one empty message.
     */
    public void run()
    {
        JSONObject json = null;;
        try {
            // If encoding fails, json stays null and the status becomes ERROR, so both parse
            // blocks below are skipped.
            json = global.getJSONfromURL(getURL("81"));
        } catch (UnsupportedEncodingException ex) {
            global.ResultStatus = "ERROR";
            global.Kdname = "Fehler bei URL-Encoding "+ex.toString();
            ex.printStackTrace();
        }

        JSONArray rpresult = null;

        // ResultRecord parsen
        if (global.ResultStatus.equals("OK"))
        {
            // The first object of "rpresult" carries the server status and a text; with "OK" the
            // text becomes the title, otherwise it is the error message. A missing key throws and
            // turns into a local ERROR.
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

        // Rows are parsed only if the server also answered "OK".
        if (global.ResultStatus.equals("OK")) {
            global.m_artikel = new ArrayList<Artikel>();
            try {

                // Getting Array of data
                JSONArray rpdata  = null;
                if (json != null) rpdata = json.getJSONArray("rpdata");
                int count = 0;
                if (rpdata != null) count = rpdata.length();
                // Caps the rows read, e.g. 250 from the server with a limit of 200 keeps the first
                // 200.
                if (count > global.SettingMaxRowFetch) count = global.SettingMaxRowFetch;

                for (int i = 0; i < count; i++) {

                    Artikel artikel = null;

                    JSONObject c = null;
                    if (rpdata != null) c = rpdata.getJSONObject(i);
                    if (c != null) {
                        // BEZ has double spaces replaced twice, so a run of up to four spaces
                        // shrinks to one, e.g. four spaces become two and then one; quantity,
                        // price and value strings go through the global formatters.
                        artikel = new Artikel(
                            global.format2Inh(c.getString("M")).trim(),
                            c.getString("NR").trim(),
                            c.getString("BEZ").replace("  "," ").replace("  "," "),
                            global.format2Inh(c.getString("I")).trim(),
                            c.getString("VA"),
                            global.format2Price(c.getString("VK")),
                            "",
                            c.getString("A"),
                            c.getString("P"),
                            global.format2umsatz(c.getString("Z")),
                            "","","","");
                    }
                    global.m_artikel.add(artikel);
                }
            } catch (JSONException e) {
                // A bad row ends the loop; rows read so far stay in the list, but the handler
                // shows the error instead of them.
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpdata "+e.toString();
            }
        }

        // The message carries no data; the handler reads everything from global.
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
     * Row taps on this screen do nothing.
     */
    public void OnCustomClick(View v,int position) {
    }

    /**
     * Caches the row's text views on the row via setTag so a recycled row skips the lookups.
     */
    private static class ArtikelViewHolder
    {
        TextView bez;
        TextView menge_va;
        TextView nr;
        TextView vk;
        TextView zeilenwert;
    }
    /**
     * Rows come from global.m_artikel by position rather than from the adapter's own list.
     */
    private class ArtikelAdapter extends ArrayAdapter<Artikel>
    {
        private OnCustomClickListener callback;
        private ArtikelAdapter(Context context, int textViewResourceId, ArrayList<Artikel> items, OnCustomClickListener callback)
        {
            super(context, textViewResourceId, items);
            this.callback=callback;
        }

        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View v;
            ArtikelViewHolder holder;

            final Artikel o = global.m_artikel.get(position);

            // A new row is inflated only when the list has no view to recycle; a missing inflater
            // service ends in an AssertionError.
            if (convertView == null)
            {
                holder = new ArtikelViewHolder();
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if ( vi != null) {
                    v = vi.inflate(R.layout.rechpos_row, null);
                    holder.bez = (TextView) v.findViewById(R.id.rechpos_bez);
                    holder.nr = (TextView) v.findViewById(R.id.rechpos_nr);
                    holder.menge_va = (TextView) v.findViewById(R.id.rechpos_menge);
                    holder.vk = (TextView) v.findViewById(R.id.rechpos_vk);
                    holder.zeilenwert = (TextView) v.findViewById(R.id.rechpos_zeilenwert);

                    v.setTag(holder);
                    v.setClickable(false);

                } else {
                    throw new AssertionError();
                }

            }
            else
            {
                v = convertView;
                holder = (ArtikelViewHolder) v.getTag();
            }

            // Kopfzeilen bearbeiten
            if (o != null)
            {
                // Rows with a number that is neither empty nor the text "null" (what org.json
                // getString yields for a JSON null) are article lines; all others are headings.
                if ((!o.nr.equals("null")) &&  (!o.nr.equals("")))
                {
                    // Rows are recycled between headings and article lines, so each branch resets
                    // the visibility, background and colors it relies on.
                    holder.nr.setVisibility(View.VISIBLE);
                    holder.menge_va.setVisibility(View.VISIBLE);
                    holder.vk.setVisibility(View.VISIBLE);
                    holder.zeilenwert.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(0xFF000000);

                    holder.nr.setText(o.nr);
                    holder.bez.setTextColor(0xFFFFFFFF);
                    holder.bez.setText(o.bez);

                    // Without a unit the quantity, price and value cells are left blank.
                    if (o.va.equals("null"))
                    {
                        holder.menge_va.setText("");
                        holder.vk.setText("");
                        holder.zeilenwert.setText("");
                    }
                    else
                    {
                        // Builds the quantity text: with content "1" it is amount and unit; with
                        // amount "1" it is content and unit; otherwise e.g. amount "2" and content
                        // "6" give "2 x 6" followed by the unit.
                        if (o.inh.equals("1"))
                            holder.menge_va.setText(o.w+" "+o.va);
                        else
                        {
                            if (o.w.equals("1")) holder.menge_va.setText(o.inh+" "+o.va);
                            else holder.menge_va.setText(o.w+" x "+o.inh+" "+o.va);
                        }

                        holder.vk.setText(o.vk);
                        // The checks run in order, so a K or S flag overrides the color set for
                        // flag A.
                        holder.vk.setTextColor(0xFFFFFFFF);
                        if (o.kzakt.equals("A")) holder.vk.setTextColor(0xFFFFFF00);
                        if (o.kzpf.equals("K")) holder.vk.setTextColor(0xFF00FFFF);
                        if (o.kzpf.equals("S")) holder.vk.setTextColor(0xFF00FF00);

                        if (o.ihs.equals("null"))
                        {
                            holder.zeilenwert.setText("");
                        }
                        else
                        {
                            holder.zeilenwert.setText(o.ihs);
                        }
                        // A value containing "-" is colored green; the else branch resets recycled
                        // rows to white.
                        if (o.ihs.contains("-")) holder.zeilenwert.setTextColor(0xFF00FF00);
                        else holder.zeilenwert.setTextColor(0xFFFFFFFF);
                    }
                }
                else
                {
                    // Überschrift
                    holder.bez.setText(o.bez);
                    holder.bez.setTextColor(0xFFCCCCCC);
                    holder.nr.setVisibility(View.GONE);
                    holder.menge_va.setVisibility(View.GONE);
                    holder.vk.setVisibility(View.GONE);
                    holder.zeilenwert.setVisibility(View.GONE);
                    v.setBackgroundColor(0xFF444444);
                }
            }
            // A fresh listener per bind carries the row's current position to the callback.
            v.setOnClickListener(new CustomOnClickListener(callback,position) );
            return v;
        }
    }

    /**
     * Builds the request from the base URL: a "G" is put before the customer number when the group
     * setting is "J", only the password is URL-encoded (ISO-8859-1), and the order's customer
     * number loses its hyphens and outer spaces, e.g. "12-345 " becomes "12345".
     */
    public String getURL(String id) throws UnsupportedEncodingException {

        String outurl = this.getResources().getString(R.string.basedataurl);
        outurl = outurl+"?id="+id;
        outurl = outurl+"&maxrec="+global.SettingMaxRowFetch;
        outurl = outurl+"&kdnr="+(global.SettingKdGroup.equals("J") ? "G" : "")+global.SettingKdnr;
        outurl = outurl+"&pwd="+ URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
        outurl = outurl+"&scode="+global.SettingCode;
        outurl = outurl+"&telid="+global.getPhoneID(getApplicationContext());
        outurl = outurl+"&rekdnr="+r.kdnr.replace("-","").trim();
        outurl = outurl+"&anr="+r.nr.trim();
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
