/*
 * Shows the line items of the invoice chosen in the list, found in global.m_rechnungen at index
 * global.rechrecord. onCreate derives the invoice date, sets the title, binds the adapter to a new
 * global.m_artikel and starts run on a worker thread. run sends query 51 and parses rpdata into
 * another new global.m_artikel. Status and message are copied from the globals once and then kept
 * in ResultStatus and Xname. handler fills the adapter or shows an error, and getView colors each
 * line by its flags.
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class rechpos extends ListActivity implements OnCustomClickListener, Runnable {

	private ArtikelAdapter m_adapter = null;
	private ProgressDialog progressdia;
	/**
	 * Starts as OK; run overwrites it with the request outcome and then with the server status,
	 * leaving global.ResultStatus alone.
	 */
	private String ResultStatus = "OK";
	private String Xname = "";
	/**
	 * The invoice chosen in the list; getURL reads its origin, customer number and anr.
	 */
	private Rechnung r;
	/**
	 * The invoice date as YYYYMMDD, sent as the sdate parameter.
	 */
	private String rechdat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.rechpos);
        
		// Menuezeile
        r = global.m_rechnungen.get(global.rechrecord);
    	// Reorders a DD.MM.YYYY string by taking characters 6-9, then 3-4, then 0-1, giving
    	// YYYYMMDD; datum must be at least 10 characters.
    	rechdat = r.datum.substring(6, 10) + r.datum.substring(3, 5) + r.datum.substring(0, 2);
        TextView title = (TextView) findViewById(R.id.rechpos__titel);
        String titel = getResources().getString(R.string.text_rechnungspositionen);
        title.setText(" " + titel  + "  "  + getResources().getString(R.string.text_rechnr)  +  " " + r.nr);
		global.m_artikel = null;
		// Unlike the invoice list, this list is always renewed, so each opening fetches again.
		global.m_artikel = new ArrayList<Artikel>();
		this.setListAdapter(this.m_adapter = new ArtikelAdapter(this, R.layout.rechpos_row, global.m_artikel, this));
		
		// JSON-Request starten...
        progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
		// The fetch runs off the UI thread; results come back through handler.
		Thread threadrechpos = new Thread(this);
		threadrechpos.start(); 

	}
	
	/**
	 * Worker-thread fetch with query 51, using the same status-then-data steps as the invoice
	 * list. Results go to ResultStatus and Xname, and no totals are kept. Every path ends by
	 * posting to handler.
	 */
	public void run() {
	
		JSONObject json = null;
		JSONObject e = null;
	
		try {
			json = global.getJSONfromURL(getURL("51"));		// Abfrage RechnungsPositionen 	
			// Fehler der Verbindung kommen in global an und gelten auch hier
			ResultStatus = global.ResultStatus; Xname = global.Kdname;
		} catch (UnsupportedEncodingException e1) {
			ResultStatus = "ERROR";
			Xname = "Fehler bei URL-Encoding " + e1.toString();
			e1.printStackTrace();
		}
		
		// Wurzelblock scheint ok ? Dann Status ueberpruefen (kann ja sein, dass der Request vom Server nicht akzeptiert wurde...)
		if (ResultStatus.equals("OK")) {
			try {

				JSONArray rpresult = null;
				if (json != null) rpresult = json.getJSONArray("rpresult");
				 
				// Only the first rpresult entry is read; a missing json or array keeps the status
				// copied from the request.
				if (rpresult != null) e = rpresult.getJSONObject(0);
				if (e != null) {
					ResultStatus  = e.getString("status");
					Xname        = e.getString("text");
				}	
				
			} catch (JSONException e1) {
				ResultStatus = "ERROR";
				Xname = "Fehler bei parsing-rpresult " + e1.toString();
			
			}
		}
		
		// Noch immer ResultStatus ok ? -> Artikel parsen (und alle Zeilen in global.m_artikel eintragen)
		if (ResultStatus.equals("OK")) { 
					// A new list replaces the one bound in onCreate; lines reach the adapter only
					// through the copy in handler.
					global.m_artikel = new ArrayList<Artikel>();
			  		try {
			   		JSONArray rpdata = null;
					if (json != null) rpdata = json.getJSONArray("rpdata");
					
			    	int anzrec = 0;
					// Capped like the invoice list: with SettingMaxRowFetch 50, a 60-record answer
					// gives 50 lines.
					if (rpdata != null) anzrec = rpdata.length();			// Anzahl Satze im Array
			    	
					// evtl. mehr Saetze erhalten wie eingestellt ?
					// dann nur SettingMaxRowFetch iterieren		
			    	if (anzrec > global.SettingMaxRowFetch) anzrec = global.SettingMaxRowFetch;

			    	// nun Artikel parsen und in global.m_artikel eintragen
			    	for (int i=0;i<anzrec;i++) {
			                	   		// e still holds the rpresult entry from above, so it is
			                	   		// reset before each record is read.
			                	   		e = null;				    
		    	   		if (rpdata != null) e = rpdata.getJSONObject(i);
		    	   		if (e != null) {
		    	   			// A missing key throws JSONException, which ends the loop and sets
		    	   			// ERROR. The two replace passes shrink runs of blanks: four spaces
		    	   			// become two and then one, and five become three and then two.
		    	   			Artikel a = new Artikel(global.format2Inh(e.getString("M")).trim(),					// mw
			                       e.getString("NR").trim(),								// artnr
			                       e.getString("BEZ").replace("  ", " ").replace("  ", " "),// Bezeichner, evtl weitere blanks auf 1 zurueckschneiden
			                       global.format2Inh(e.getString("I")).trim(),					// inhalt
			                       e.getString("VA"),									// variante
			                       global.format2Price(e.getString("VK")),				// vk
			                       "",													// ek
			                       e.getString("A"),									// kzakt (PreisAktiv-Kz)
			                       e.getString("P"),									// kzpf (Pfand-Kz)
			                       global.format2umsatz(e.getString("Z")),				// umsatz
			                       "",													// kzaw
			                       "",													// ean13
			                       "",													// nlaenge
			                       ""													// p20kg
			                       );
		    	   			
		    	   			global.m_artikel.add(a);
		    	   		}
		    	   	}    // Ende for			   		
			   		
			   		
			  		} catch (JSONException e1) {
			  			ResultStatus = "ERROR";
						Xname        = "Fehler bei parsing-rpdata " + e1.toString();			
			  		}
		}	
		
		// Posted on every path, so the dialog is always closed.
		handler.sendEmptyMessage(0);

		
	}

	/**
	 * Bound to the thread that runs onCreate, so handleMessage may update views.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	    	
	    	int anzrec = global.m_artikel.size();
	    	if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
	    	progressdia.dismiss();
	    	
	    	// When Xname is the literal "null", the title falls back to global.Kdname.
	    	if (ResultStatus.equals("OK")) {

	    		// Menuezeile Kundenname
	    		if (Xname.equals("null")) setTitle(global.Kdname); else setTitle(Xname);
	    		
	    		// Wenn kein einziger Satz gefunden, Kommentar-Popup darstellen und zurueck ins Hauptmenue
	        	if (anzrec == 0) { 
	        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
	        		finish(); 
	        	// ansonsten Artikel in den Adapter kopieren 
	        	} else {
	        		// Wenn SettingMaxRowFetch erreicht, Warnung einblenden
	        		if ((global.aktrecord == -1) && (anzrec == global.SettingMaxRowFetch) ) {  
	        			// aktrecord is -1 here after a row tap in the invoice list, so the warning
	        			// shows whenever the line count equals the limit.
	        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched) + " (" + String.valueOf(anzrec) + ")", Toast.LENGTH_LONG).show();	
	        		}
	        	
	        		// Lines are copied on every fetch because onCreate renewed the list.
	        		m_adapter.notifyDataSetChanged();
	        		for (int i=0; i<anzrec;i++) m_adapter.add(global.m_artikel.get(i));
	        		m_adapter.notifyDataSetChanged();
	        		// 0 marks the data as loaded for rechnungen, whose onCreate then reuses
	        		// global.m_rechnungen if it is recreated.
	        		global.aktrecord = 0;
	        	}
	    	
	    	} else {
	    		showError();
	    	}
	         
	    }
	};

	@Override
	protected void onResume() { 
	    super.onResume();
	    // The screen is kept on while this activity is in front only if SettingDisplayWakeOff is
	    // 1; onPause clears the flag.
	    if (global.SettingDisplayWakeOff == 1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
	    global.ClearLED(getApplicationContext());
	}

	
	@Override
	protected void onPause() {
	    super.onPause();
	    if (global.SettingDisplayWakeOff == 1) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	    global.LEDLightOn(getApplicationContext());
	}

	//****************************************************
	// OnClick via Custom-Click-Listener
	// nicht genutzt
	//****************************************************
	@Override
	public void OnCustomClick(final View v, int position) {
	}
	// URL zusammenstellen (id bestimmt die Abfrageart)
	public String getURL(String id) throws UnsupportedEncodingException {

		
		// Adds to the shared parameters the invoice's origin, date, customer number with "-"
		// removed, and anr, e.g. kdnr "-4711 " becomes "4711".
		String outurl = getResources().getString(R.string.basedataurl);
		outurl = outurl + "?id="  + id;											//  Abfrageart
		outurl = outurl + "&maxrec="  + global.SettingMaxRowFetch;				//  maximale Satzanzahl
		outurl = outurl + "&kdnr="  + (global.SettingKdGroup.equals("J") ? "G" : "") + global.SettingKdnr;			// Kundennummer		    
		outurl = outurl + "&pwd=" + URLEncoder.encode(global.SettingPwd1,"iso-8859-1");		// Passwort                             
		outurl = outurl + "&scode=" + global.SettingCode;						// Geraetenummer		    
		outurl = outurl + "&telid=" + global.getPhoneID(getApplicationContext());			// Telefon-eindeutige Nummer 
		outurl = outurl + "&tabid=" + r.herkunft.trim();						// Rechnungsherkunft trimmen
		outurl = outurl + "&sdate=" + rechdat;									// Rechnungsdatum YYYYMMDD
		outurl = outurl + "&rekdnr=" + r.kdnr.replace("-","").trim();			// Rechnungskundennummer
		outurl = outurl + "&anr=" + r.anr.trim();								// Abrechnungsnummer
		
		return outurl;
	} 
	
	//****************************************************
	// Fehler-dialog anzeigen
	//****************************************************
	public void showError() {
	
		// Fehler anzeigen und nach Druck auf Button Exit		
		AlertDialog.Builder errdialog = new AlertDialog.Builder(this); 
		// Uses the local ResultStatus and Xname. The dialog cannot be cancelled, so its button is
		// the only way back, and it finishes the activity.
		errdialog.setTitle("  " + ResultStatus)
		.setMessage(Xname)
		.setCancelable(false)
 		.setNeutralButton(getResources().getString(R.string.text_zurueck), new DialogInterface.OnClickListener() {
 		public void onClick(DialogInterface dialog, int id) {
 			finish();						// Activity beenden (Rueckkehr zum Funktionsmenue)
 		    }
 		   }).create();
		errdialog.show();
	
	}


	//********************************************************
	//*                    ArrayAdapter-Klasse       
	//********************************************************
	// Satzfarbe (schwarz), Bezeichnung (weiss)
	// VK: Kz akt (gelb), Kz Pfand K (cyan), Kz Pfand S (gruen)
	// Zeilen ohne Artikelnummer grau, nur mit Bezeichnung
	private class ArtikelAdapter extends ArrayAdapter<Artikel> {

        private OnCustomClickListener callback;
		/**
		 * callback goes to each row's listener, so taps reach the empty OnCustomClick.
		 */
		private ArtikelAdapter(Context context, int textViewResourceId, ArrayList<Artikel> items, OnCustomClickListener callback ) {
			super(context, textViewResourceId, items);
			this.callback = callback;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
						
			// Items come from global.m_artikel by position, so the adapter count must match that
			// list.
			Artikel o = global.m_artikel.get(position);
			ArtikelViewHolder holder;
			
			if (convertView == null) {
				
				LayoutInflater vi = (LayoutInflater)rechpos.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (vi == null) throw new AssertionError();
				convertView = vi.inflate(R.layout.rechpos_row, null);
				holder = new ArtikelViewHolder();
				holder.bez = (TextView) convertView.findViewById(R.id.rechpos_bez);
				holder.nr = (TextView) convertView.findViewById(R.id.rechpos_nr);
				holder.menge_va = (TextView) convertView.findViewById(R.id.rechpos_menge);
				holder.vk = (TextView) convertView.findViewById(R.id.rechpos_vk);
				holder.zeilenwert = (TextView) convertView.findViewById(R.id.rechpos_zeilenwert);
			
				convertView.setTag(holder);
				// setOnClickListener below makes the view clickable again; taps then reach the
				// empty OnCustomClick.
				convertView.setClickable(false);		// nicht klickbar
										
			} else {
					holder = (ArtikelViewHolder) convertView.getTag();
			}
					    
			if ( o != null ) {
				
				// Columns ausblenden, wenn die Nummer fehlt
				if ( (o.nr.equals("null") || o.nr.equals(""))) {
					// Lines whose number is empty or "null" show only the description, in light
					// gray on dark gray, with every other column hidden.
					holder.bez.setText(o.bez);	
					holder.bez.setTextColor(Color.LTGRAY);
					holder.nr.setVisibility(View.GONE);	    
					holder.menge_va.setVisibility(View.GONE);
					holder.vk.setVisibility(View.GONE);	
					holder.zeilenwert.setVisibility(View.GONE);	
					convertView.setBackgroundColor(Color.DKGRAY);
				} else {
					// Visibility, background and text colors are all reset, because a recycled
					// view may come from a description-only line.
					holder.nr.setVisibility(View.VISIBLE);	    
					holder.menge_va.setVisibility(View.VISIBLE);
					holder.vk.setVisibility(View.VISIBLE);	
					holder.zeilenwert.setVisibility(View.VISIBLE);	
					convertView.setBackgroundColor(Color.BLACK);
					holder.nr.setText(o.nr);
					holder.bez.setTextColor(Color.WHITE);
					holder.bez.setText(o.bez);
					if (o.va.equals("null")) {
						// A variant of "null" leaves quantity, price and line value empty.
						holder.menge_va.setText("");
						holder.vk.setText("");
						holder.zeilenwert.setText("");
					} else {
						// Quantity text: inh "1" gives w and va; w "1" gives inh and va; otherwise
						// both, e.g. w "6", inh "12", va "X" gives "6 x 12 X".
						if (o.inh.equals("1")) {
							holder.menge_va.setText(o.w + " " + o.va);   // nur 1 Inhalt
						} else {
							if (o.w.equals("1")) {
								holder.menge_va.setText(o.inh + " " + o.va);	   // nur 1 Gebinde
							} else {
								holder.menge_va.setText(o.w + " x " + o.inh + " " + o.va);
							}
						}
						
						holder.vk.setText(o.vk);								
						// The price is reset to white, then overridden in order, so kzpf "K"
						// (cyan) or "S" (green) wins over kzakt "A" (yellow).
						holder.vk.setTextColor(Color.WHITE);
						if (o.kzakt.equals("A"))   holder.vk.setTextColor(Color.YELLOW);
						if (o.kzpf.equals("K"))    holder.vk.setTextColor(Color.CYAN);
						if (o.kzpf.equals("S"))    holder.vk.setTextColor(Color.GREEN);
						if (o.ihs.equals("null")) {
							holder.zeilenwert.setText("");
						} else {
							holder.zeilenwert.setText(o.ihs);
						}
						// A line value containing "-" shows green and all others white; the color
						// is set on each bind for recycled views.
						if (o.ihs.contains("-")) { holder.zeilenwert.setTextColor(Color.GREEN); } else { holder.zeilenwert.setTextColor(Color.WHITE);  }
					}
				}
							
			}
			
			// A new listener is set on each bind, so a recycled view reports its current position.
			convertView.setOnClickListener(new CustomOnClickListener( callback, position ));
					
			return convertView;
		}

	}
	
	/**
	 * Caches a line's TextViews so getView skips findViewById for recycled views.
	 */
	private static class ArtikelViewHolder {
		TextView bez;		
		TextView nr;		
		TextView menge_va;
		TextView vk;
		TextView zeilenwert;
	}
	
	
	@Override
	protected void onDestroy() {
		// If the dialog is closed here mid-fetch, handler later returns early because isDestroyed
		// is true.
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
