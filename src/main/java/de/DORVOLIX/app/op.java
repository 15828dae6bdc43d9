/*
 * Shows the open items of the configured customer account as a list, with total and dunning sums
 * in the footer. onCreate builds the title, binds the list to global.m_rechnungen and starts run()
 * on a background thread. run() fetches JSON with request id 6, fills global.m_rechnungen,
 * global.opsumme and global.mahnsumme, sets global.ResultStatus and global.Kdname, then messages
 * the handler, which on the UI thread shows the totals, the rows or an error dialog.
 * global.aktrecord steers the flow: -1 means fetch and fill, and the handler sets it to 0 after
 * the first load. Tapping a row stores its index in global.rechrecord and opens op_rechpos.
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

/**********************

 op: Auflistung der offenen Posten/Rechnungen

***********************/

public class op extends ListActivity implements Runnable,OnCustomClickListener {

	/**
	 * Shown in onCreate before the background task starts; it is dismissed by the handler, or by
	 * onDestroy if the screen closes first.
	 */
	private ProgressDialog progressdia;			// Sanduhr anzeigen
	private RechnungAdapter m_adapter = null;	// Liste aller Rechnungen/offenen Posten
	private TextView footer_opsaldo;			// Summe offene Posten
	private TextView footer_mahnsaldo;	// Summe Mahnsaldo
	private TextView footer_text_mahnsaldo;
	/**
	 * Label read from resources in onCreate and put before the customer number in each row header.
	 */
	private String TextKdnr = "";
        
	/**
	 * Created with the activity on the UI thread, so the message sent from run() on the worker
	 * thread makes handleMessage run on the UI thread, where views may be changed. It reads only
	 * the globals that run() filled.
	 */
	private Handler handler = new Handler() {
		// Verarbeitung nach Ende Hintergrund-Task (Datum-Abruf)
        public void handleMessage(Message msg) {
            int anzrec = global.m_rechnungen.size(); 
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();	// Sanduhr ausblenden
            
            // On failure the catch blocks put the error text into global.Kdname, which showError
            // displays.
            if (global.ResultStatus.equals("OK"))	{ 	// kein Fehler bei Abruf
            	// Dokumenten-Überschrift anzeigen
        		op.this.setTitle(global.Kdname);
        		// Summe offene Posten anzeigen
        		footer_opsaldo.setText(String.format("%,.2f", Float.valueOf(global.opsumme))); 
        		// Mahnsumme anzeigen
        		footer_mahnsaldo.setText(String.format("%,.2f", Float.valueOf(global.mahnsumme))); 

        		// An empty result closes the screen after a toast instead of showing an empty
        		// list.
        		if (anzrec==0){	// kein Eintrag gefunden
            		Toast.makeText(getApplicationContext(),getResources().getString(R.string.text_gotnoData),
            				Toast.LENGTH_LONG).show(); 
            		finish(); // und zurück zum Eingangsbildschirm
            	}
            	else {
            		// Offene Posten gefunden
            		if (global.aktrecord==-1 && anzrec==global.SettingMaxRowFetch) {
            			// es wurden mehr Daten gefunden als angezeigt werden sollen
            			// => Hinweisausdruck und keine Summe O/P und Mahn-Summe anzeigen
                		footer_opsaldo.setText("");
                		footer_mahnsaldo.setText("");
            		
                    	Toast.makeText(getApplicationContext(),getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")",
                			Toast.LENGTH_LONG).show(); 	
            		}

					// Only the first load fills the adapter; when aktrecord is not -1, onCreate
					// already bound the adapter to the rows kept from before, so nothing is added
					// twice.
					if (global.aktrecord == -1) {
						// erster Datenabruf
						if (global.mahnsumme > 0) {//falls noch was Mahnfaelliges auf dem Konto
							// mahnsumme sums rows with a non-empty MS value or a minus sign in B,
							// so red marks a positive remainder.
							footer_mahnsaldo.setTextColor(Color.RED);
							footer_text_mahnsaldo.setTextColor(Color.RED);
						} else {
							footer_mahnsaldo.setTextColor(Color.DKGRAY);
							footer_text_mahnsaldo.setTextColor(Color.DKGRAY);
						}

						// run() gave global.m_rechnungen a new list, so the adapter's own list,
						// the one passed in onCreate, is filled here row by row; getView reads
						// global.m_rechnungen at the same index.
						m_adapter.notifyDataSetChanged();
						for (int i = 0; i < anzrec; i++) {
							m_adapter.add(global.m_rechnungen.get(i));
						}
						m_adapter.notifyDataSetChanged();

						// verweis auf aktuelle Anzahl bereits gelesener Datansztze (fuer auto-scroll)
						global.aktrecord = 0;
					}
         		}
            }
            else {
            	// Fehlerausdruck
            	showError(); 
            }
        }
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.op);
        TextView title = (TextView) findViewById(R.id.op_titel);	
        String titel = "";
        // The G- prefix marks group mode, the same setting that puts G before the customer number
        // in getURL.
        if (global.SettingKdGroup.equals("J")) { titel = "G-"; } ;
        // substring(1) drops the first character of the menu text, so that string must not be
        // empty.
        titel = titel+getResources().getString(R.string.funcmenue_text_ops).substring(1);
        title.setText("  "+titel);

