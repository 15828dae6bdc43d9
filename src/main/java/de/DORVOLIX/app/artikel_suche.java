/*
 * Runs a product search on a single screen. The term comes from the text field or from a barcode
 * scan, and two checkboxes can restrict it. ArtikelSuche fills the shared fields restrict, cond
 * and condtype, shows a progress dialog and starts a worker thread. That thread builds the request
 * with getURL, loads and parses the JSON into global.m_artikel, and hands back to the UI thread
 * through returnRes. returnRes opens the detail screen for one hit, the list screen for several,
 * or an error dialog. Status and message travel between these steps in global.ResultStatus and
 * global.Kdname.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class artikel_suche extends Activity {

	private EditText suchbegriff;
	/**
	 * Number of parsed rows, set by getArtikel and again by returnRes before it picks the next
	 * screen.
	 */
	private int anzrec=0;
	/**
	 * cond, condtype and restrict are written by ArtikelSuche on the UI thread and read by getURL
	 * on the worker thread, so they must be set before the thread starts.
	 */
	private String cond;
	private String condtype;
	private String viewID;
	private String restrict;
	/**
	 * Scratch buffer shared by the +, - and _ button handlers.
	 */
	private String sb;
	private String scan_cancelled;
	/**
	 * Shown by ArtikelSuche and dismissed either by returnRes or, if the screen ends first, by
	 * onDestroy.
	 */
	private ProgressDialog progressdia;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artikel_suche);
		scan_cancelled=getResources().getString(R.string.text_scan_cancelled);
		
		// Suchb. - langer Klick -> loeschen
		suchbegriff = (EditText) findViewById(R.id.artikel_suche_editText_suchbegriff);
		suchbegriff.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
		        global.vibrate_short(getApplicationContext());
		        global.playclick(getApplicationContext());
		        // Returning true consumes the long press, so the field's own long-press handling
		        // does not also run.
		        suchbegriff.setText("");
		        return true;
			}
		});
	    // OnClickListener for the button suchen
        final ImageButton searchbutton = (ImageButton) findViewById(R.id.artikel_suche_button_start);
		searchbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        // Greys the button as click feedback; the posted runnable restores the light
		        // background 80 ms later on the main thread.
		        searchbutton.setBackgroundColor(Color.rgb(128, 128, 128));
		        global.vibrate_short(getApplicationContext());
		        global.playclick(getApplicationContext());
	      		// The untrimmed text is passed on; ArtikelSuche trims only to test for emptiness.
	      		ArtikelSuche(suchbegriff.getText().toString());
	            Handler handler = new Handler();
	            handler.postDelayed(new Runnable() {
	                public void run() {
	                	searchbutton.setBackgroundColor(Color.rgb(240, 240, 240));
	                }
	            }, 80);
			}
		});	
		// OnClickListener for the button +
		final ImageButton plusbutton = (ImageButton) findViewById(R.id.artikel_suche_button_plus);
		plusbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        global.vibrate_short(getApplicationContext());
		        global.playclick(getApplicationContext());
		      		// The text is trimmed, " +" is appended and the caret is moved to the end,
		      		// e.g. "milk " becomes "milk +" with the cursor after the plus.
		      		sb = suchbegriff.getText().toString().trim();
		      		sb=sb+" +";
		      		suchbegriff.setText(sb);
		      		Editable etext = suchbegriff.getText();
		      		int cpos = suchbegriff.length();
		      		Selection.setSelection(etext, cpos);
			}
		});	
		// OnClickListener for the button -
		final ImageButton minusbutton = (ImageButton) findViewById(R.id.artikel_suche_button_minus);
		minusbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        global.vibrate_short(getApplicationContext());
		        global.playclick(getApplicationContext());
		      		sb = suchbegriff.getText().toString().trim();
		      		sb=sb+" -";
		      		suchbegriff.setText(sb);
		      		Editable etext = suchbegriff.getText();
		      		int cpos = suchbegriff.length();
		      		Selection.setSelection(etext, cpos);
			}
		});	
		// OnClickListener for the button _
		final ImageButton blankbutton = (ImageButton) findViewById(R.id.artikel_suche_button_blank);
		blankbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    global.vibrate_short(getApplicationContext());
		    global.playclick(getApplicationContext());
	      		// Unlike + and -, no space is inserted here: "milk" becomes "milk_".
	      		sb = suchbegriff.getText().toString().trim();
	      		sb=sb+"_";
	      		suchbegriff.setText(sb);
	      		Editable etext = suchbegriff.getText();
	      		int cpos = suchbegriff.length();
	      		Selection.setSelection(etext, cpos);
			}
		});	
		// OnClickListener for the button EAN
		final ImageButton bcbutton = (ImageButton) findViewById(R.id.artikel_suche_button_ean);
		bcbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        global.vibrate_short(getApplicationContext());
		        global.playclick(getApplicationContext());
		        try {
		            // Request code 0 is the one onActivityResult checks for the scan result.
		            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		            intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "PRODUCT_CODE_MODE");
		            startActivityForResult(intent, 0);
		          } catch (ActivityNotFoundException e) {
		            // Reached when no installed app handles the scan intent; IntentIntegrator then
		            // offers to install a scanner using the given title, text and yes/no labels.
		            IntentIntegrator.initiateScan(artikel_suche.this,getResources().getString(R.string.title_install_scanner),
		              getResources().getString(R.string.text_install_scanner), getResources().getString(R.string.text_ja),getResources().getString(R.string.text_nein));
		          }		
			  }
		});	
	}

	protected void onResume() {
		super.onResume();
		// wake off
		if(global.SettingDisplayWakeOff == 1) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
		// LED cleare
		global.ClearLED(getApplicationContext());
	}
	
	protected void onPause() {
		super.onPause();
		// wake off
		if(global.SettingDisplayWakeOff == 1) { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
		// LED on
		global.LEDLightOn(getApplicationContext());
	}
  
	// Barcode Auswertung
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results with any other request code are ignored.
		if (requestCode == 0) {
		      if (resultCode == RESULT_OK) {
		        String contents = intent.getStringExtra("SCAN_RESULT");
		        // The scanned code replaces the field's content and the search starts immediately,
		        // without a button press.
		        suchbegriff.setText(contents);
		        ArtikelSuche(suchbegriff.getText().toString());
		      } else if (resultCode == RESULT_CANCELED) {
		        Toast.makeText(getApplicationContext(), scan_cancelled, Toast.LENGTH_SHORT).show();
		      }
		}
	}

	
	public void ArtikelSuche(String sb){
		restrict="";
		// Aktionsartikel
		final CheckBox cba = (CheckBox) findViewById(R.id.artikel_suche_checkBox_aktion);
		// Each checked box adds one letter, so with both checked restrict is "AK".
		if (cba.isChecked()) { restrict=restrict+"A"; }
		//Kundensortiment
		final CheckBox cbk = (CheckBox) findViewById(R.id.artikel_suche_checkBox_kdsort);
		if (cbk.isChecked()) { restrict=restrict+"K"; }
		
		// A search is refused only when no box is checked and the term is blank; a checked box
		// alone allows an empty term.
		if(restrict.equals("") && sb.trim().equals("")) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.artikel_suche_text_suchberiff), Toast.LENGTH_SHORT).show(); 	
		} else {
	  		cond = sb;
	  		boolean numtextsearch=false;
	  		// Endet der Suchbegriff mit einem Punkt/Komma, wird aktueller Artikelauf bestimmte Textsuche gesucht
	  		if(cond.length()>0) {
		  		if(cond.substring(cond.length()-1,cond.length()).equals(".") || 
		  				cond.substring(cond.length()-1,cond.length()).equals(",")) {
		  			numtextsearch=true;
		  			cond = cond.substring(0,cond.length()-1); 
		  		}
		  	}  	
	  		condtype = global.Condtype(cond); // Nummern oder Textsuche
	  		if(numtextsearch) {
	  			if(condtype.equals("T"))
		  			{ cond=sb;}
	  			else 
		  			{ this.condtype="T"; }
	  		}
	  		// Passed to getURL as the id parameter of the request.
	  		viewID="2";
	  		// Replaced before the thread starts, so returnRes never sees rows from an earlier
	  		// search; getArtikel creates yet another list when the status is OK.
	  		global.m_artikel=null;
			global.m_artikel = new ArrayList<Artikel>();
			// Indeterminate dialog that stays up until returnRes or onDestroy dismisses it.
			progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
			Runnable viewArtikel = new Runnable(){
				@Override
				public void run() {
					getArtikel(viewID);
				}};
			// The network call runs off the UI thread; results come back only through
			// runOnUiThread(returnRes) at the end of getArtikel.
			Thread thread =  new Thread(null, viewArtikel, "");
			thread.start();
		}
	}
	
    public void showError() {
    	// Non-cancelable dialog whose title is the status and whose message is global.Kdname; its
    	// only button closes this screen.
    	AlertDialog.Builder errdialog = new AlertDialog.Builder(artikel_suche.this);
    	errdialog.setTitle("  "+global.ResultStatus)
	     .setMessage(global.Kdname)
	     .setCancelable(false)
	     .setNeutralButton(getResources().getString(R.string.text_zurueck),new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int id) {finish();	}
	         })
	     .create();	
    	errdialog.show();
    }

    
    //   ------------ get data -----------
	private Runnable returnRes = new Runnable() {
		public void run() {
			anzrec=global.m_artikel.size();
			// When the screen is already destroyed, onDestroy has dismissed the dialog, so no UI
			// is touched and no screen is started.
			if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
			progressdia.dismiss();
			if(global.ResultStatus.equals("OK")) { 
				if(anzrec==0) {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.text_gotnoData),Toast.LENGTH_LONG).show();
				} else {
					// A count equal to the fetch limit means getArtikel may have cut the list,
					// e.g. limit 100 with 100 rows, so the user is warned with the count.
					if(anzrec == global.SettingMaxRowFetch) { 	Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")",Toast.LENGTH_LONG).show(); }
					if(anzrec == 1) { 
						// For a single hit, record 0 is preselected and the product-info and
						// ingredient strings are cleared before the detail screen opens.
						global.aktrecord=0;
						global.produktinfostr="";
						global.setInhaltsstoffestr("");
						global.callingModule="artikel_suche";
						Intent myIntent = new Intent(artikel_suche.this, artikel_info_bestellung.class);
						startActivity(myIntent); 
					}
					else { 
						// -1 leaves no record selected for the list screen.
						global.aktrecord=-1; // nicht aktivieren
						global.callingModule="artikel_suche";
						Intent myIntent = new Intent(artikel_suche.this, artikel_liste.class);
						startActivity(myIntent); 
					}
				}
			} else { showError(); }
		}
	};

	
	// ------------- connection and parsing ----------------
    private void getArtikel(String id) {
		JSONObject json = null;
		try {json = global.getJSONfromURL(getURL(id)); 
		} catch (UnsupportedEncodingException e1) { 
			// An encoding failure in getURL sets ERROR with the message in Kdname, which skips
			// both parsing blocks and leads returnRes to showError.
			global.ResultStatus="ERROR"; global.Kdname="Fehler bei URL-Encoding "+e1.toString(); e1.printStackTrace(); }
        if(global.ResultStatus.equals("OK")) {
        	try{
                JSONArray rpresult = null;
        		// The first element of rpresult supplies status and text, overwriting ResultStatus
        		// and Kdname; a missing key throws JSONException and becomes ERROR.
        		if(json != null) {rpresult = json.getJSONArray("rpresult");}
        		final JSONObject e = (rpresult==null) ? null : rpresult.getJSONObject( 0);
        		if(e != null) { 
        			global.ResultStatus = e.getString("status");  
       	  	        global.Kdname=e.getString("text");
       	  	    }
        	}catch(JSONException e) { global.ResultStatus="ERROR"; global.Kdname="Fehler bei parsing-rpresult "+e.toString();}
        }
        if(global.ResultStatus.equals("OK")) {
			global.m_artikel = new ArrayList<Artikel>();
		    JSONArray rpdata=null;
		    int length = 0;
		   	try {
		   		if(json != null) {rpdata = json.getJSONArray("rpdata");}
		   		length = rpdata==null? 0: rpdata.length();
		   		// The rows parsed never exceed SettingMaxRowFetch, whatever the server sends.
		   		if(length>global.SettingMaxRowFetch) {length=global.SettingMaxRowFetch;}
		   	  	for( int i = 0; i < length ; i++ ) {
		  	  	    final JSONObject e = rpdata==null? null: rpdata.getJSONObject( i);
		  	  	    if(e != null) {
		  	  	    	// VK packs a price and two single-character values. For "1234ab", "1234"
		  	  	    	// goes to format2Price, then "a" and "b" are passed separately.
		  	  	    	String vkstr=e.getString("VK");
		  	  	        Artikel a = new Artikel( 		
		  	  	        e.getString("W"),
		  	  	        e.getString("NR").trim(),
		  	  	        e.getString("BEZ"),
		  	  	        global.format2Inh(e.getString("INH")),
		  	  	        e.getString("VA"),
		  	  	        global.format2Price(vkstr.substring(0,vkstr.length()-2)),
		  	  	        global.format2Price(e.getString("VKA")),
		  	  	        vkstr.substring(vkstr.length()-2,vkstr.length()-1),
		  	  	        vkstr.substring(vkstr.length()-1,vkstr.length()),
		  	  	        e.getString("IHS"),
		  	  	        e.getString("PI"),
		  	  	        e.getString("ORD"),
		  	  	        e.getString("AB"),
		  	  	        e.getString("BM")
		  	  	        );
		  	  	        global.m_artikel.add(a);
		  	  	    }
		   	  	}
		    	// Any JSONException in the loop sets ERROR, but rows added before it stay in
		    	// m_artikel.
		    	anzrec = global.m_artikel.size();
		   	}catch(JSONException e) { global.ResultStatus="ERROR"; global.Kdname="Fehler bei parsing-rpdata "+e.toString(); }
   		}
        // Reached on both the OK and the error paths, so returnRes always gets to dismiss the
        // dialog or report the error.
        runOnUiThread(returnRes);
    }

	public String getURL(String id) throws UnsupportedEncodingException { 
		// Only pwd and cond are URL-encoded, as ISO-8859-1; other values are appended as they are.
		// kdnr gets a "G" prefix when SettingKdGroup is "J", e.g. "G123". price is "Z" when
		// SettingAbhzufSelect is 0, otherwise "A".
		String outurl=getResources().getString(R.string.basedataurl);
	     outurl+="?id="+id;
	     outurl+="&maxrec="+global.SettingMaxRowFetch;
	     outurl+="&kdnr="+(global.SettingKdGroup.equals("J")? "G": "")+global.SettingKdnr;
	     outurl+="&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
	     outurl+="&scode="+global.SettingCode;
	     outurl+="&telid="+global.getPhoneID(getApplicationContext());
	     outurl+="&price="+(global.SettingAbhzufSelect == 0? "Z": "A");
	     outurl+="&restrict="+restrict;
	     outurl+="&condtype="+condtype;
	     outurl+="&cond="+URLEncoder.encode(cond,"iso-8859-1");
	     return outurl;
	}	
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the screen; returnRes then sees
		// isDestroyed and returns early.
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		if (progressdia != null) progressdia.dismiss();
	}
}
