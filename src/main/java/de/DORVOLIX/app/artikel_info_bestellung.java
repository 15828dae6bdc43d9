/*
 * Shows one article record from global.m_artikel, colours its fields by flag letters and lets the
 * user enter an order quantity and a remark, with the price updated live. show_vk_betrag reads and
 * corrects the quantity field. It also leaves valmenge and valinh set for the long-click,
 * order-button and dialog handlers that read them later. The order, product-info and ingredient
 * lookups each follow the same path: a worker thread builds a URL with getURL, parses the JSON
 * into globals, then posts to a Handler that shows a dialog on the UI thread. The worker and
 * handler share global.ResultStatus, global.Kdname and anzrec. A confirmed order writes the
 * quantity back into o.bm in the "st"-prefix and "|" format that onResume parses.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class artikel_info_bestellung extends Activity {
    /**
     * Article being shown; on a confirmed order this same object, with bm changed, is stored back
     * at global.aktrecord.
     */
    private Artikel o;
    private TextView t;
    private ProgressDialog progressdia;
    private EditText etmenge, etbemerk;
    /**
     * Quantity parsed from etmenge. show_vk_betrag recomputes it on every call, so the dialog
     * handlers see the value from the last recalculation.
     */
    private double valmenge   = 0;
    /**
     * Content per article unit, parsed from o.inh. show_vk_betrag resets it to 1 and sets it to 0
     * when o.inh cannot be parsed.
     */
    private float  valinh    = 1;
    /**
     * Row count from the last background fetch, capped at global.SettingMaxRowFetch; every result
     * handler treats 0 as no data.
     */
    private int anzrec = 0;
    private Runnable runBestellpos, runProduktinfo, runIHS;
    private String bestellantwort = "";
    /**
     * Set while a typed quantity is not a multiple of the content of an "F" article. The next
     * order click then only applies the correction instead of sending.
     */
    private boolean showautomengenaend = false;
    private AlertDialog bpdialog;
    /**
     * Message id and delay in milliseconds after which dialoghideHandler confirms a still-open
     * order answer on the user's behalf.
     */
    static final int MSG_DISMISS_DIALOG = 0;
    static final int TIME_OUT = 1200;

    private TextView bestelleinheit;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.artikel_info_bestellung);

        // Requires global.aktrecord to be a valid index into global.m_artikel before this screen
        // starts.
        o = global.m_artikel.get(global.aktrecord);

        String vorlauftext = "";

        // The lead-time suffix is only built outside Artikelstatistik. If pi holds both letters,
        // the "T" branch runs second and its text wins.
        if (!global.callingModule.equals("Artikelstatistik")) {
            // Takes the letter plus the two characters after it, e.g. pi "AS12" gives "S12", so pi
            // must have at least two characters after the letter.
            if (o.pi.contains("S"))
                vorlauftext = global.getorderleadtime(this.getApplicationContext(), o.pi.substring(o.pi.indexOf("S"),o.pi.indexOf("S")+3));
            if (o.pi.contains("T"))
                vorlauftext = global.getorderleadtime(this.getApplicationContext(), o.pi.substring(o.pi.indexOf("T"),o.pi.indexOf("T")+3));
        }

        t = (TextView) findViewById(R.id.artikel_zi_artnr);
        t.setText(getResources().getString(R.string.artikel_zi_text_artnr) + " " + o.nr + "    " + vorlauftext);
        if (o.pi.contains("L") || o.pi.contains("V")) t.setTextColor(Color.RED); else t.setTextColor(Color.LTGRAY);

        t = (TextView) findViewById(R.id.artikel_zi_bez);
        t.setText(o.bez);
        if (o.ord.equals("J")) t.setTextColor(Color.GREEN); else  t.setTextColor(Color.WHITE);

        t = (TextView) findViewById(R.id.artikel_zi_vk);
        t.setText(o.vk);
        if (o.kzakt.equals("A")) t.setTextColor(Color.YELLOW);
        // Runs after the kzakt check, so a non-blank kzpf turns an already yellow price cyan.
        if (!o.kzpf.trim().equals("")) t.setTextColor(Color.CYAN);

        t = (TextView) findViewById(R.id.artikel_zi_inhva);
        t.setText(global.format2Inh(o.inh) + " " + o.va);
        if (o.pi.contains("F")) t.setTextColor(Color.MAGENTA); else t.setTextColor(Color.WHITE);


        t = (TextView) findViewById(R.id.artikel_zi_pro_va);
        if (global.callingModule.equals("Artikelstatistik")) {
            setTitle("");

            String avgvk = "";
            try {
                // Both strings are in German number format: dots are dropped as thousands
                // separators and the comma becomes the decimal point. Example: vk "1.234,50" and
                // inh "10" give 123.45. Any parse exception leaves avgvk empty.
                float favgvk = Float.valueOf(o.vk.replace(".", "").replace(",", ".")) / Float.valueOf(o.inh.replace(".", "").replace(",", "."));
                avgvk = "\u2205 " +  global.format2Price(String.valueOf(favgvk)) + "   ";
            } catch (Exception e) {}

            t.setText(avgvk);
            t.setTextColor(Color.YELLOW);

        } else {
            // Content "1" needs no per-unit label; any other content shows the text_pro label plus
            // the unit.
            if (o.inh.equals("1")) {
                t.setText("");
            } else {
                t.setText(getResources().getString(R.string.text_pro) + " " + o.va);
            }
        }


        Button bestbutton = (Button)findViewById(R.id.button_in_warenkorb);
        bestbutton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                // Menge prove
                if (etmenge.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_keine_Menge), Toast.LENGTH_LONG).show();
                    etmenge.requestFocus();

                } else {
                    // A pending multiple-of-content mismatch is corrected first by a call with
                    // "N", which replaces the quantity and shows a toast. The user must click
                    // again to send.
                    if (showautomengenaend) {
                        showautomengenaend = false;
                        show_vk_betrag("N");
                    } else {
                        runBestellpos = new Runnable() {
                            public void run() {
                                getBestellantwort();
                            }
                        };
                        // The order request runs off the UI thread and reports through bphandler.
                        // Unlike the info buttons, no progress dialog is shown.
                        Thread thread = new Thread(null, runBestellpos, "");
                        thread.start();
                    }
                }
            }});
        etmenge = (EditText) findViewById(R.id.editText_bestellmenge);
        etmenge.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change, gained or lost, recalculates with "N", so the
                // multiple-of-content correction is applied at once rather than only flagged.
                show_vk_betrag("N");
            }
        });

        etmenge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit recalculates with "J". Text replaced inside show_vk_betrag re-enters
                // this watcher, and the second pass finds valid input and stops.
                show_vk_betrag("J");
            }

        });

        bestelleinheit = (TextView) findViewById(R.id.bestelleinheit);
        bestelleinheit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // nur wenn Artikel Einheit KG
                if (o.va.equals("KG")) {
                    // Umschalten KG <==> Stueck
                    global.vibrate_short(getApplicationContext());
                    global.playclick(getApplicationContext());

                    if (bestelleinheit.getText().toString().equals("KG")) {
                        // Von KG auf Stück schalten
                        // Gesamtmenge in KG auf gültige Stückzahl (eine ganze Anzahl) abrunden
                        try {
                            valmenge = Float.valueOf(etmenge.getText().toString().replace(",", "."));
                        } catch (Exception e) {
                            valmenge = 0;
                        }
                        // Switching to pieces rounds the weight down to whole numbers, e.g. "2,7"
                        // becomes "2"; unparseable input becomes "0".
                        valmenge = Math.floor(valmenge);
                        etmenge.setText(String.format("%.0f", valmenge));
                        bestelleinheit.setText("ST");
                    } else {
                        // Von Stück auf KG schalten
                        bestelleinheit.setText("KG");
                    }
                } else {
                    // kein Umschalten moeglich, Einheit steht ja fest.
                    // Eingegebene Menge mit dem Inhalt aus dem Artikel multiplizieren
                    try {
                        valmenge = Float.valueOf(etmenge.getText().toString().replace(",", "."));
                    } catch (Exception e) {
                        valmenge = 0;
                    }
                    // nur wenn bereits eine Menge eingegeben ist
                    if (valmenge > 0 ) {
                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());
                        // Uses valinh as last set by show_vk_betrag. Example: 3 with content 6
                        // gives 18. 2000 with content 6 gives 12000, which exceeds 9999, so it is
                        // divided back to 2000.
                        valmenge = valmenge * valinh;
                        // zu grosse Mengen wieder durch den Inhalt teilen
                        if (valmenge > 9999) valmenge = Math.floor(valmenge / valinh);
                        etmenge.setText(String.format("%.0f", valmenge));
                        show_vk_betrag("N");
                    }
                }
                // Returning true consumes the long click even when nothing changed.
                return true;
            }});

        etbemerk = (EditText) findViewById(R.id.editText_bestellhinweis);


        final Button pibutton = (Button)findViewById(R.id.artikel_zi_button_prodinfo);
        // Product info is only available when pi contains "J".
        if (o.pi.contains("J")) {
            pibutton.setEnabled(true);
            pibutton.setTextColor(Color.BLACK);
        }
        else
        {
            pibutton.setEnabled(false);
            pibutton.setTextColor(Color.WHITE);
        }
        pibutton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                // The pressed background is restored after 80 ms as tap feedback, independent of
                // the fetch below.
                pibutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                Handler handler=new Handler();

                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        pibutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);
                // global.produktinfostr acts as a cache: only an empty string triggers a fetch,
                // otherwise the stored text is shown directly.
                if (global.produktinfostr.equals("")) {
                    // This dialog is dismissed either by ProduktinfoHandler or by onDestroy,
                    // whichever comes first.
                    progressdia = ProgressDialog.show(artikel_info_bestellung.this, "", getResources().getString(R.string.text_getting_data), true);
                    runProduktinfo = new Runnable() {
                        public void run() {
                            getProduktinfo();
                        }
                    };
                    Thread thread = new Thread(null, runProduktinfo, "");
                    thread.start();
                } else {
                    showProduktinfo();
                }
            }});

        // The statistics view hides ordering and skips the initial price calculation; onResume
        // still runs show_vk_betrag.
        if (global.callingModule.equals("Artikelstatistik")) {
            pibutton.setVisibility(View.GONE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_bestellung);
            ll.setVisibility(View.GONE);
        } else {
            show_vk_betrag("N");
        }

        final Button ihsbutton = (Button)findViewById(R.id.artikel_zi_button_ihs);
        if (o.ihs.equals("J")) {
            ihsbutton.setEnabled(true);
            ihsbutton.setTextColor(Color.BLACK);
        }
        else
        {
            ihsbutton.setEnabled(false);
            ihsbutton.setTextColor(Color.WHITE);
        }
        ihsbutton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                ihsbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                Handler handler=new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        ihsbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                // The ingredient text is cached the same way: a fetch happens only while the
                // stored string is empty.
                if (global.getInhaltsstoffestr().equals("")) {
                    progressdia = ProgressDialog.show(artikel_info_bestellung.this, "", getResources().getString(R.string.text_getting_data), true);
                    runIHS = new Runnable() {
                        public void run() {
                            getIHS();
                        }
                    };
                    Thread thread =  new Thread(null, runIHS, "");
                    thread.start();
                } else {
                    showIHS();
                }
            }});

        if (global.callingModule.equals("Artikelstatistik")) {
            ihsbutton.setVisibility(View.GONE);
        }

        final Button abbutton = (Button)findViewById(R.id.artikel_zi_button_ab);
        // An ab value of "0" disables the button; any other value enables it.
        if (!o.ab.equals("0")) {
            abbutton.setEnabled(true);
            abbutton.setTextColor(Color.BLACK);
        }
        else
        {
            abbutton.setEnabled(false);
            abbutton.setTextColor(Color.WHITE);
        }
        abbutton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                abbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                Handler handler=new Handler();
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        abbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);
                try {
                    // Opens the id 102 URL in a browser. getURL adds the same account and device
                    // parameters it sends for the data requests.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL("102")));
                    startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }});
        if (global.callingModule.equals("Artikelstatistik")) {
            abbutton.setVisibility(View.GONE);
        }

    }

    /**
     * Restores the order state from o.bm, which holds an optional "st" prefix, the quantity, "|"
     * and the remark. Example: "st3|ohne" gives unit ST, quantity "3" and remark "ohne".
     */
    @Override
    protected void onResume() {
        Button bestbutton = (Button)findViewById(R.id.button_in_warenkorb);

        // The unit is reset to the article unit on each resume, so an earlier KG/ST toggle
        // survives only if it was saved in o.bm.
        bestelleinheit.setText(o.va);

        // Both "null" and an empty string mean no saved order; a zero quantity is stored as
        // "null".
        if (o.bm.equals("null") || o.bm.equals("")) {
            // noch keine Bestellmenge vorhanden
            etmenge.setText("");
            etbemerk.setText("");
            bestbutton.setText(getResources().getString(R.string.text_in_warenkorb));
        } else {
            String tempbm = o.bm;
            bestbutton.setText(getResources().getString(R.string.text_warenkorb_aktualisieren));
            // "st" davor ?
            if (tempbm.substring(0,2).equals("st")) {
                // ja
                bestelleinheit.setText("ST");
                tempbm = tempbm.substring(2);
            }

            // Without a "|" neither field is changed, so they keep their current contents.
            if(tempbm.contains("|")) {
                etmenge.setText(tempbm.substring(0, tempbm.indexOf("|")));
                try {
                    tempbm = tempbm.substring(tempbm.indexOf("|") + 1);
                } catch (Exception e) {
                    tempbm = "";
                }
                etbemerk.setText(tempbm);
            }
        }
        // Recalculates price and amount for the restored quantity before the screen is shown.
        show_vk_betrag("N");
        super.onResume();
        // Prüfen ob das Display an bleiben soll
        if (global.SettingDisplayWakeOff==1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Weiss-LED ggf ausschalten
        global.ClearLED(getApplicationContext());
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the flag is only cleared when the same setting had it added.
        if (global.SettingDisplayWakeOff==1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
            // Weiss-LED ggf anschalten
            global.LEDLightOn(getApplicationContext());
    }


    /**
     * Created as a field while the activity is built on the main thread, so results from the order
     * worker are handled on the UI thread. Error status wins over the row count.
     */
    Handler bphandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!global.ResultStatus.equals("OK")) { // Problem
                showError();
            } else {
                if (anzrec == 0) {
                    // keine Daten gefunden
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                } else {
                    showBestellantwort();
                }
            }
        }
    };
    /**
     * Runs on a worker thread. It proceeds only while global.ResultStatus reads "OK", checking it
     * again after each parsing stage, and always ends by messaging bphandler.
     */
    private void getBestellantwort() {
        // Alles holen was zu Finden
        JSONObject json = null;
        try {
            json = global.getJSONfromURL(getURL("9"));
        } catch (UnsupportedEncodingException e) {
            global.ResultStatus = "ERROR";
            global.Kdname = "Fehler bei URL-Encoding " + e.toString();
            e.printStackTrace();
        }
        if (global.ResultStatus.equals("OK")) {
            try {
                JSONArray rpresult = null;
                if (json != null) rpresult = json.getJSONArray("rpresult");
                JSONObject e = null;
                if (rpresult != null) e = rpresult.getJSONObject(0);
                // The first rpresult entry replaces the status and message, so a server-side error
                // reaches showError with its own text.
                if (e != null) global.ResultStatus = e.getString("status");
                if (e != null) global.Kdname = e.getString("text");
            } catch (JSONException e) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpresult " + e.toString();
            }
        }
        if (global.ResultStatus.equals("OK")) {
            try {
                JSONArray rpdata = null;
                if (json != null) rpdata = json.getJSONArray("rpdata");
                int jsonlen = 0;
                if (rpdata != null) jsonlen = rpdata.length();
                // At most SettingMaxRowFetch rows are read, the same limit sent to the server as
                // maxrec.
                if (jsonlen > global.SettingMaxRowFetch) jsonlen=global.SettingMaxRowFetch;
                for (int i = 0; i < jsonlen; i++) {
                    JSONObject e = null;
                    if (rpdata != null) e = rpdata.getJSONObject(i);
                    // Each row overwrites the answer, so the last row read is the one shown.
                    if (e != null) bestellantwort = e.getString("ANTWORT");
                }
                anzrec = jsonlen;
            } catch (JSONException e) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpdata " + e.toString();
            }
        }
        bphandler.sendEmptyMessage(0);
    }

    /**
     * Shows the server answer and schedules an automatic confirm after TIME_OUT. An answer
     * containing "FEHLER" never writes back or closes the screen.
     */
    public void showBestellantwort() {

            AlertDialog.Builder bpdia = new AlertDialog.Builder(this);
            bpdia
                .setIcon(R.drawable.bestellung)
                .setTitle(getResources().getString(R.string.text_bestellung))
                .setMessage(bestellantwort)
                .setPositiveButton("OK",	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());

                        if (!bestellantwort.contains("FEHLER")) {
                            // A zero quantity stores "null", which onResume treats as no order.
                            if (valmenge == 0) {
                                o.bm = "null";
                            } else {
                                // "%.3f" may give a locale comma, which is turned into a dot
                                // before format2Inh. A KG article ordered in pieces gets "st" in
                                // front, and the remark follows after "|".
                                o.bm = String.format("%.3f", valmenge).replace(",", ".");
                                o.bm = global.format2Inh(o.bm);
                                if (o.va.equals("KG") && bestelleinheit.getText().toString().equals("ST")) o.bm = "st" + o.bm;
                                o.bm += "|" + etbemerk.getText().toString();
                            }
                            // The edited record replaces the list entry and bestpos_read is set to
                            // "J" before the screen closes.
                            global.m_artikel.set(global.aktrecord, o);
                            global.bestpos_read = "J";
                            finish();
                        }
                    }
            });
            bpdialog = bpdia.create();
            bpdialog.show();

        dialoghideHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, TIME_OUT);
    }
    Handler dialoghideHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    // Performs the same write-back as the OK button, but only while the dialog is
                    // still showing. Once OK has closed it, this does nothing, and error answers
                    // stay until the user closes them.
                    if (bpdialog != null && bpdialog.isShowing() && !bestellantwort.contains("FEHLER")) {

                        if (valmenge == 0) {
                            o.bm = "null";
                        } else {
                            o.bm = String.format("%.3f", valmenge).replace(",", ".");
                            o.bm = global.format2Inh(o.bm);
                            if (o.va.equals("KG") && bestelleinheit.getText().toString().equals("ST")) o.bm = "st" + o.bm;
                            o.bm += "|" + etbemerk.getText().toString();
                        }
                        global.m_artikel.set(global.aktrecord, o);
                        global.bestpos_read = "J";
                        finish();
                        bpdialog.dismiss();

                    }
                    break;
                default:
            }

        }
    };



    Handler pihandler = new ProduktinfoHandler();

    private final class ProduktinfoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the progress dialog is already gone and the views are no longer
            // valid, so the result is dropped.
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();
            if (!global.ResultStatus.equals("OK")) { // Problem
                showError();
            } else {
                if (anzrec == 0) {
                    // keine Daten gefunden
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                } else {
                    showProduktinfo();
                }
            }
        }
    }
    /**
     * Same fetch pattern as getBestellantwort, using id 100. The INFO1 text of the last row read
     * becomes the cached product info, and a literal "null" is replaced by the article
     * description.
     */
    private void getProduktinfo() {
        // Alles holen was zu Finden
        JSONObject json = null;
        try {
            json = global.getJSONfromURL(getURL("100"));
        } catch (UnsupportedEncodingException e) {
            global.ResultStatus = "ERROR";
            global.Kdname = "Fehler bei URL-Encoding " + e.toString();
            e.printStackTrace();
        }
        if (global.ResultStatus.equals("OK")) {
            try {
                JSONArray rpresult = null;
                if (json != null) rpresult = json.getJSONArray("rpresult");
                JSONObject e = null;
                if (rpresult != null) e = rpresult.getJSONObject(0);
                if (e != null) global.ResultStatus = e.getString("status");
                if (e != null) global.Kdname = e.getString("text");
            } catch (JSONException e) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpresult " + e.toString();
            }
        }
        if (global.ResultStatus.equals("OK")) {
            try {
                JSONArray rpdata = null;
                if (json != null) rpdata = json.getJSONArray("rpdata");
                int jsonlen = 0;
                if (rpdata != null) jsonlen = rpdata.length();
                if (jsonlen > global.SettingMaxRowFetch) jsonlen=global.SettingMaxRowFetch;
                for (int i = 0; i < jsonlen; i++) {
                    JSONObject e = null;
                    if (rpdata != null) e = rpdata.getJSONObject(i);
                    global.produktinfostr = (e != null) ? e.getString("INFO1") : null;
                    if (global.produktinfostr.equals("null")) global.produktinfostr = o.bez;
                }
                anzrec = jsonlen;
            } catch (JSONException e) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpdata " + e.toString();
            }
        }
        pihandler.sendEmptyMessage(0);
    }
    /**
     * Reads only the global cache, so it serves both a fresh fetch and a repeat tap.
     */
    public void showProduktinfo() {

        AlertDialog.Builder pidialog = new AlertDialog.Builder(this);

        pidialog
                .setIcon(R.drawable.info)
                .setTitle(getResources().getString(R.string.artikel_zi_text_produktinfo))
                .setMessage(global.produktinfostr)
                .setPositiveButton("OK",	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());
                    }
                })
        ;
        pidialog.create();
        pidialog.show();
    }


    Handler ihshandler = new InhaltsstoffeHandler();

    private final class InhaltsstoffeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Drops the result once the activity is destroyed, for the same reason as the
            // product-info handler.
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();
            if (!global.ResultStatus.equals("OK")) { // Problem
                showError();
            } else {
                if (anzrec == 0) {
                    // keine Daten gefunden
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                } else {
                    showIHS();
                }
            }
        }
    }
    /**
     * Same fetch pattern, using id 101. Each row's "T" value is appended to the global ingredient
     * text as "> " plus the value and a newline. Example: rows "A" and "B" give "> A\n> B\n".
     */
    private void getIHS() {
        // Alles holen was zu Finden
        JSONObject json = null;
        try {
            json = global.getJSONfromURL(getURL("101"));
        } catch (UnsupportedEncodingException e) {
            global.ResultStatus = "ERROR";
            global.Kdname = "Fehler bei URL-Encoding " + e.toString();
            e.printStackTrace();
        }
        if (global.ResultStatus.equals("OK")) {
            try {
                JSONArray rpresult = null;
                if (json != null) rpresult = json.getJSONArray("rpresult");
                JSONObject e = null;
                if (rpresult != null) e = rpresult.getJSONObject(0);
                if (e != null) global.ResultStatus = e.getString("status");
                if (e != null) global.Kdname = e.getString("text");
            } catch (JSONException e) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpresult " + e.toString();
            }
        }
        if (global.ResultStatus.equals("OK")) {
            try {
                JSONArray rpdata = null;
                if (json != null) rpdata = json.getJSONArray("rpdata");
                int jsonlen = 0;
                if (rpdata != null) jsonlen = rpdata.length();
                if (jsonlen > global.SettingMaxRowFetch) jsonlen=global.SettingMaxRowFetch;
                for (int i = 0; i < jsonlen; i++) {
                    JSONObject e = null;
                    if (rpdata != null) e = rpdata.getJSONObject(i);
                    if (e != null) global.setInhaltsstoffestr(global.getInhaltsstoffestr() + "> " + e.getString("T") + "\n");
                }
                anzrec = jsonlen;
            } catch (JSONException e) {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpdata " + e.toString();
            }
        }
        ihshandler.sendEmptyMessage(0);
    }
    /**
     * Shows the accumulated ingredient text from the global cache.
     */
    public void showIHS() {

        AlertDialog.Builder ihsdialog = new AlertDialog.Builder(this);

        ihsdialog
                .setIcon(R.drawable.frage)
                .setTitle(getResources().getString(R.string.artikel_ti_text_inhaltsstoffe))
                .setMessage(global.getInhaltsstoffestr())
                .setPositiveButton("OK",	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());
                    }
                })
        ;
        ihsdialog.create();

        ihsdialog.show();


    }

    /**
     * Shows the status as the title and Kdname as the message. The dialog cannot be cancelled, so
     * only the back button closes it, and that button takes no further action.
     */
    public void showError() {

        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);

        errdialog
                .setTitle("  " + global.ResultStatus)
                .setMessage(global.Kdname)
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.text_zurueck), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                })
        ;


        AlertDialog alert = errdialog.create();

        alert.show();
    }



    /**
     * Recalculates quantity, unit price and line amount. With "J" (typing) it cleans the last
     * character and only flags a content mismatch. With "N" it applies the content correction at
     * once. valmenge and valinh are left set for the other handlers.
     */
    public void show_vk_betrag(String eingabe) {
        String bmenge = "";
        int bmlen, cpos;
        String aktvk, lastz, bmenge1;
        float faktvk  = 0, anbrvk;
        double posbetrag;

        valmenge = 0;
        valinh = 1;

        bmenge = etmenge.getText().toString().replace(",", ".");

        // Nur bei Eingabebetrag pruefen (nicht nur bei Focus-Wechsel)
        bmlen = bmenge.length();
        // Only the last character is checked: it must be a digit or a dot, a dot is accepted only
        // in unit KG, and only one dot in total. Example: "12a" becomes "12", and "3." in unit ST
        // becomes "3".
        if (eingabe.equals("J") & bmlen > 0) {
            // Prüfen, ob nur zugelassene Zeichen
            lastz = bmenge.substring(bmlen - 1);
            if (!".0123456789".contains(lastz) | (lastz.equals(".") & !(bestelleinheit.getText().toString().equals("KG"))) | global.count(bmenge, ".") > 1) {
                // Korrektur der Eingabe
                bmenge = bmenge.substring(0, bmlen - 1);
                // Replacing the text resets the cursor, so it is moved back to the end to allow
                // typing to continue.
                etmenge.setText(bmenge);
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                // Cursor ans Ende stellen
                Editable sb = etmenge.getText();
                cpos = bmlen - 1;
                Selection.setSelection(sb, cpos);
            }
        }

        try {
            valmenge = Float.valueOf(bmenge);
        } catch (Exception e) {
            valmenge = 0;
        }

        // Any unit other than KG accepts whole numbers only. Example: 2.5 becomes 2, with a toast,
        // and the whole field is selected so the next keystroke replaces it.
        if (!bestelleinheit.getText().toString().equals("KG")) {
            // bei gewählten "Stueck"  kaufen keine Nachkommastellen!
            if (valmenge>Math.floor(valmenge))  {
                valmenge=Math.floor(valmenge);
                // Menge ohne Nachkommastellen anzeigen
                bmenge1 = String.format("%.0f", valmenge);
                etmenge.setText(bmenge1);
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_menge_geaendert), Toast.LENGTH_SHORT).show();

                // Komplett-Markieren der Eingabe
                Editable sb = etmenge.getText();
                cpos = etmenge.length();
                Selection.setSelection(sb, 0, cpos);
            }
        }
        try {
            // The unit price uses the German format like the statistics average and stays 0 when
            // it cannot be parsed.
            faktvk = Float.valueOf(o.vk.replace(".", "").replace(",", "."));
        } catch (Exception e) {}
        try {
            // Only the comma is converted here, and a parse failure gives 0.
            valinh = Float.valueOf(o.inh.replace(",", "."));
        } catch (Exception e) {
            valinh = 0;
        }

        showautomengenaend = false;
        // Bestellmenge auf den Inhalt setzen, wenn sie kein Vielfaches davon ist
        if (o.pi.contains("F")) {
            // For "F" articles the quantity must be a multiple of the content. Example: 13 with
            // content 6 leaves 1, so the quantity is reset to the content, 6, not to the nearest
            // multiple. With content 0 the remainder is NaN, so nothing changes.
            if (valmenge % valinh > 0) {
                if (eingabe.equals("J")) {
                    showautomengenaend = true;
                } else {
                    valmenge = valinh;
                    bmenge1 = String.format("%.0f", valmenge);
                    etmenge.setText(bmenge1);
                    global.vibrate_short(getApplicationContext());
                    global.playclick(getApplicationContext());
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_menge_geaendert), Toast.LENGTH_SHORT).show();

                    // Komplett-Markieren der Eingabe
                    Editable sb = etmenge.getText();
                    cpos = etmenge.length();
                    Selection.setSelection(sb, 0, cpos);
                }
            }
        }


        try {
            // vka replaces the regular price when the quantity is positive but below the content.
            // Example: content 6, quantity 2 and vka "1,20" give a unit price of 1.20.
            anbrvk = Float.valueOf(o.vka.replace(",", "."));
        } catch (Exception e) {
            anbrvk = 0;
        }
        if (valmenge > 0 && anbrvk > 0 && valmenge < valinh) {
            faktvk = anbrvk;
        }

        t = (TextView) findViewById(R.id.bestellung_preis);
        // Grouping commas from the format are turned into dots before format2Price renders the
        // value.
        aktvk = String.format("%,.3f", faktvk);
        aktvk = aktvk.replace(",", ".");

        aktvk = global.format2Price(aktvk);
        t.setText(aktvk);

        // Line amount is quantity times unit price, e.g. 18 × 1.25 = 22.50, before format2umsatz
        // renders it.
        posbetrag = valmenge * faktvk;
        t = (TextView) findViewById(R.id.bestellung_positionsbetrag);
        aktvk = String.format("%,.2f", posbetrag);

        aktvk = global.format2umsatz(aktvk);
        t.setText(aktvk);
    }


    /**
     * Builds the query on basedataurl for any request id. kdnr gets a "G" prefix when
     * SettingKdGroup is "J". Only the password and remark are URL-encoded in ISO-8859-1; the other
     * values are appended as they are.
     */
    public String getURL(String id) throws UnsupportedEncodingException {
        String outurl = getResources().getString(R.string.basedataurl);
        outurl = outurl + "?id=" + id;
        outurl = outurl + "&maxrec=" + global.SettingMaxRowFetch;
        outurl = outurl + "&kdnr=" + ((global.SettingKdGroup.equals("J")) ? "G":"") + global.SettingKdnr;
        outurl = outurl + "&pwd="  + URLEncoder.encode(global.SettingPwd1, "iso-8859-1");
        outurl = outurl + "&scode=" + global.SettingCode;
        outurl = outurl + "&telid=" + global.getPhoneID(getApplicationContext());
        outurl = outurl + "&itemno=" + o.nr;
        // Only the order request id 9 adds quantity and remark. A blank remark is sent as an
        // encoded single space, "+".
        if (id.equals("9")) {
            outurl += "&quantity=" + etmenge.getText().toString();
            if (etbemerk.getText().toString().trim().equals("")) {
                outurl += "&remark=" + URLEncoder.encode(" ", "iso-8859-1");
            } else {
                outurl += "&remark=" + URLEncoder.encode(etbemerk.getText().toString(), "iso-8859-1");
            }

            t = (TextView) findViewById(R.id.artikel_zi_inhva);
            // "va=st" is added only when the displayed content ends in " KG" and the unit was
            // switched to pieces.
            if (t.getText().toString().contains(" KG") && bestelleinheit.getText().toString().equals("ST")) outurl += "&va=st";
        }
        return outurl;
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still open from an unfinished fetch is closed here; the result
        // handlers then skip it through isDestroyed.
        super.onDestroy();
        // Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
        if (progressdia != null) progressdia.dismiss();
    }
}