        TextKdnr = getResources().getString(R.string.text_kdnr);
        
        footer_opsaldo = (TextView) findViewById(R.id.op_summe);
        footer_mahnsaldo = (TextView) findViewById(R.id.op_mahn_summe);
        footer_text_mahnsaldo = (TextView) findViewById(R.id.op_text_mahnsaldo);
        
        // Leer-Initialisierung
        if (global.aktrecord == -1 )
        {
		// A fresh list is bound only when a new fetch follows; otherwise the rows kept in
		// global.m_rechnungen are shown again.
		global.m_rechnungen = null;
		global.m_rechnungen = new ArrayList<Rechnung>();
	}
        this.m_adapter = new RechnungAdapter(this, R.layout.op_row, global.m_rechnungen,this);
        setListAdapter(this.m_adapter);
		
    	progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
    	 // Start Hintergrund-Task
    	Thread threadops = new Thread(this);
    	// run() touches no views; all UI work waits for the handler message.
    	threadops.start();
    }


	// Hintergrund-Task
	public void run() {
	int i;

		// With aktrecord not -1 nothing is fetched and the handler works on the globals as they
		// are.
		if (global.aktrecord == -1 )  { // erster Datenabruf
	    	JSONObject json = null;
			try {
				// Request id 6 selects the open items list.
				json = global.getJSONfromURL(getURL("6"));
			} catch (UnsupportedEncodingException e1) {
				global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+e1.toString(); e1.printStackTrace();
			}
			
	    	// The first rpresult entry overwrites status and text; the text later becomes the
	    	// screen title.
	    	if (global.ResultStatus.equals("OK")) { // base data vorhanden
	    		try {
	    			JSONArray rpresult = null;
	    			if (json!=null) {
	    				rpresult = json.getJSONArray("rpresult");
	    			}
	    			JSONObject e = null;
	    			if (rpresult!=null) {
	    				e = rpresult.getJSONObject(0);
	    			}
	    			if (e!= null) {
	    				global.ResultStatus = e.getString("status");
	    				global.Kdname = e.getString("text");
	    			}
	    		} catch (JSONException e) {
	    			global.ResultStatus="ERROR"; global.Kdname="Fehler bei parsing-rpresult "+e.toString();
	    		}
		    }

	    	if (global.ResultStatus.equals("OK")) { //   daten vorhanden
	    		global.m_rechnungen = new ArrayList<Rechnung>();
	    		int anzrec = 0 ; 
    			JSONArray rpdata = null;
				try {
					if (json!=null) {
						rpdata = json.getJSONArray("rpdata");
					}
				
					if (rpdata != null) { //// gibt es rechnungen
						anzrec = rpdata.length(); // Anzahl gefundener Daten
					}

					// This cap is what lets the handler read a count equal to the maximum as a
					// cut-off list.
					if (anzrec > global.SettingMaxRowFetch) {
						anzrec = global.SettingMaxRowFetch; // begrenzen auf Maximum
					}

					// Totals are reset before summing so a repeated fetch does not add to older
					// totals.
					global.opsumme=0; global.mahnsumme=0;
					for (i = 0; i < anzrec; i++) {
						JSONObject e = null;
						if (rpdata!=null) {
							e = rpdata.getJSONObject(i);
						}
						if (e != null) {
							// Each row keeps the amount and dates in display form; empty strings
							// fill the fields this screen does not use.
							Rechnung a = new Rechnung(e.getString("KDNR"), "", e.getString("NR"), "", global.getDBDate(e.getString("D")), "","", "", "", global.format2umsatz(e.getString("B")),global.getDBDate(e.getString("BDAT")),e.getString("MS").trim(), e.getString("BT"));
							global.m_rechnungen.add(a);
							float poswert=0;
							try{
								// B is parsed as it comes; a value Float cannot read counts as 0
								// in both totals.
								poswert = Float.valueOf(e.getString("B"));
							}catch (Exception tpe){}
							global.opsumme+=poswert;
							// Example: B of -12.50 enters opsumme and mahnsumme even with an empty
							// MS, so credits lower the dunning total.
							if (!e.getString("MS").trim().equals("") || e.getString("B").contains("-")) { global.mahnsumme+=poswert; } 	// falls Mahnspesen gebucht oder haben-Buchung
							
						} 
					}
				} catch (JSONException e) {
					// A parse error keeps the rows read so far, but the handler then shows only
					// the error dialog.
					global.ResultStatus="ERROR"; global.Kdname="Fehler bei parsing-rpdata "+e.toString();
				}

	    	}
		}

		// Ende Hintergrund-Task
        handler.sendEmptyMessage(0); 
	}	



	    
	@Override
	protected void onResume() {
	    super.onResume();

		// The screen is kept on only when SettingDisplayWakeOff is 1; onPause clears the flag
		// under the same test.
		if (global.SettingDisplayWakeOff==1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Paired with LEDLightOn in onPause.
		global.ClearLED(getApplicationContext());
	    }
 
 @Override
 protected void onPause() {
     super.onPause();
	if (global.SettingDisplayWakeOff==1) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	global.LEDLightOn(getApplicationContext());
 }

 @Override
 public void OnCustomClick(final View v, int position) {
	 // *** Aufruf Liste aller Positionen zur ausgewaehlten Rechnungsnummer ***

	// zur visuellen Rueckmeldung Farbe bei Anklicken aendern
	v.setBackgroundColor(Color.DKGRAY);
	global.vibrate_short(getApplicationContext());
	global.playclick(getApplicationContext());
	
	// op_rechpos.onCreate reads global.m_rechnungen at this index, so the list order must still
	// match when that screen starts.
	global.rechrecord=position; // Rechnungsposition
	// Makes op_rechpos take its first-load path; its handler sets the value back to 0.
	global.aktrecord=-1; // -1 bedeutet kein vorheriger Datenabruf
	
	// Aufruf Rechnungspositionen
	Intent myIntent = new Intent(v.getContext(), op_rechpos.class);

    startActivity(myIntent);
    
	// Rueckstellen Farbe nach 150 ms
    Handler handler = new Handler(); 
    // The tap colour returns to BLACK after 150 ms, while the next screen opens.
    handler.postDelayed(new Runnable() { 
         public void run() { 
        	 v.setBackgroundColor(Color.BLACK);
             } 
    }, 150); 
	
 }

  

 //--------- Datenbankzugriff -----------------------------------------------------------------
 
 public String getURL(String id) throws UnsupportedEncodingException {
 	// Builds the request from the basedataurl resource and global settings; only the password is
 	// URL-encoded, as ISO-8859-1, and the other values are appended as they are. Example: id 6,
 	// group mode and customer 4711 give ...?id=6&maxrec=...&kdnr=G4711&...
 	String outurl = "";
 	
 	outurl = getResources().getString(R.string.basedataurl);
 	outurl += "?id="+id;
 	outurl += "&maxrec="+global.SettingMaxRowFetch;
 	outurl += "&kdnr="+(global.SettingKdGroup.equals("J") ? "G":"" )+global.SettingKdnr;
 	outurl += "&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
 	outurl += "&scode="+global.SettingCode;
 	outurl += "&telid="+global.getPhoneID(getApplicationContext());  	
 	return outurl;
 }
 
 	// ------------------------------------------------------------------------------------
 	// **********************************************
 	private class RechnungAdapter extends ArrayAdapter<Rechnung> {

	/**
	 * Receives row taps; here it is the activity itself.
	 */
	private OnCustomClickListener  callback;
	
 	    	 private RechnungAdapter(Context context, int textViewResourceId, ArrayList<Rechnung> items,OnCustomClickListener  Callback) {
 	                 super(context, textViewResourceId, items);
 	                 this.callback = Callback;
 	         }
 	 
 	         /**
 	          * Reuses convertView through the holder stored in its tag; because views are
 	          * recycled, header visibility and amount colour are set on every call.
 	          */
 	         public View getView(int position, View convertView, ViewGroup parent) {
 	                 View v = convertView;
 	                 RechnungViewHolder holder;

 	                // Rows are read from global.m_rechnungen, not from the adapter's own list, by
 	                // the same position.
 	                Rechnung o = global.m_rechnungen.get(position);
 	                         if (v == null) {
 	                                // inflater - bindet viewholder an sub-layout in main-layout
 	                        	 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	                        	 if (vi == null)
 	         	                    throw new AssertionError();
 	                                 v = vi.inflate(R.layout.op_row, null);
 	                                 // keine add Listener moeglich!
 	                                holder = new RechnungViewHolder();
 	                                holder.header = (TextView) v.findViewById(R.id.op_header);
 	                                holder.nr = (TextView) v.findViewById(R.id.op_nr);
 	                                holder.datum = (TextView) v.findViewById(R.id.op_datum);
 	                                holder.buchdat = (TextView) v.findViewById(R.id.op_buchdat);
 	                                holder.brutto = (TextView) v.findViewById(R.id.op_brutto);
 	                                holder.buchtext = (TextView) v.findViewById(R.id.op_buchtext);
 	                                holder.mahnst = (TextView) v.findViewById(R.id.op_mahnst);
 	     
 	        						v.setTag(holder);
 	        						v.setClickable(true);    
 	                         }
 	                         else holder = (RechnungViewHolder) v.getTag();
 	                         
 	                         if (o != null) {
 	                            // A customer number starting with "-" hides the header; kdnr must
 	                            // not be empty, or substring throws.
 	                            if (o.kdnr.substring(0,1).equals("-")){
                            		holder.header.setVisibility(View.GONE);
                            	}
                           	else {
                           		holder.header.setText(TextKdnr+" "+o.kdnr);
                           		holder.header.setVisibility(View.VISIBLE);
                           	}
                            
                            holder.nr.setText(o.nr);
                            holder.datum.setText(o.datum);
                            // The booking date is shown only when it differs from the document
                            // date.
                            if (o.buchdatum.equals(o.datum)) { holder.buchdat.setText(""); }  
                            else holder.buchdat.setText(o.buchdatum);
                            holder.brutto.setText(o.brutto);
                            // White is set first so a recycled view loses an older colour; the
                            // minus check comes last, so a credit row with MS shows green, not
                            // red.
                            holder.brutto.setTextColor(Color.WHITE);
                            if (!o.mahnst.equals("")) holder.brutto.setTextColor(Color.RED);	// falls Mahnspesen gebucht
                            if (o.brutto.contains("-")) holder.brutto.setTextColor(Color.GREEN);	// haben
                            holder.buchtext.setText(o.text);
                            holder.mahnst.setText(o.mahnst);
                            
 	                         }

		  				 // add click listiner to row view (alternativ auch auf referenzierte unterelemente moeglich)
 	                 v.setOnClickListener(new CustomOnClickListener(callback,position));
 	                 return v;
 	         }
 	         
 	         
 	 }	
 	// **********************************************



 	// ------------------------------------------------------------------------------------
 public void showError() {
        // Not cancelable, so the only way out is the button, which closes this screen; the title
        // is the status and the message is the text global.Kdname got from the server or a catch
        // block.
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle("  "+global.ResultStatus)
        .setMessage(global.Kdname)
        .setCancelable(false)
        .setNeutralButton(getResources().getString(R.string.text_zurueck), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	finish(); // return to main  
        }
        })
        .create();
        errdialog.show();
}

 private static class RechnungViewHolder {
        TextView brutto,buchdat,buchtext,datum,header,mahnst,nr;
}

 	
	@Override
	protected void onDestroy() {
		// The handler checks isDestroyed before it uses the dialog, so a dialog already dismissed
		// here is not touched again.
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
