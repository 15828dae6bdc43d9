/*
 * Loads the customer's open order lines from the server, shows them as a list with line values and
 * a net total, and lets the user send the order with a chosen delivery or pickup date and a
 * remark. Each onResume clears global.m_artikel, builds a new adapter, shows a progress dialog and
 * runs run() on a background thread, which requests id 10 and then signals handler to fill the
 * list on the UI thread. The order button runs getLiefertage (id 13) off the UI thread; lthandler
 * then opens sendorder, whose send button runs getSendantwort (id 11), and bshandler shows the
 * server's reply. Menu item1 runs getBestellantwort (id 9), whose reply bphandler shows. The
 * worker methods and handlers exchange results through global.ResultStatus, global.Kdname and the
 * fields anzrec, bestellantwort, m_liefertage and Liefertage, so each handler must run only after
 * its worker has written them.
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so onResume can hand the activity itself to a Thread, and
 * OnCustomClickListener so each list row's CustomOnClickListener can report clicks back here with
 * the row position.
 */
public class bestellpos extends ListActivity implements OnCustomClickListener, Runnable
{
    /**
     * Replaced on every onResume; it wraps the list object that global.m_artikel held at that
     * moment, not the list that run() later creates.
     */
    private ArtikelAdapter m_adapter=null;
    /**
     * Shared count with two writers: handler sets it to the number of loaded positions, while
     * getBestellantwort and getSendantwort overwrite it with the capped number of reply rows,
     * which bphandler and bshandler test for zero.
     */
    private int anzrec = 0;
    /**
     * Number of entries in m_liefertage, set by lthandler (0 when the list is null). sendorder and
     * istinLiefertagen only index m_liefertage below this count.
     */
    private int ltanzrec = 0;
    private ProgressDialog progressdia;
    /**
     * Sum of quantity times price over all loaded positions; run() writes it on the worker thread
     * and handler reads it afterwards to show the total.
     */
    private float nettosumme=0;
    TextView bestellsumme;
    /**
     * Weekday digits taken from the status text in run(), for example "135". istLiefertag treats 1
     * as Monday through 7 as Sunday; when the text has no "$$$" the field keeps its previous
     * value, initially empty.
     */
    private String Liefertage="";
    private String Text_date_error="";
    /**
     * Dates returned by request 13; null before getLiefertage finishes and when the status is not
     * OK, which lthandler turns into ltanzrec = 0.
     */
    private ArrayList<MLiefertage> m_liefertage = null;
    private Runnable runBestellung;
    /**
     * Holds the ANTWORT value of the last row of the latest order reply; both reply dialogs show
     * it and keep the screen open when it contains "FEHLER".
     */
    private String bestellantwort="";
    /**
     * Set only inside sendorder, so it is null until the send dialog has been opened once.
     */
    EditText ettermin;
    /**
     * Also set only in sendorder; getURL("11") reads it, so the send request must not run before
     * the dialog exists.
     */
    EditText etbemerk;
    String locale;
    /**
     * DATE_FORMAT_DE and DATE_FORMAT_EN format the date shown in the dialog, and DATE_FORMAT_PARAM
     * gives the eight-digit yyyyMMdd form sent as sdate.
     */
    final SimpleDateFormat DATE_FORMAT_DE = new SimpleDateFormat("dd.MM.yyyy");
    final SimpleDateFormat DATE_FORMAT_EN = new SimpleDateFormat("MM/dd/yy");
    final SimpleDateFormat DATE_FORMAT_PARAM = new SimpleDateFormat("yyyyMMdd");
    /**
     * acal is the current moment taken in onCreate and is the lower bound for a picked date.
     */
    Calendar acal;
    /**
     * maxcal is the upper bound for a picked date: the end of the day seven days ahead, or the
     * last server-listed date once sendorder has read the list.
     */
    Calendar maxcal;
    /**
     * ical is a scratch calendar for the date returned by the date picker.
     */
    Calendar ical;
    /**
     * tcal holds the proposed or chosen order date at midnight; getURL("11") sends it.
     */
    Calendar tcal;
    /**
     * Scratch date parts shared by several methods; istinLiefertagen stores a 1-based month here,
     * while the others store Calendar's 0-based month.
     */
    private int tMonth;
    private int tDay;
    private int tYear;
    /**
     * Labels indexed by global.SettingAbhzufSelect, used in the screen title and in the send
     * dialog title.
     */
    private String[] vkarten;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bestellpos);
        // global.SettingAbhzufSelect must be a valid index into this array, otherwise the title
        // lines below throw.
        vkarten = getResources().getStringArray(R.array.settings1_abhzuf_array);
        TextView title= (TextView) findViewById(R.id.bestellpos_titel);
        title.setText(getResources().getString(R.string.funcmenue_text_bestellung)+" - "+vkarten[global.SettingAbhzufSelect].toUpperCase());
        bestellsumme= (TextView) findViewById(R.id.bestellung_summe);

        // Kept as text such as "en_US" so setDates can choose the date format by testing for
        // "en_".
        locale=Locale.getDefault().toString();
        acal = Calendar.getInstance();
        acal.setFirstDayOfWeek(Calendar.MONDAY);
        acal.setMinimalDaysInFirstWeek(4);
        // Setting the same fields again leaves acal at the moment of onCreate; a date earlier than
        // this moment is rejected in onDateSet.
        acal.set(acal.get(Calendar.YEAR),acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), acal.get(Calendar.HOUR_OF_DAY), acal.get(Calendar.MINUTE), acal.get(Calendar.SECOND));
        maxcal = Calendar.getInstance();
        maxcal.setFirstDayOfWeek(Calendar.MONDAY);
        maxcal.setMinimalDaysInFirstWeek(4);
        // The time is pushed to 23:59:59 before adding seven days, so any date up to and including
        // the seventh day ahead passes the after() check in onDateSet.
        maxcal.set(maxcal.get(Calendar.YEAR),maxcal.get(Calendar.MONTH),maxcal.get(Calendar.DAY_OF_MONTH),23,59,59);
        maxcal.add(Calendar.DAY_OF_MONTH, 7); //max. eine Woche Vorlaufzeit für Bestellung
        ical = Calendar.getInstance();
        ical.setFirstDayOfWeek(Calendar.MONDAY);
        ical.setMinimalDaysInFirstWeek(4);
        tcal = Calendar.getInstance();
        tcal.setFirstDayOfWeek(Calendar.MONDAY);
        tcal.setMinimalDaysInFirstWeek(4);
        // tcal starts at today's midnight; later code changes only its year, month and day, so it
        // stays at 00:00:00.
        tcal.set(tcal.get(Calendar.YEAR),tcal.get(Calendar.MONTH),tcal.get(Calendar.DAY_OF_MONTH),0,0,0);

        final Button bestellbutton = (Button) findViewById(R.id.bestellung_button_bestellung);
        String ueb= getResources().getString(R.string.text_bestellung)+" ...";
        bestellbutton.setText(ueb);
        // The pressed drawable is shown for 80 ms, then the date list is fetched on a new thread;
        // its result reaches the UI through lthandler, which opens the send dialog.
        bestellbutton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                bestellbutton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_pressed,null));
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                Handler handlerbut = new Handler();
                handlerbut.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        bestellbutton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button,null));
                    }
                }, 80);

                Runnable runLiefertage = new Runnable()
                {
                    public void run()
                    {
                        getLiefertage();
                    }
                };
                Thread thread =  new Thread(null,runLiefertage, "");
                thread.start();
            }
        });
    }

    /**
     * Runs on the thread started in onResume. It requests id 10, copies status and text from
     * rpresult, builds global.m_artikel and nettosumme from rpdata, then signals handler whether
     * or not the status is OK.
     */
    public void run()
    {
        JSONObject json = null;
        // An encoding failure sets global.ResultStatus to ERROR, so both parsing blocks below are
        // skipped and handler shows the error dialog.
        try { json = global.getJSONfromURL(getURL("10"));} catch (UnsupportedEncodingException ex) {global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+ex.toString(); ex.printStackTrace();}

        if (global.ResultStatus.equals("OK"))
        {
            try
            {
                JSONArray rpresult = null;
                // The first rpresult entry overrides global.ResultStatus and global.Kdname; a
                // missing key throws JSONException and turns the status into ERROR.
                if(json!=null){rpresult = json.getJSONArray("rpresult");}
                JSONObject e = null;
                if(rpresult!=null) {e = rpresult.getJSONObject(0);}
                if(e!=null){
                    global.ResultStatus =e.getString("status");
                    global.Kdname=e.getString("text");
                    // delivery weekdays are appended to the text after "$$$"
                    if (global.Kdname.contains("$$$"))
                    {
                        // Example: text "Name$$$135" gives seppos 4, substring(5) = "$$135", and
                        // removing "$" leaves Liefertage "135", while Kdname becomes "Name".
                        int seppos=global.Kdname.indexOf("$$$");
                        Liefertage=global.Kdname.substring(seppos+1);
                        Liefertage=Liefertage.replace("$","");
                        global.Kdname=global.Kdname.substring(0,seppos);
                    }
                }
            } catch (JSONException e)
            {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpresult "+e.toString();
            }
        }

        if (global.ResultStatus.equals("OK"))
        {
            // A new list replaces global.m_artikel, while the adapter still holds the list from
            // onResume; handler copies these entries into the adapter, and getView reads
            // global.m_artikel by position, so both lists must keep the same order.
            global.m_artikel = new ArrayList<Artikel>();
            try
            {
                JSONArray rpdata = null;
                if(json!=null){rpdata = json.getJSONArray("rpdata");}
                int anzrec = 0;
                if(rpdata!=null){anzrec=rpdata.length();}
                // Rows beyond global.SettingMaxRowFetch are ignored; handler warns when the count
                // equals this cap.
                if (anzrec>global.SettingMaxRowFetch){anzrec = global.SettingMaxRowFetch;}
                nettosumme=0;
                int anzbestpos=0;
                for(int i=0;i<anzrec;i++)
                {
                    JSONObject e = null;
                    if(rpdata!=null){e = rpdata.getJSONObject(i);}
                    if(e!=null)
                    {
                        String vkstr = e.getString("VK");
                        // Quantity text: a decimal comma becomes a dot, a leading "st" is dropped,
                        // and the part before "|" is kept. Example: "st2,5|note" becomes
                        // "2.5|note", then tempstr is "2.5"; it holds no "|", so indexOf gives -1
                        // and substring(0) keeps "2.5".
                        String tempbm= e.getString("BM").replace(",",".");
                        if (tempbm.startsWith("st"))
                        {
                            tempbm=tempbm.substring(2);
                        }
                        String tempme="";
                        if (tempbm.contains("|"))
                        {
                            String tempstr = tempbm.substring(0,tempbm.indexOf("|"));
                            try {tempme = tempstr.substring(tempstr.indexOf("|")+1);} catch(Exception ex) {tempme = "";}
                            tempbm = tempme;
                        }
                        float valmenge=0;
                        // An unparsable quantity counts as 0, so that line adds nothing to the
                        // total.
                        try {valmenge = Float.valueOf(tempbm);} catch(Exception ex) {valmenge=0;}
                        float faktvk=0;
                        // The last two characters of VK are single-character flags passed
                        // separately to Artikel; the rest is the price with a decimal comma.
                        // Example: "3,20" followed by two flag characters gives 3.20, and a
                        // quantity of 2.5 gives a line value of 8.00.
                        try {faktvk = Float.valueOf(vkstr.substring(0,vkstr.length()-2).replace(",","."));} catch(Exception ex) {faktvk=0;}
                        float fposbetrag=valmenge*faktvk;
                        // "%,.2f" formats with the default locale's grouping and decimal signs
                        // before global.format2umsatz is applied.
                        String posbetrag =String.format("%,.2f", fposbetrag);
                        posbetrag=global.format2umsatz(posbetrag);
                        Artikel a = new Artikel( posbetrag, e.getString("NR").trim(), e.getString("BEZ"),
                                global.format2Inh(e.getString("INH")), e.getString("VA"),
                                global.format2Price(vkstr.substring(0,vkstr.length()-2)),
                                "", vkstr.substring(vkstr.length()-2,vkstr.length()-1),
                                vkstr.substring(vkstr.length()-1,vkstr.length()),
                                e.getString("IHS"), e.getString("PI"), e.getString("ORD"),
                                e.getString("AB"), e.getString("BM"));
                        global.m_artikel.add(a);
                        nettosumme = nettosumme+fposbetrag;
                        anzbestpos++;
                    }
                }
            }
            catch (JSONException e)
            {
                global.ResultStatus = "ERROR";
                global.Kdname = "Fehler bei parsing-rpdata "+e.toString();
            }
        }
        // handler runs on the UI thread and reads everything written above, so this message must
        // come last.
        handler.sendEmptyMessage(0);
    }

    /**
     * Created during field initialisation on the UI thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
           // Read before the isDestroyed check so the count is current even when the screen has
           // already closed.
           anzrec = global.m_artikel.size();
           if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
           // Dismisses the dialog shown in onResume; the isDestroyed check above keeps this from
           // running after onDestroy has dismissed it.
           progressdia.dismiss();
           if (global.ResultStatus.equals("OK"))
           {
               setTitle(global.Kdname);
               if (anzrec==0)
               {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                   finish();
               }
               else
               {
                   // The warning appears only when global.aktrecord is -1 and the row count hit
                   // the cap, which hints that more rows existed on the server.
                   if ((global.aktrecord==-1) & (anzrec==global.SettingMaxRowFetch))
                   {
                       Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")", Toast.LENGTH_LONG).show();
                   }
                   m_adapter.notifyDataSetChanged();
                   // Each entry is added to the adapter's own list, the one created in onResume,
                   // so that list ends up in the same order as global.m_artikel.
                   for (int i =0; i<anzrec;i++)
                   {m_adapter.add(global.m_artikel.get(i));}
                   m_adapter.notifyDataSetChanged();
                   // global.aktrecord becomes 0 here, so the cap warning does not repeat on later
                   // reloads unless something sets it back to -1.
                   global.aktrecord=0;
                   global.bestpos_read="N";
                   bestellsumme.setText(global.format2umsatz(String.format("%,.2f", nettosumme)));
               }
           }
           else
           {showError();}
        }
    };

    @Override
    protected void onResume()
    {
        // Every resume reloads the positions, including a return from artikel_info_bestellung, so
        // changes made there show up in the list.
        nettosumme=0;
        global.m_artikel=null;
        global.m_artikel = new ArrayList<Artikel>();
        m_adapter = new ArtikelAdapter(this, R.layout.bestellpos_row, global.m_artikel,this);
        setListAdapter(m_adapter);
        // Dismissed by handler once loading ends, or by onDestroy if the screen closes first.
        progressdia =  ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
        Thread threadbestellpos = new Thread(this);
        threadbestellpos.start();
        super.onResume();
        // Keeps the screen on while this screen is in front when the setting is 1; onPause clears
        // the flag again.
        if (global.SettingDisplayWakeOff==1) {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        global.ClearLED(getApplicationContext());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (global.SettingDisplayWakeOff==1) {getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        global.LEDLightOn(getApplicationContext());
    }

    @Override
    public void OnCustomClick( final View v,int position)
    {
        // Highlights the row for 150 ms, stores its position in global.aktrecord as an index into
        // global.m_artikel, clears the info strings, records this module as the caller and opens
        // artikel_info_bestellung.
        v.setBackgroundColor(Color.DKGRAY);
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        global.aktrecord=position;
        global.produktinfostr="";
        global.setInhaltsstoffestr("");
        global.callingModule="bestellpos";
        Intent myIntent = new Intent(v.getContext(), artikel_info_bestellung.class);
        startActivity(myIntent);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                v.setBackgroundColor(Color.BLACK);
            }
        }, 150);
    }

    /**
     * Builds the request URL; id chooses the request: 9 from the menu, 10 for positions, 11 for
     * sending, 13 for the date list. Only the password and the remark are URL-encoded
     * (ISO-8859-1); the other values are appended as they are.
     */
    public String getURL(String id) throws UnsupportedEncodingException
    {
        String outurl = getResources().getString(R.string.basedataurl);
        outurl = outurl + "?id=" + id;
        outurl = outurl + "&maxrec=" + global.SettingMaxRowFetch;
        // The customer number gets the prefix "G" when global.SettingKdGroup is "J".
        outurl = outurl + "&kdnr=" + ((global.SettingKdGroup.equals("J")) ? "G" : "") + global.SettingKdnr;
        outurl = outurl + "&pwd=" + URLEncoder.encode(global.SettingPwd1, "iso-8859-1");
        outurl = outurl + "&scode=" + global.SettingCode;
        outurl = outurl + "&telid=" + global.getPhoneID(getApplicationContext());
        if (id.equals("9")) {outurl = outurl + "&itemno=" + "0";outurl = outurl + "&quantity=" + "0";}
        // The price parameter is "Z" when global.SettingAbhzufSelect is 0 and "A" for any other
        // value.
        if (id.equals("10") || id.equals("11") || id.equals("13")) {outurl = outurl + "&price=" + ((global.SettingAbhzufSelect==0) ? "Z":"A");}
        if (id.equals("11"))
        {
            // As a side effect global.sel_dtosvondat receives tcal as yyyyMMdd; the remark is only
            // added when it is not blank after trimming.
            global.sel_dtosvondat=DATE_FORMAT_PARAM.format(tcal.getTime());
            outurl = outurl + "&sdate=" + global.sel_dtosvondat;
            if (!etbemerk.getText().toString().trim().equals(""))
            {
                outurl = outurl + "&remark=" + URLEncoder.encode(etbemerk.getText().toString(), "iso-8859-1");
            }
        }
        return outurl;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ArtikelViewHolder
    {
        TextView bez;
        TextView nr;
        TextView menge_va;
        TextView vk;
        TextView zeilenwert;
        TextView bemerkung;
    }

    private class ArtikelAdapter extends ArrayAdapter<Artikel>
    {
        private OnCustomClickListener callback;
        /**
         * The callback is handed to a CustomOnClickListener for each row, which leads row clicks
         * to OnCustomClick.
         */
        private ArtikelAdapter(Context context, int textViewResourceId, ArrayList<Artikel> items, OnCustomClickListener callback) {super(context, textViewResourceId, items);this.callback=callback;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ArtikelViewHolder holder = null;
            final  View rowView;
            // Reads the item from global.m_artikel rather than from the adapter, so the two lists
            // must hold the same entries in the same order.
            final Artikel artikel = global.m_artikel.get(position);
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert vi != null;
                rowView = vi.inflate(R.layout.bestellpos_row, null);
                holder = new ArtikelViewHolder();
                holder.bez = (TextView) rowView.findViewById(R.id.bestellpos_bez);
                holder.nr = (TextView) rowView.findViewById(R.id.bestellpos_nr);
                holder.menge_va = (TextView) rowView.findViewById(R.id.bestellpos_menge);
                holder.vk = (TextView) rowView.findViewById(R.id.bestellpos_vk);
                holder.zeilenwert = (TextView) rowView.findViewById(R.id.bestellpos_zeilenwert);
                holder.bemerkung = (TextView) rowView.findViewById(R.id.bestellpos_bemerkung);
                rowView.setTag(holder);
            }
            else
            {
                rowView = convertView;
                holder = (ArtikelViewHolder) rowView.getTag();
            }
            if (artikel!=null)
            {
                rowView.setBackgroundColor(Color.BLACK);
                // The article number is red when the pi field contains "L" or "V"; the description
                // is green when ord is "J".
                if ((artikel.pi.contains("L"))||(artikel.pi.contains("V")))
                {
                    holder.nr.setTextColor(Color.RED);
                }
                else
                {
                    holder.nr.setTextColor(Color.LTGRAY);
                }
                holder.nr.setText(artikel.nr);
                holder.bez.setText(artikel.bez);
                if (artikel.ord.equals("J")) {
                    holder.bez.setTextColor(Color.GREEN);
                }  else{
                    holder.bez.setTextColor(Color.WHITE);
                }
                holder.bez.setText(artikel.bez);
                String tempme="";String tempva=artikel.va;String tempbemerk="";
                // BM is parsed again for display, this time without converting commas. Example:
                // "st3|bitte" shows unit "ST", quantity "3" and remark "bitte"; without "|" the
                // quantity stays empty and only the unit is shown.
                if (!artikel.bm.equals("null") && !artikel.bm.equals("")) {
                    String tempbm = artikel.bm.trim();
                    if (tempbm.startsWith("st")) {
                        tempva="ST";
                        tempbm = tempbm.substring(2);
                    }
                    if (tempbm.contains("|")) {
                        String tempstr = tempbm.substring(0, tempbm.indexOf("|"));
                        tempme = tempstr;
                        try {
                            tempbemerk = tempbm.substring(tempbm.indexOf("|") + 1);
                        } catch (Exception ex) {
                            tempbemerk = "";
                        }
                    }
                }
                holder.menge_va.setText(tempme+" "+tempva);
                holder.vk.setText(artikel.vk);
                holder.vk.setTextColor(Color.WHITE);
                // The price is yellow when kzakt is "A" and cyan when kzpf is "K"; when both
                // apply, cyan wins because it is set last.
                if (artikel.kzakt.equals("A")){holder.vk.setTextColor(Color.YELLOW);}
                if (artikel.kzpf.equals("K")){holder.vk.setTextColor(Color.CYAN);}
                holder.zeilenwert.setTextColor(Color.WHITE);
                holder.zeilenwert.setText(artikel.w);
                // Hiding the remark view with GONE rather than clearing it keeps rows without a
                // remark short.
                if (tempbemerk.equals("")){holder.bemerkung.setVisibility(View.GONE);}
                else{holder.bemerkung.setText(tempbemerk);holder.bemerkung.setVisibility(View.VISIBLE);}
            }
            // A new listener is attached on every bind so that a recycled row reports its current
            // position.
            rowView.setOnClickListener(new CustomOnClickListener(callback, position));
            return rowView;
        }
    }

    /**
     * Not cancelable; its only button finishes the activity, so any non-OK status ends this
     * screen. The title is the status and the message is global.Kdname.
     */
    public void showError()
    {
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle("  "+global.ResultStatus).setMessage(global.Kdname).setCancelable(false).setNeutralButton(getResources().getString(R.string.text_zurueck), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });
        AlertDialog alert = errdialog.create();
        alert.show();
    }

    /**
     * Cancelable, and its button only closes the dialog, so the user stays in the send dialog; it
     * differs from showDateNote only in its title.
     */
    public void showDateError(String message)
    {
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle(" "+ getResources().getString(R.string.text_fehler)).setMessage(message).setCancelable(true).setNeutralButton(getResources().getString(R.string.text_zurueck), null);
        AlertDialog alert = errdialog.create();
        alert.show();
    }

    public void showDateNote(String message)
    {
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle(" "+ getResources().getString(R.string.text_hinweis)).setMessage(message).setCancelable(true).setNeutralButton(getResources().getString(R.string.text_zurueck), null);
        AlertDialog alert = errdialog.create();
        alert.show();
    }

    /**
     * Runs on the UI thread from lthandler. The negative button saves the remark in
     * global.text_bestellung so reopening restores it; the positive button sends the order on a
     * new thread.
     */
    public void sendorder()
    {
        global.textEntryView = LayoutInflater.from(this).inflate(R.layout.sendorder, null);
        AlertDialog senddia = new AlertDialog.Builder(this)
                .setView(global.textEntryView).setIcon(R.drawable.bestellung).setTitle(getResources().getString(R.string.text_bestellung)+" - "+vkarten[global.SettingAbhzufSelect].toUpperCase())
                .setNegativeButton(R.string.buttcancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());
                        global.text_bestellung=etbemerk.getText().toString();
                    }
                })
                .setPositiveButton(R.string.text_bestellung_senden, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_bestellung_senden), Toast.LENGTH_LONG).show();
                        runBestellung = new Runnable()
                        {
                            public void run()
                            {
                                getSendantwort();
                            }
                        };
                        Thread thread =  new Thread(null,runBestellung, "");
                        thread.start();
                    }
                })
                .create();
        senddia.show();
        // getButton returns the button only after show(), so this must follow senddia.show().
        Button positiveButton = senddia.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.rgb(0,128,0));

        // The label switches between the delivery-date and pickup-date text according to
        // global.SettingAbhzufSelect.
        TextView text_termin= (TextView)senddia.findViewById(R.id.sendorder_text_termin);
        if (global.SettingAbhzufSelect==0)
        {
            text_termin.setText(getResources().getString(R.string.text_liefertermin));
        }
        else
        {
            text_termin.setText(getResources().getString(R.string.text_abholtermin));
        }
        ettermin= (EditText)senddia.findViewById(R.id.sendorder_termin);

        if (ltanzrec==0)
        {
            // Without a date list, the proposal starts the day after today and advances until
            // istLiefertag accepts the day. tcal is put back to today first, so reopening the
            // dialog proposes the same day again.
            tcal.set(acal.get(Calendar.YEAR),acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH));
            tcal.add(Calendar.DAY_OF_MONTH,1);
            // Example: Liefertage "135" in delivery mode with today a Monday: Tuesday fails,
            // Wednesday passes, so Wednesday is proposed.
            while (!istLiefertag(tcal))
            {
                tcal.add(Calendar.DAY_OF_MONTH,1);
            }
        }
        else
        {
            // With a date list, the first entry becomes the proposed date and the last becomes
            // maxcal, so the list is read as ordered earliest first. ldatum is cut by position as
            // dd.MM.yyyy, and 1 is subtracted because Calendar months start at 0.
            MLiefertage lt = m_liefertage.get(0);
            tYear=Integer.valueOf(lt.ldatum.substring(6,10));
            tMonth=Integer.valueOf(lt.ldatum.substring(3,5))-1;
            tDay=Integer.valueOf(lt.ldatum.substring(0,2));
            // Only the date fields change, so tcal keeps its midnight time from onCreate.
            tcal.set(tYear,tMonth,tDay);

            // In pickup mode an empty remark is prefilled with the pickup-time text.
            if (global.SettingAbhzufSelect==1)
            {
                if (global.text_bestellung.length()==0)
                {global.text_bestellung=getResources().getString(R.string.text_abholzeit);}
            }

            lt = m_liefertage.get(ltanzrec-1);
            tYear=Integer.valueOf(lt.ldatum.substring(6,10));
            tMonth=Integer.valueOf(lt.ldatum.substring(3,5))-1;
            tDay=Integer.valueOf(lt.ldatum.substring(0,2));
            // maxcal keeps its 23:59:59 time, so the whole last listed day can still be picked.
            maxcal.set(tYear,tMonth,tDay);
        }

        // Shows tcal in ettermin in the locale's format.
        setDates();
        ettermin.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tYear = tcal.get(Calendar.YEAR);
                tMonth = tcal.get(Calendar.MONTH);
                tDay = tcal.get(Calendar.DATE);
                // The picker opens at the current tcal, and its result goes to tDateSetListener.
                new DatePickerDialog(bestellpos.this, tDateSetListener, tYear, tMonth, tDay).show();
            }
        });
        // etbemerk is assigned before the user can press a button, which both dialog listeners and
        // getURL("11") rely on.
        etbemerk = (EditText) senddia.findViewById(R.id.sendorder_bestellhinweis);
        etbemerk.setText(global.text_bestellung);
    }

    /**
     * Rejects a date before acal or after maxcal with an error and leaves tcal unchanged; any
     * other date is accepted, and in delivery mode it may first show notes.
     */
    private DatePickerDialog.OnDateSetListener tDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
        {
            // set() changes only the date, so ical keeps the time of day it got in onCreate when
            // compared with acal and maxcal.
            ical.set(year, monthOfYear, dayOfMonth);
            if(ical.getTime().before(acal.getTime()))
            {
                showDateError(getResources().getString(R.string.text_date_error4));
            }
            else
            if(ical.getTime().after(maxcal.getTime()))
            {
                global.sel_dtosvondat=DATE_FORMAT_PARAM.format(maxcal.getTime());
                // Rearranges yyyyMMdd into dd.MM.yyyy for the message: characters 6–8 are the day,
                // 4–6 the month and 0–4 the year.
                global.sel_dtosvondat=global.sel_dtosvondat.substring(6,8)+"."+global.sel_dtosvondat.substring(4,6)+"."+global.sel_dtosvondat.substring(0,4);
                Text_date_error=(getResources().getString(R.string.text_date_error5));Text_date_error=Text_date_error.replace("#DATE",global.sel_dtosvondat);
                showDateError(Text_date_error);
            }
            else
            {
                if (global.SettingAbhzufSelect==0)
                {
                    // Both notes can appear for the same pick; with no date list istinLiefertagen
                    // returns false, so the second note is shown too.
                    if (Liefertage.equals(""))
                    {
                        showDateNote(getResources().getString(R.string.text_date_error6));
                    }
                    if(!istinLiefertagen(ical))
                    {
                        showDateNote(getResources().getString(R.string.text_date_error7));
                    }
                }
                // Must follow the istinLiefertagen call, which overwrites tYear, tMonth and tDay
                // with a 1-based month.
                tYear = year;tMonth = monthOfYear;tDay = dayOfMonth;
                tcal.set(tYear,tMonth,tDay);
                setDates();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // menu.getItem(0) and menu.getItem(1) require warenkorb_menu to define at least two items.
        getMenuInflater().inflate(R.menu.warenkorb_menu, menu);
        menu.getItem(0).setIcon(R.drawable.go);
        menu.getItem(1).setIcon(R.drawable.stop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item1:
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                Runnable runBestellpos = new Runnable()
                {
                    public void run()
                    {
                        // Request 9 runs off the UI thread; global.bestpos_read becomes "J" right
                        // away, not when the reply arrives.
                        getBestellantwort();
                    }
                };
                Thread thread =  new Thread(null,runBestellpos, "");
                thread.start();
                global.bestpos_read="J";
                return true;

            case R.id.item2:
                // Only gives feedback, then falls through to the default handling.
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getLiefertage()
    {
        // Cleared first so that a failed request leaves null, which lthandler counts as zero
        // dates.
        m_liefertage=null;
        JSONObject json = null;
        try { json = global.getJSONfromURL(getURL("13"));} catch (UnsupportedEncodingException ex) {global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+ex.toString(); ex.printStackTrace();}

        if (global.ResultStatus.equals("OK"))
        {
            try
            {
                JSONArray rpresult = null;
                if(json!=null){rpresult = json.getJSONArray("rpresult");}
                JSONObject e = null;
                if(rpresult!=null) {e = rpresult.getJSONObject(0);}
                if(e!=null){global.ResultStatus = e.getString("status");global.Kdname=e.getString("text");}
            }
            catch (JSONException e)
            {   global.ResultStatus = "ERROR";global.Kdname = "Fehler bei parsing-rpresult "+e.toString();}
        }
        if (global.ResultStatus.equals("OK"))
        {
            m_liefertage = new ArrayList<MLiefertage>();
            try
            {
                JSONArray rpdata = null;
                if(json!=null){rpdata = json.getJSONArray("rpdata");}
                int anzrec = 0;
                if(rpdata!=null){anzrec=rpdata.length();}
                if (anzrec>global.SettingMaxRowFetch){anzrec = global.SettingMaxRowFetch;}
                for(int i=0;i<anzrec;i++)
                {
                    JSONObject lte = null;
                    if(rpdata!=null){lte = rpdata.getJSONObject(i);}
                    if(lte!=null)
                    {
                        // global.getDBDate converts D into ldatum, which sendorder and
                        // istinLiefertagen cut by position as dd.MM.yyyy.
                        MLiefertage lta=new MLiefertage(lte.getString("ZT"),global.getDBDate(lte.getString("D")));
                        m_liefertage.add(lta);
                    }
                }
            }
            catch (JSONException e)
            {   global.ResultStatus = "ERROR";global.Kdname = "Fehler bei parsing-rpdata "+e.toString();}
        }
        // Sent at the end whether or not the status is OK, so the send dialog or the error dialog
        // follows each fetch.
        lthandler.sendEmptyMessage(0);
    }

    Handler lthandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // On error showError finishes the screen; otherwise sendorder reads ltanzrec, so it
            // must be set before sendorder runs.
            ltanzrec = (m_liefertage != null) ? m_liefertage.size() : 0;
            if (!global.ResultStatus.equals("OK")){showError();}
            else {sendorder();}
        }
    };

    private void getBestellantwort()
    {
        JSONObject json = null;
        // Request 9 adds itemno 0 and quantity 0; only the ANTWORT of the last row is kept.
        try { json = global.getJSONfromURL(getURL("9"));} catch (UnsupportedEncodingException ex) {global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+ex.toString(); ex.printStackTrace();}
        if (global.ResultStatus.equals("OK"))
        {
            try
            {
                JSONArray rpresult = null;
                if(json!=null){rpresult = json.getJSONArray("rpresult");}
                JSONObject e = null;
                if(rpresult!=null) {e = rpresult.getJSONObject(0);}
                if(e!=null){global.ResultStatus = e.getString("status");global.Kdname=e.getString("text");}
            }
            catch (JSONException e)
            {   global.ResultStatus = "ERROR";global.Kdname = "Fehler bei parsing-rpresult "+e.toString();}
        }
        if (global.ResultStatus.equals("OK"))
        {
            try
            {
                JSONArray rpdata = null;
                if(json!=null){rpdata = json.getJSONArray("rpdata");}
                int anzrec = 0;
                if(rpdata!=null){anzrec=rpdata.length();}
                if (anzrec>global.SettingMaxRowFetch){anzrec = global.SettingMaxRowFetch;}
                for(int i=0;i<anzrec;i++)
                {
                    JSONObject e = null;
                    if(rpdata!=null){e = rpdata.getJSONObject(i);}
                    if(e!=null)
                    {
                        bestellantwort = e.getString("ANTWORT");
                    }
                }
                // The local anzrec hides the field, so this.anzrec is needed to pass the row count
                // to bphandler.
                this.anzrec = anzrec;
            }
            catch (JSONException e)
            {   global.ResultStatus = "ERROR";global.Kdname = "Fehler bei parsing-rpdata "+e.toString();}
        }
        bphandler.sendEmptyMessage(0);
    }

    Handler bphandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
         if (!global.ResultStatus.equals("OK")){showError();}
         else
         {
             // Zero reply rows give a toast and keep the screen open; otherwise the reply text is
             // shown.
             if (anzrec==0)
             {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
             }
             else
             {
                showBestellantwort();
             }
         }
        }
    };

    public void showBestellantwort()
    {
        AlertDialog.Builder bpdialog = new AlertDialog.Builder(this);
        bpdialog.setIcon(R.drawable.bestellung).setTitle(getResources().getString(R.string.text_bestellung)).setMessage(bestellantwort).setPositiveButton("OK",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                // Only a reply without "FEHLER" clears the saved remark and closes the screen.
                if (!bestellantwort.contains("FEHLER"))
                {
                    global.text_bestellung="";
                    finish();
                }
            }
        });
        AlertDialog bpalert=bpdialog.create();
        bpalert.show();
    }

    private void  getSendantwort()
    {
        JSONObject json = null;
        // Reads tcal and etbemerk on this worker thread at the moment of the call, so the date and
        // remark sent are whatever the dialog held when Send was pressed.
        try { json = global.getJSONfromURL(getURL("11"));} catch (UnsupportedEncodingException ex) {global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+ex.toString(); ex.printStackTrace();}
        if (global.ResultStatus.equals("OK"))
        {
            try
            {
                JSONArray rpresult = null;
                if(json!=null){rpresult = json.getJSONArray("rpresult");}
                JSONObject e = null;
                if(rpresult!=null) {e = rpresult.getJSONObject(0);}
                if(e!=null){global.ResultStatus = e.getString("status");global.Kdname=e.getString("text");}
            }
            catch (JSONException e)
            {   global.ResultStatus = "ERROR";global.Kdname = "Fehler bei parsing-rpresult "+e.toString();}
        }
        if (global.ResultStatus.equals("OK"))
        {
            try
            {
                JSONArray rpdata = null;
                if(json!=null){rpdata = json.getJSONArray("rpdata");}
                int anzrec = 0;
                if(rpdata!=null){anzrec=rpdata.length();}
                if (anzrec>global.SettingMaxRowFetch){anzrec = global.SettingMaxRowFetch;}
                for(int i=0;i<anzrec;i++)
                {
                    JSONObject e = null;
                    if(rpdata!=null){e = rpdata.getJSONObject(i);}
                    if(e!=null)
                    {
                        bestellantwort = e.getString("ANTWORT");
                    }
                }
                // Written to the field so bshandler can tell an empty reply from one with rows.
                this.anzrec = anzrec;
            }
            catch (JSONException e)
            {   global.ResultStatus = "ERROR";global.Kdname = "Fehler bei parsing-rpdata "+e.toString();}
        }
        bshandler.sendEmptyMessage(0);
    }

    Handler bshandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (!global.ResultStatus.equals("OK")){showError();}
            else
            {
                // Same decision as bphandler: zero rows give a toast, otherwise the reply dialog
                // is shown.
                if (anzrec==0)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
                }
                else
                {
                    showSendantwort();
                }
            }
        }
    };

    public void showSendantwort()
    {
        AlertDialog.Builder bsdialog = new AlertDialog.Builder(this);
        bsdialog.setIcon(R.drawable.bestellung).setTitle(getResources().getString(R.string.text_bestellung)).setMessage(bestellantwort).setPositiveButton("OK",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                // Unlike showBestellantwort, global.text_bestellung is left unchanged here when
                // the screen closes.
                if (!bestellantwort.contains("FEHLER")) {finish();}
            }
        });
        AlertDialog bsalert=bsdialog.create();
        bsalert.show();
    }

    public void setDates()
    {
        // A locale containing "en_" gets MM/dd/yy; every other locale gets dd.MM.yyyy.
        if (locale.contains("en_"))
        {ettermin.setText(DATE_FORMAT_EN.format(tcal.getTime()));}
        else {ettermin.setText(DATE_FORMAT_DE.format(tcal.getTime()));}
    }

    /**
     * Sunday passes only when Liefertage contains "7", in any mode. Monday to Saturday are checked
     * only in delivery mode with a non-empty Liefertage; otherwise they pass. Matching uses
     * contains, so the order and repeats of digits do not matter.
     */
    public boolean istLiefertag(Calendar cal)
    {
        boolean rg=true;
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (dow==Calendar.SUNDAY && !Liefertage.contains("7"))  {rg=false;}
        else
        {
            if (global.SettingAbhzufSelect==0)
            {
                if (!Liefertage.equals(""))
                {
                    if ( dow==Calendar.MONDAY  && !Liefertage.contains("1")){rg=false;}
                    if ( dow==Calendar.TUESDAY  && !Liefertage.contains("2")){rg=false;}
                    if ( dow==Calendar.WEDNESDAY  && !Liefertage.contains("3")){rg=false;}
                    if ( dow==Calendar.THURSDAY  && !Liefertage.contains("4")){rg=false;}
                    if ( dow==Calendar.FRIDAY  && !Liefertage.contains("5")){rg=false;}
                    if ( dow==Calendar.SATURDAY  && !Liefertage.contains("6")){rg=false;}
                }
            }
        }
        return rg;
    }

    /**
     * Searches the date list for the calendar's day, month and year; after a match the remaining
     * entries are skipped. It overwrites tYear, tMonth and tDay, with a 1-based month.
     */
    public boolean istinLiefertagen(Calendar cal)
    {
        boolean rg=false;
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        int d= cal.get(Calendar.DATE);
        int m= cal.get(Calendar.MONTH)+1;
        int y= cal.get(Calendar.YEAR);
        for (int i=0;i<ltanzrec;i++)
        {if (!rg)
        {
            MLiefertage lt = m_liefertage.get(i);
            tYear=Integer.valueOf(lt.ldatum.substring(6,10));
            tMonth=Integer.valueOf(lt.ldatum.substring(3,5));
            tDay=Integer.valueOf(lt.ldatum.substring(0,2));
            if (tDay==d && tMonth ==m && tYear==y){rg=true;}
        }
        }
        return rg;
    }

    @Override
    protected void onDestroy()
    {
        // The isDestroyed check in handler keeps a late load result from dismissing this dialog a
        // second time.
        super.onDestroy();
        // Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
        progressdia.dismiss();
    }
}
