/*
 * Shows the invoice list for the configured customer and date range, fetched as JSON on a worker
 * thread, with gross and net totals in the footer. onCreate binds the adapter, opens a progress
 * dialog and starts run. When global.aktrecord is -1, run refills global.m_rechnungen and the
 * global sums, then posts to handler. On the UI thread, handler closes the dialog, shows the
 * totals or an error dialog, copies the rows into the adapter and sets aktrecord to 0. Tapping a
 * row stores its index in global.rechrecord, sets aktrecord back to -1 and opens rechpos.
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

public class rechnungen extends ListActivity implements OnCustomClickListener, Runnable {

	private RechnungAdapter m_adapter = null;
	private TextView footer;		// Summenfeld Brutto
	private TextView footer_netto;	// Summenfeld Netto
 
	private ProgressDialog progressdia;
	/**
	 * Labels from settings1_abhzuf_array: run uses index 0 when a record's AZ is "Z" and index 1
	 * for any other value, so the array needs at least two entries.
	 */
	String[] vkarten;
	/**
	 * Label put before the customer number in each row header; it is loaded in onCreate, before
	 * any row is drawn.
	 */
	private String TextKdnr = "";
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.rechnungen);
        vkarten = getResources().getStringArray(R.array.settings1_abhzuf_array);

        TextView title = (TextView) findViewById(R.id.rechnungen_titel);
        // In group mode (SettingKdGroup "J") the first character of the resource text is replaced
        // by "G-"; otherwise it is just dropped, e.g. "Xabc" gives "G-abc" or "abc".
        String titel = ( global.SettingKdGroup.equals("J") ? "G-" : "") + getResources().getString(R.string.funcmenue_text_rechnungen).substring(1);
       	titel = titel + "    " + global.sel_vondat + " - " + global.sel_bisdat;
        title.setText(" " + titel);
		
        TextKdnr = getResources().getString(R.string.text_kdnr);
        
		footer = (TextView) findViewById(R.id.rechnungen_summe);
		footer_netto = (TextView) findViewById(R.id.rechnungen_summe_netto);
		
		if (global.aktrecord == -1) {
			// nur bei Neulesen die globale Liste zuruecksetzen
			global.m_rechnungen = null;
			global.m_rechnungen = new ArrayList<Rechnung>();
		}
		// When aktrecord is not -1, the adapter is bound to the list kept from the last fetch, so
		// rows appear without a new request.
		this.setListAdapter(this.m_adapter = new RechnungAdapter(this, R.layout.rechnungen_row, global.m_rechnungen, this));
		
		// JSON-Request starten...
        progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
		// The request runs off the UI thread; run touches no views and reports back only through
		// handler.
		Thread threadrechnungen = new Thread(this);
		threadrechnungen.start(); 

	}
	
	/**
	 * Runs on the worker thread. It sends query 5, checks the status block in rpresult, then
	 * parses rpdata into a new global.m_rechnungen and the sums. Any failure leaves ResultStatus
	 * "ERROR" with its message in global.Kdname. Every path ends by posting message 0, so the
	 * dialog is closed after errors too.
	 */
	public void run() {
		
		JSONObject json = null;
		JSONObject e = null;
		

		if (global.aktrecord == -1) {
			
									// aktrecord <> -1: Daten schon in global, es muss nix erneut gelesen werden			
			try {
				// Connection errors land in global.ResultStatus and global.Kdname, which the next
				// check reads.
				json = global.getJSONfromURL(getURL("5"));		// Abfrage Rechnungs-Liste 
			} catch (UnsupportedEncodingException e1) {
				global.ResultStatus = "ERROR";
				global.Kdname       = "Fehler bei URL-Encoding " + e1.toString();
				e1.printStackTrace();
			}
			
			// Status aus dem Wurzelblock lesen (bei ungueltigen Daten ist status ungleich OK)
			if (global.ResultStatus.equals("OK")) {
				try {
					
					JSONArray rpresult = null;
					// If json is null, rpresult and e stay null, and the status left by the
					// request is kept.
					if (json != null) rpresult = json.getJSONArray("rpresult");
					e = null;
					// Only the first rpresult entry is read; its status and text replace the
					// global ones, so a rejected request shows the server's status and message.
					if (rpresult != null) e = rpresult.getJSONObject(0);
					
					if (e != null) {
						global.ResultStatus   = e.getString("status");    // Ergebnis-Status (OK/ERROR)
						global.Kdname         = e.getString("text");      // Kundenname oder Fehlertext
					}	
					
				} catch (JSONException e1) {
					global.ResultStatus = "ERROR";
					global.Kdname       = "Fehler bei parsing-rpresult " + e1.toString();
				}	
			}
			
			// Wenn ResultStatus jetzt immer noch OK, dann datensaetze parsen ...
			if (global.ResultStatus.equals("OK")) {
				// A new list is made on each fetch, so the list bound to the adapter in onCreate
				// only gets rows through the copy in handler.
				global.m_rechnungen = new ArrayList<Rechnung>();
				try {
			   		
					// JSON-Array  Rechnungsliste
					JSONArray rpdata = null;
					if (json != null) rpdata = json.getJSONArray("rpdata");
					
			    	int anzrec = 0;
					// Example: 150 records with SettingMaxRowFetch 100 parse only the first 100;
					// handler then sees exactly 100 and shows the limit warning.
					if (rpdata != null) anzrec = rpdata.length();			// Anzahl Satze im Array
			    	
					// evtl. mehr Saetze erhalten wie eingestellt ?
					// dann nur SettingMaxRowFetch iterieren		
			    	if (anzrec > global.SettingMaxRowFetch) anzrec = global.SettingMaxRowFetch;
			    	// The totals live in global and are reset here, or they would pile up across
			    	// fetches.
			    	global.bruttosumme = 0;			// Summenfelder zuruecksetzen
			    	global.summe = 0;

			    	for (int i=0;i<anzrec;i++) {
			    		       
		    	   		if (rpdata != null) e = rpdata.getJSONObject(i);
				    
		    	   		if (e != null) {
		    	   			
		    	   			// Rechnung in global.m_rechnungen eintragen
		    	   			String abzuf;
		    	   			// Every key is read with getString, so a missing key throws
		    	   			// JSONException and ends the loop; rows parsed so far stay, but the
		    	   			// status becomes ERROR.
		    	   			if (e.getString("AZ").equals("Z")) abzuf = vkarten[0]; else abzuf = vkarten[1];
		    	   			// Net is trimmed and gross is not. Both keep the formatted text, while
		    	   			// the sums below use the raw B and N strings.
		    	   			Rechnung a = new Rechnung (e.getString("KDNR"),
		    	   						               e.getString("H"),   
		    	   				                       e.getString("NR"),
		    	   				                       e.getString("ANR"),
		    	   				                       global.getDBDate(e.getString("D")),
		    	   				                       global.getDBTime(e.getString("D")),
		    	   				                       abzuf,
		    	   				                       e.getString("Z"),
		    	   				                       global.format2umsatz(e.getString("N")).trim(),
		    	   				                       global.format2umsatz(e.getString("B")),
		    	   				                       "",
		    	   				                       "",
		    	   				                       "");
		    			    	global.m_rechnungen.add(a);
		    			    	
		    			    	//Summenfeld aufaddieren
		    			    	float poswert = 0;
		    			    	// A value Float.valueOf cannot parse counts as 0: the row is still
		    			    	// listed but adds nothing. E.g. B "12.50" adds 12.5, and B "" adds
		    			    	// 0.
		    			    	try { poswert =  Float.valueOf(e.getString("B")); } catch (Exception e1) {};
		    			    	global.bruttosumme = global.bruttosumme + poswert;
		    			    	poswert = 0;
		    			    	try { poswert =  Float.valueOf(e.getString("N")); } catch (Exception e1) {};
		    			    	global.summe = global.summe + poswert;
		    	   	   		}
		    	   				    	   				                       
		    	   	}    // Ende for
		    	   	      	            
				} catch (JSONException e1) {
					global.ResultStatus = "ERROR";
					global.Kdname       = "Fehler bei parsing-rpdata " + e1.toString();
					
				}
				  
			}
		}
		// Also posted when aktrecord is not -1, so a reused list still passes through handler,
		// which then only sets the title and footer.
		handler.sendEmptyMessage(0);
		
	}

	/**
	 * Created on the thread that runs onCreate, so handleMessage runs on the UI thread, where
	 * views may be changed.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	    	
	    	int anzrec = global.m_rechnungen.size();
	    	if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
	    	progressdia.dismiss();
	    	
	    	if (global.ResultStatus.equals("OK")) {
	    		setTitle(global.Kdname);			// Menuezeile Kundenname
	        	
	        	// %,.2f gives two decimals with default-locale grouping, e.g. 1234.5 shows as
	        	// 1,234.50 in an English locale.
	        	footer.setText(String.format("%,.2f",global.bruttosumme));       // summenfelder in Fusszeile	    	
	        	footer_netto.setText(String.format("%,.2f",global.summe));
	        	
	    		// Wenn kein einziger Satz gefunden, Kommentar-Popup darstellen und zurueck ins Hauptmenue
	        	if (anzrec == 0) { 
	        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
	        		finish(); 
	        	// ansonsten Rechnungen in den Adapter kopieren 
	        	} else {
	        		// Wenn SettingMaxRowFetch erreicht, Warnung einblenden
	        		if ( (global.aktrecord == -1) && (anzrec == global.SettingMaxRowFetch) ) {
	        			// Summenzeile wieder loeschen
	            		footer.setText("");       
	    	        	footer_netto.setText("");
	    	        	// At the limit, the list and totals may be incomplete, so the totals are
	    	        	// blanked. The toast adds the count, e.g. " (100)".
	    	        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched) + " (" + String.valueOf(anzrec) + ")", Toast.LENGTH_LONG).show();	
	        		}
	        		
	        		// Rows are copied only after a fresh fetch; a reused list was already handed
	        		// to the adapter in onCreate.
	        		if (global.aktrecord == -1) {
	        			m_adapter.notifyDataSetChanged();
	        			// getView reads global.m_rechnungen by position, so the adapter's items
	        			// must keep that list's order and count.
	        			for (int i=0; i<anzrec;i++) m_adapter.add(global.m_rechnungen.get(i));
	        			m_adapter.notifyDataSetChanged();
	        			// 0 marks the list as loaded, so recreating this screen skips the request
	        			// until a row tap sets -1 again.
	        			global.aktrecord = 0;
	        		}  	        		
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
	    // 1; onPause clears the flag again.
	    if (global.SettingDisplayWakeOff == 1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	    // ClearLED here is paired with LEDLightOn in onPause.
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
	//****************************************************
	@Override
	public void OnCustomClick(final View v, int position) {

		
		// Zeile einfaerben
		v.setBackgroundColor(Color.DKGRAY);

		// Vibration und Klick  
		global.vibrate_short(getApplicationContext());
		// The row was darkened first; the delayed post below restores it, giving brief tap
		// feedback while rechpos starts.
		global.playclick(getApplicationContext());

		// RechnungsPositionen anzeigen
		global.rechrecord = position;
		global.aktrecord = -1;		// damit komplett neu gelesen wird
		// rechpos reads global.rechrecord to pick the invoice, so position must be the index in
		// global.m_rechnungen.
		Intent myIntent = new Intent(v.getContext(), rechpos.class);
		startActivity(myIntent);
		
		// nach 150 ms wieder in Ursprungsfarbe zurueckfaerben
	    final Handler handler = new Handler();
		// The Runnable runs on the UI thread after 150 ms and sets the background back to black.
		handler.postDelayed(new Runnable() {		
			   @Override
			   public void run() {
			   v.setBackgroundColor(Color.BLACK);
			   }
			}, 150);
		 
	}
	
	// URL zusammenstellen (id bestimmt die Abfrageart)
	public String getURL(String id) throws UnsupportedEncodingException {

		// Parameters are added in a fixed order, and only the password is URL-encoded
		// (ISO-8859-1). Group mode puts G before the customer number, e.g. 123 becomes G123.
		String outurl = getResources().getString(R.string.basedataurl);
		outurl = outurl + "?id="  + id;												//  Abfrageart
		outurl = outurl + "&maxrec="  + global.SettingMaxRowFetch;					//  maximale Satzanzahl
		outurl = outurl + "&kdnr="  + (global.SettingKdGroup.equals("J") ? "G" : "") + global.SettingKdnr;			// Kundennummer		    
		outurl = outurl + "&pwd=" + URLEncoder.encode(global.SettingPwd1,"iso-8859-1");		// Passwort
		outurl = outurl + "&scode=" + global.SettingCode;							// Geraetenummer		    
		outurl = outurl + "&telid=" + global.getPhoneID(getApplicationContext());	// Telefon-eindeutige Nummer 
		outurl = outurl + "&sdate=" + global.sel_dtosvondat;						// von-Datum
		outurl = outurl + "&edate=" + global.sel_dtosbisdat;						// bis-Datum
		
		return outurl;
	
	} 
	
	//****************************************************
	// Fehler-dialog anzeigen
	//****************************************************
	public void showError() {
	
		// Fehler anzeigen und nach Druck auf Button Exit		
		AlertDialog.Builder errdialog = new AlertDialog.Builder(this); 
		// The dialog cannot be cancelled, so its button is the only way out, and it finishes the
		// activity.
		errdialog.setTitle("  " + global.ResultStatus)
		.setMessage(global.Kdname)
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
	// Wird von Array (global.m_rechnungen) gefuellt
	private class RechnungAdapter extends ArrayAdapter<Rechnung> {

        private OnCustomClickListener callback;
		/**
		 * callback is passed to each row's click listener, so taps reach OnCustomClick with the
		 * row position.
		 */
		private RechnungAdapter(Context context, int textViewResourceId, ArrayList<Rechnung> items, OnCustomClickListener callback ) {
			super(context, textViewResourceId, items);
			this.callback = callback;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
						
			// Items come from global.m_rechnungen, not getItem, so that list must hold an entry at
			// every position the adapter reports.
			Rechnung o = global.m_rechnungen.get(position);
			RechnungViewHolder holder;
			
			// Rows are recycled: a view is inflated once, and its TextViews are cached in a
			// RechnungViewHolder stored as its tag.
			if (convertView == null) {
				
				LayoutInflater vi = (LayoutInflater)rechnungen.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (vi == null) throw new AssertionError();
				convertView = vi.inflate(R.layout.rechnungen_row, null);
				holder = new RechnungViewHolder();
				holder.header = (TextView) convertView.findViewById(R.id.rechnungen_header);
				holder.nr = (TextView) convertView.findViewById(R.id.rechnungen_nr);
				holder.datum = (TextView) convertView.findViewById(R.id.rechnungen_datum);
				holder.zeit = (TextView) convertView.findViewById(R.id.rechnungen_zeit);
				holder.brutto = (TextView) convertView.findViewById(R.id.rechnungen_brutto);
				holder.netto = (TextView) convertView.findViewById(R.id.rechnungen_netto);
				holder.vkart = (TextView) convertView.findViewById(R.id.rechnungen_vkart);
				holder.zahlart = (TextView) convertView.findViewById(R.id.rechnungen_zahlart);
			
				convertView.setTag(holder);
				convertView.setClickable(true);		
				
			} else {
					holder = (RechnungViewHolder) convertView.getTag();
			}
					    
			if ( o != null ) {
						
				// Kundennummer mit "-" am Anfang -> header ausblenden
				if (o.kdnr.substring(0,1).equals("-")) { holder.header.setVisibility(View.GONE);
				} else {
					// A leading "-" on kdnr hides the header, so kdnr must not be empty.
					// Visibility is set in both branches because a recycled view may carry the
					// other state.
					holder.header.setText(TextKdnr + ' ' + o.kdnr);
					holder.header.setVisibility(View.VISIBLE);	
				}
				holder.nr.setText(o.nr);	
				holder.datum.setText(o.datum);	    
				holder.zeit.setText(o.zeit);	
				holder.brutto.setText(o.brutto);	
				holder.netto.setText(o.netto);
				holder.vkart.setText(o.abhzuf);
				holder.zahlart.setText(o.zahlart);
			}
			
			// A new listener is set on each bind, so a recycled view reports its current position
			// and not the one it was built for.
			convertView.setOnClickListener(new CustomOnClickListener( callback, position ));
					
			return convertView;
		}

	}
	
	/**
	 * Caches a row's TextViews so getView skips findViewById for recycled views.
	 */
	private static class RechnungViewHolder {
		TextView nr;		
		TextView datum;
		TextView zeit;
		TextView brutto;
		TextView netto;
		TextView vkart;
		TextView zahlart;
		TextView header;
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
