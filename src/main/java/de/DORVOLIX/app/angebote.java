/*
 * Loads a list of articles from the service at basedataurl and hands them to the article list
 * screen. onCreate shows a progress dialog and starts getArtikel on a new thread. getArtikel reads
 * the status from rpresult and the rows from rpdata into global.m_artikel, then posts returnRes to
 * the UI thread. returnRes closes the dialog and then either reports that no rows came back, shows
 * the error, or opens artikel_liste. The steps share state through anzrec and the global fields
 * ResultStatus, Kdname, aktrecord and m_artikel.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class angebote extends Activity {
    private ProgressDialog progressdia;
     /**
      * Number of articles parsed by the last fetch; it stays 0 when parsing is skipped.
      */
     private int anzrec = 0;	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artikel_liste);
		String[] vkarten = getResources().getStringArray(R.array.settings1_abhzuf_array);
		// SettingAbhzufSelect indexes the settings array, so it must lie within that array.
		setTitle(getResources().getString(R.string.funcmenue_text_angebote)+" - "+vkarten[global.SettingAbhzufSelect].toUpperCase(Locale.GERMAN));
		
		// aktrecord -1 marks a fresh fetch, and the shared list is replaced before the background
		// thread refills it.
		if (global.aktrecord == -1) {
			global.m_artikel = null;
			global.m_artikel = new ArrayList<Artikel>();
		}
		
		progressdia = ProgressDialog.show(angebote.this, "", 
				getResources().getString(R.string.text_getting_data), true);
			Runnable viewArtikel = new Runnable(){
	                @Override
	                public void run() {
	                	getArtikel();
	                }
	            };
	            Thread thread =  new Thread(null, viewArtikel, "");
	            thread.start();        
	}

	
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
			progressdia.dismiss();
			if (global.ResultStatus.equals("OK")) { 
				// A successful response with zero rows shows a notice and closes the screen
				// instead of opening an empty list.
				if (anzrec == 0) {
					Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.text_gotnoData),
						Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				// Exactly SettingMaxRowFetch rows means getArtikel may have cut the list. For
				// example, with a limit of 100 and 100 rows, the toast ends in (100).
				if (global.aktrecord == -1 && anzrec == global.SettingMaxRowFetch)
					Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")",
						Toast.LENGTH_LONG).show();

				// callingModule picks the title that artikel_liste shows.
				global.aktrecord = -1;
    			global.callingModule = "angebote";
				Intent myIntent = new Intent(getApplicationContext(), artikel_liste.class);
				startActivity(myIntent); 
				finish(); // do not stay on parent on return	
			} else {
				showError();
			}
		}
	};
	
	/**
	 * Shows ResultStatus as the title and the text held in Kdname as the message. The dialog can't
	 * be cancelled, and its only button closes the screen.
	 */
	public void showError() {
		AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
		errdialog.setTitle("  "+global.ResultStatus)
		       .setMessage(global.Kdname)
		       .setCancelable(false)
		       .setNeutralButton(getResources().getString(R.string.text_zurueck),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		       })
		       ;
		AlertDialog alert = errdialog.create();
		alert.show();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// With SettingDisplayWakeOff at 1, the screen stays on while this Activity is in front;
		// onPause clears the flag again.
		if (global.SettingDisplayWakeOff == 1 )
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		global.ClearLED(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (global.SettingDisplayWakeOff == 1 )
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		global.LEDLightOn(getApplicationContext());
	}

	/**
	 * Runs on the background thread and fetches only when aktrecord is -1. A caught failure sets
	 * ResultStatus to ERROR with the reason in Kdname, and each later block runs only while
	 * ResultStatus reads OK.
	 */
	private void getArtikel(){
		JSONObject obj = null, objinner = null; 
		JSONArray jsonarray = null, jsonarray2 = null;
		String vka = "";
		
		if (global.aktrecord == -1) {
			try {
				obj = global.getJSONfromURL(getURL("1"));
			} catch (UnsupportedEncodingException e1) {
				global.ResultStatus = "ERROR";
				global.Kdname = "Fehler bei URL-Encoding "+e1.toString();
				e1.printStackTrace();
			}
			if (global.ResultStatus.equals("OK")) { 
				try {
					// The first rpresult entry's status and text replace ResultStatus and Kdname,
					// so a non-OK status from the server skips the row parsing.
					if (obj != null) jsonarray = obj.getJSONArray("rpresult");
					if (jsonarray != null) {
					    objinner = jsonarray.getJSONObject(0);
					} else
						throw new AssertionError();
					global.ResultStatus = objinner.getString("status");
					global.Kdname = objinner.getString("text");
				} catch (JSONException e) {
					global.ResultStatus = "ERROR";
					global.Kdname = "Fehler bei parsing-rpresult "+e.toString();
				}
			}
			if (global.ResultStatus.equals("OK")) { 
				global.m_artikel = new ArrayList<Artikel>();
				try {
					if (obj != null) jsonarray2 = obj.getJSONArray("rpdata");
					int sizejsonarray2 = 0;
					if (jsonarray2 != null) sizejsonarray2 = jsonarray2.length();
					// Extra rows are dropped; for example, 150 rows with a limit of 100 give 100
					// articles.
					if (sizejsonarray2 > global.SettingMaxRowFetch) sizejsonarray2 = global.SettingMaxRowFetch;
					
					for (int i=0; i<sizejsonarray2; i++)
					{
						if (jsonarray2 != null) objinner = jsonarray2.getJSONObject(i);
						Artikel artikel = null;
						String vkstr = null;
						if (objinner != null) vkstr = objinner.getString("VK"); 
						if (vkstr != null) {
							// VK holds the price followed by two flag characters. For VK "1250A ",
							// format2Price gets "1250", kzakt gets "A" and kzpf gets " ". A VK
							// shorter than two characters throws StringIndexOutOfBoundsException.
							// vka is always empty here.
							artikel = new Artikel(
									objinner.getString("W"), 
									objinner.getString("NR").trim(),
									objinner.getString("BEZ"),
									global.format2Inh(objinner.getString("INH")),
									objinner.getString("VA"),
									global.format2Price(vkstr.substring(0, vkstr.length()-2)),
									vka,
									vkstr.substring(vkstr.length()-2, vkstr.length()-1),
									vkstr.substring(vkstr.length()-1, vkstr.length()),
									objinner.getString("IHS"),
									objinner.getString("PI"),
									objinner.getString("ORD"),
									objinner.getString("AB"),
									objinner.getString("BM")
									);
						}
						global.m_artikel.add(artikel);
					}
					anzrec = global.m_artikel.size();
				} catch (JSONException e) {
					global.ResultStatus = "ERROR";
					global.Kdname = "Fehler bei parsing-rpdata "+e.toString();
				}
			}
		}
		// Posted after success and after a caught failure alike, so that the UI thread closes the
		// dialog and acts on ResultStatus.
		runOnUiThread(returnRes);
	}

	/**
	 * Builds the query string from the stored settings. Only the password is URL-encoded, as
	 * ISO-8859-1, which is where UnsupportedEncodingException can come from. A SettingKdGroup of J
	 * prefixes kdnr with G, so 4711 becomes G4711. This screen passes id 1.
	 */
	public String getURL(String id) throws UnsupportedEncodingException {
		String outurl = getResources().getString(R.string.basedataurl);
		outurl = outurl+"?id="+id;
		outurl = outurl+"&maxrec="+global.SettingMaxRowFetch;
		outurl = outurl+"&kdnr="+(global.SettingKdGroup.equals("J") ? "G" : "")+global.SettingKdnr;
		outurl = outurl+"&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
		outurl = outurl+"&scode="+global.SettingCode;
		outurl = outurl+"&telid="+global.getPhoneID(getApplicationContext());
		// 0=Z(zufuhr), 1=A(abholung)
		outurl = outurl+"&price="+(global.SettingAbhzufSelect == 0 ? "Z" : "A");
		return outurl;
	}    	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
