/*
 * Lists the article positions of one open item picked on the op screen. onCreate takes the entry
 * at global.rechrecord from global.m_rechnungen, turns its date into the sdate parameter, binds a
 * new empty global.m_artikel to the list and starts run() on a background thread. run() fetches
 * JSON with request id 61, fills global.m_artikel, sets global.ResultStatus and global.Kdname,
 * then messages the handler, which on the UI thread shows the rows, a toast or an error dialog and
 * sets global.aktrecord to 0. Rows are display only and taps do nothing.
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

/***********************

 op_rechpos.java: Auflisting aller ArtikelPos im Beleg 

************************/

public class op_rechpos extends ListActivity implements OnCustomClickListener,Runnable {
 private ProgressDialog progressdia;
	private ArtikelAdapter m_adapter = null;

	/**
	 * Set in onCreate from global.m_rechnungen; getURL reads its customer number and document
	 * number.
	 */
	private Rechnung r;	// Eintrag Offener Posten
	/**
	 * Document date as YYYYMMDD, sent as sdate.
	 */
	private String rechdat;
		
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there. Unlike op, it fills
	 * the adapter on every successful message, because each onCreate starts with an empty list and
	 * a new fetch.
	 */
	private Handler handler = new Handler() {
		// Verarbeitung nach Ende Hintergrund-Task (Datum-Abruf)
        public void handleMessage(Message msg) {
            int anzrec = global.m_artikel.size();                              
            
            if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
            progressdia.dismiss();	// Sanduhr ausblenden
            
            if (global.ResultStatus.equals("OK"))	{	// kein Fehler bei Abruf
            	// Position gefunden
        		op_rechpos.this.setTitle(global.Kdname);
            	// No positions closes the screen after a toast.
            	if (anzrec==0){	// kein Eintrag gefunden
            		Toast.makeText(getApplicationContext(),getResources().getString(R.string.text_gotnoData),
            				Toast.LENGTH_LONG).show(); 
            		finish();	// und zurück zum Eingangsbildschirm
            	}
            	else {
            		// A count equal to SettingMaxRowFetch means the server list may be cut off;
            		// the rows are still shown after the toast.
            		if (global.aktrecord==-1 && anzrec==global.SettingMaxRowFetch) {
            			// es wurden mehr Daten gefunden als angezeigt werden sollen
            			// => Hinweisausdruck
                    	Toast.makeText(getApplicationContext(),getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")",
                			Toast.LENGTH_LONG).show(); 	
            		}
            		
             		// run() gave global.m_artikel a new list, so the adapter's own list from
             		// onCreate gets the rows one by one; getView reads global.m_artikel at the
             		// same index.
             		m_adapter.notifyDataSetChanged();
                    for (int i=0;i<anzrec;i++) m_adapter.add(global.m_artikel.get(i));
                    m_adapter.notifyDataSetChanged();
                    	
                    // verweis auf aktuelle Anzahl bereits gelesener Datansztze (fuer auto-scroll)
                    global.aktrecord = 0;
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
        
        setContentView(R.layout.rechpos);
        
		// RechPos-Eintrag zu Indexposition global.rechrecord ermitteln
		// (Eintraege in offene Posten = global.m_rechnungen)
		r = global.m_rechnungen.get(global.rechrecord);
		// Needs a valid global.rechrecord and an r.datum of at least 10 characters with two-digit
		// day at 0, month at 3 and four-digit year at 6; these three pieces are joined as
		// YYYYMMDD.
		rechdat = r.datum.substring(6, 10)+r.datum.substring(3, 5)+r.datum.substring(0, 2);
        
        TextView title = (TextView) findViewById(R.id.rechpos__titel);
        String titel = getResources().getString(R.string.text_rechnungspositionen);
        // The title shows the document number of the chosen entry.
        title.setText(" "+titel+"  "+
		 getResources().getString(R.string.text_rechnr) +" "+r.nr);
     
        // Liste zur Anzeige global.m_artikel
        global.m_artikel = null;
        // A new empty list every time, so positions are always fetched anew and never mixed with
        // an earlier document.
        global.m_artikel = new ArrayList<Artikel>();
        this.m_adapter = new ArtikelAdapter(this, R.layout.rechpos_row, global.m_artikel,this);
        setListAdapter(this.m_adapter);
	    // Stays up until the handler or onDestroy dismisses it.
	    progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
        // Start Hintergrund-Task
	    Thread threadrechpos = new Thread(op_rechpos.this);
	    threadrechpos.start();
    
    }
    
	// Hintergrund-Task
	public void run() {
	int i;
       	JSONObject json = null;		
 
		try {
			// Request id 61 asks for the positions of one document; getURL adds sdate, rekdnr and
			// anr from r.
			json = global.getJSONfromURL(getURL("61"));
		} catch (UnsupportedEncodingException e1) {
			global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+e1.toString(); e1.printStackTrace();
		}

		if (global.ResultStatus.equals("OK")) { // base data vorhanden
             /*
             		{"rpresult":[{"status":"OK","text":"..."}],
               		"rpdata":[{"M":"","NR":"cat6utp-p","BEZ":"utp patchkabel","I":"","VA":"laufmeter","VK":"0,369","A":"","P":"P","Z":"0,369"},
               		{"M":"","NR":"112766","BEZ":"kopf","I":"1","VA":"Stck","VK":"14,300","A":"","P":"P","Z":"14,300"},
               		{"M":"","NR":"123595","BEZ":"32DB BLAU","I":"","VA":"Stueck","VK":"1,260","A":"A","P":"P","Z":"12,600"},
               		{"M":"","NR":"104047","BEZ":"hauselekw:2 x 16mmÂ² H05V-K versorungsleitung","I":"100","VA":"MTR","VK":"3,220","A":"","P":"P","Z":"3,220"}]}
               */	        

			try {
				JSONArray rpresult = null;
	            if (json != null) {
	            	rpresult = json.getJSONArray("rpresult");
	            }
	            JSONObject e = null;
	            if (rpresult != null) {
	            	e = rpresult.getJSONObject(0);
	            }
	            if (e != null) {
	                 // The first rpresult entry overwrites status and text; the text becomes the
	                 // screen title.
	                 global.ResultStatus = e.getString("status");
	                 global.Kdname = e.getString("text");
				}
			} catch (JSONException e) {
				global.ResultStatus="ERROR"; global.Kdname="Fehler bei parsing-rpresult "+e.toString();
			}
		}

		if (global.ResultStatus.equals("OK")) { // daten vorhanden
			// Replaced by a new list, so the rows later added to the adapter go into the adapter's
			// own list from onCreate.
			global.m_artikel = new ArrayList<Artikel>();

			int anzrec = 0;

			try {
				JSONArray rpdata = null;
				if (json != null) {
					rpdata = json.getJSONArray("rpdata");
				}

				if (rpdata != null) {
					anzrec = rpdata.length(); // Anzahl gefundener Daten
				}

				// With the cap, the handler can read a count equal to the maximum as a cut-off
				// list.
				if (anzrec > global.SettingMaxRowFetch) {
					anzrec = global.SettingMaxRowFetch; // begrenzen auf Maximum
				}

				for (i = 0; i < anzrec; i++) {
					JSONObject e = null;
					if (rpdata != null) {
						e = rpdata.getJSONObject(i);
					}
					if (e != null) {
						Artikel a = new Artikel(global.format2Inh(e.getString("M")).trim(), e
								.getString("NR").trim(),
								e.getString("BEZ").replace("  ", " ").replace("  ", " "), global.format2Inh(e.getString("I")).trim(),
								e.getString("VA"), global.format2Price(e.getString("VK")),
								"", e.getString("A"), e.getString("P"),
								global.format2umsatz(e.getString("Z")), "", "","", "");
						global.m_artikel.add(a);
					}
				}
			} catch (JSONException e) {
				// A parse error keeps the rows read so far, but the handler then shows only the
				// error dialog.
				global.ResultStatus="ERROR"; global.Kdname="Fehler bei parsing-rpdata "+e.toString();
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


// ------------------------------------------------------------------------------------
 // Klick auf Rechnungsposition: keine Aktion
 @Override
 public void OnCustomClick(final View v, int position) {
 }


 //--------- Datenbankzugriff -----------------------------------------------------------------

 public String getURL(String id) throws UnsupportedEncodingException {
 	// Same base as op.getURL plus the document: sdate is rechdat, rekdnr is r.kdnr with each "-"
 	// removed, so the leading "-" that hides the header in op is not sent, and anr is r.nr
 	// trimmed. Only the password is URL-encoded.
 	String outurl = "";
 	
 	outurl = getResources().getString(R.string.basedataurl);
 	outurl += "?id="+id;
 	outurl += "&maxrec="+global.SettingMaxRowFetch;
 	outurl += "&kdnr="+(global.SettingKdGroup.equals("J") ? "G":"" )+global.SettingKdnr;
 	outurl += "&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
 	outurl += "&scode="+global.SettingCode;
 	outurl += "&telid="+global.getPhoneID(getApplicationContext());
 	outurl += "&sdate="+rechdat;
 	outurl += "&rekdnr="+r.kdnr.replace("-","").trim();
 	outurl += "&anr="+r.nr.trim();
 	return outurl;
 }
 
 	// ------------------------------------------------------------------------------------
 	// **********************************************
 	private class ArtikelAdapter extends ArrayAdapter<Artikel> {

	/**
	 * Receives row taps; here the activity, whose OnCustomClick does nothing.
	 */
	private OnCustomClickListener  callback;
	
 	    	 private ArtikelAdapter(Context context, int textViewResourceId, ArrayList<Artikel> items,OnCustomClickListener Callback) {
 	                 super(context, textViewResourceId, items);
 	                 this.callback = Callback;
 	         }
 	 
 	         /**
 	          * Reuses convertView through the holder in its tag; because views are recycled,
 	          * visibility, background and colours are set in both row branches.
 	          */
 	         public View getView(int position, View convertView, ViewGroup parent) {
 	                 View v = convertView;
 	                 ArtikelViewHolder holder;
 	         
 	                // Rows are read from global.m_artikel, not from the adapter's own list, by the
 	                // same position.
 	                Artikel o = global.m_artikel.get(position);
 	                         if (v == null) {
 	                                // inflater - bindet viewholder an sub-layout in main-layout
 	                        	 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	                        	 if (vi == null)
 	         	                    throw new AssertionError();
 	                                 v = vi.inflate(R.layout.rechpos_row, null);
 	                                 // keine add Listener moeglich!
 	                                 holder = new ArtikelViewHolder();
 	                                 holder.bez = (TextView) v.findViewById(R.id.rechpos_bez);
 	                                 holder.nr = (TextView) v.findViewById(R.id.rechpos_nr);
 	                                 holder.menge_va = (TextView) v.findViewById(R.id.rechpos_menge);
 	                                 holder.vk = (TextView) v.findViewById(R.id.rechpos_vk);
 	                                 holder.zeilenwert = (TextView) v.findViewById(R.id.rechpos_zeilenwert);
 	     
 	        						v.setTag(holder);
 	        						v.setClickable(false);    
 	                         }
 	                         else holder = (ArtikelViewHolder) v.getTag();
 	                        
 	                if (o != null) {
 	                         // An article number that is empty or the text "null" marks a
 	                         // text-only line: only the description shows, grey on dark grey.
 	                         if (o.nr.equals("null") || o.nr.equals(""))
 	                         {
 	                           		holder.bez.setText(o.bez);
 	                          	holder.bez.setTextColor(Color.LTGRAY);	// Artikelbezeichnung grau
 	                           	holder.nr.setVisibility(View.GONE);  // Text Artikelnr.+Preis
 	                           	holder.menge_va.setVisibility(View.GONE);
 	                           	holder.vk.setVisibility(View.GONE);
 	                           	holder.zeilenwert.setVisibility(View.GONE);
 	                            	v.setBackgroundColor(Color.DKGRAY);
 	                        }
 	                         else {
 	                          // The fields hidden for text-only lines are shown again here, since
 	                          // this view may have held such a line before.
 	                          holder.nr.setVisibility(View.VISIBLE);  // Text Artikelnr.+Preis
 	                          holder.menge_va.setVisibility(View.VISIBLE);
 	                          holder.vk.setVisibility(View.VISIBLE);
 	                          holder.zeilenwert.setVisibility(View.VISIBLE);
 	                          v.setBackgroundColor(Color.BLACK);
 	                         
 	                           	holder.nr.setText(o.nr);
 	                           	holder.bez.setTextColor(Color.WHITE);
 	            				holder.bez.setText(o.bez);
 	            				
 	            				// When va is "null", the quantity, price and line value are left
 	            				// blank.
 	            				if (o.va.equals("null")) {
 	            					holder.menge_va.setText("");
 	            					holder.vk.setText("");
 	            					holder.zeilenwert.setText("");
 	            				}
 	            				else {
 	            					
 	            					// Quantity text: inh "1" gives w and va, such as "3 Stck"; w
 	            					// "1" gives inh and va, such as "10 Stck"; otherwise both,
 	            					// such as "3 x 10 Stck".
 	            					if (o.inh.equals("1"))   holder.menge_va.setText(o.w+" "+o.va); 
 	            					else {
 	            						if (o.w.equals("1")) holder.menge_va.setText(o.inh+" "+o.va);
 	            						else holder.menge_va.setText(o.w+" x "+o.inh+" "+o.va);
 	            					}

 	            					
 	            					holder.vk.setText(o.vk);
 	 	                          	// White first, then later checks win: kzpf K gives cyan and S
 	 	                          	// gives green, both over the yellow for kzakt A.
 	 	                          	holder.vk.setTextColor(Color.WHITE);
 	 	                           	if (o.kzakt.equals("A")) holder.vk.setTextColor(Color.YELLOW);
 	 	                          	if (o.kzpf.equals("K")) holder.vk.setTextColor(Color.CYAN);
 	 	                           	if (o.kzpf.equals("S")) holder.vk.setTextColor(Color.GREEN);
 	            					
 	            					// An ihs of the text "null" leaves the line value blank.
 	            					if (o.ihs.equals("null")) {
 	 	                            		holder.zeilenwert.setText("");
 	            					}
 	     	                        else holder.zeilenwert.setText(o.ihs);
 	     	                           	// bei Haben-Buchung (negativer IH) Wert gruen anzeigen !
 	     	                           	if (o.ihs.contains("-")) holder.zeilenwert.setTextColor(Color.GREEN);
 	     	                          	else holder.zeilenwert.setTextColor(Color.WHITE); 
 	            				}
 	            				
 	            				
 	                        }
 	                         }

		  				 // add click listiner to row view (alternativ auch auf referenzierte unterelemente moeglich)
 	                 v.setOnClickListener(new CustomOnClickListener(callback,position));
 	                 return v;
 	         }
 	         
 	 }
 	 
 	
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
 
 private static class ArtikelViewHolder {
        TextView bez,menge_va,nr,vk,zeilenwert;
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
