/*
 * Shows the item lines of the delivery note chosen in lieferscheine. onCreate takes that record
 * from global.m_rechnungen at global.rechrecord, binds an empty list and starts run on a worker
 * thread. run fetches request 71 for that customer and note number and parses the status header
 * and rows into global.m_artikel. It then messages handler, which on the UI thread dismisses the
 * progress dialog and fills the adapter or shows an error. Rows are display only: taps do nothing.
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

//Liste der Artikel zu einem Lieferschein
public class liefpos extends ListActivity implements OnCustomClickListener, Runnable {
	private ProgressDialog progressdia;
	private ArtikelAdapter m_adapter=null;
	/**
	 * Must be set in onCreate before the thread starts, because getURL reads its kdnr and nr.
	 */
	private Rechnung r;		// für kunden & titel

	@Override
	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.rechpos);
	    
	    // rechrecord must be a valid index into m_rechnungen; the click handler in lieferscheine
	    // sets it from the tapped row.
	    r=global.m_rechnungen.get(global.rechrecord);
	    TextView title=(TextView)findViewById(R.id.rechpos__titel);
	    String titel=getResources().getString(R.string.text_lieferscheinpositionen);
	    title.setText(" "+titel
 	             +"  "+getResources().getString(R.string.text_lieferschein_nr)
 	             +" "+r.nr);
	  
		// Unlike lieferscheine, every creation starts with an empty list and always fetches.
		global.m_artikel=null;
		global.m_artikel=new ArrayList<Artikel>();       
		setListAdapter(m_adapter=new ArtikelAdapter(this,R.layout.rechpos_row,global.m_artikel,this));
		
		// The dialog is created before the thread starts, because handler and onDestroy both
		// dismiss it.
		progressdia = ProgressDialog.show(this,"",getResources().getString(R.string.text_getting_data),true);
		Thread threadliefpos=new Thread(this);
		threadliefpos.start();	
    }
    
	
    
	/**
	 * Same flow as the list screen but without the aktrecord check and without a running total.
	 * Failures set ResultStatus to ERROR with the message in Kdname, and handler is messaged on
	 * every path.
	 */
	public void run() {	
    	JSONObject json=null;
    	
    	// read header
		try {
    		json = global.getJSONfromURL(getURL("71")); //71 = Liefer-Posten                 
    		} catch (UnsupportedEncodingException e1) {
    			global.ResultStatus="ERROR";
    			global.Kdname="Fehler bei URL-Encoding "+e1.toString();
    			e1.printStackTrace();
			}
	    
    	if (global.ResultStatus.equals("OK")) {
    		try {	
    	 		// A null json leaves the status unchanged; a missing key throws and becomes ERROR.
    	 		JSONArray rpresult=(json != null ? json.getJSONArray("rpresult") : null);                    
    	 		JSONObject e = (rpresult != null ? rpresult.getJSONObject(0) : null);    
    	 		if (e != null) {
            		global.ResultStatus=e.getString("status");
					global.Kdname=e.getString("text");
				}
			} catch (JSONException e1) {
				global.ResultStatus="ERROR";
				global.Kdname="Fehler bei parsing-rpresult "+e1.toString();
			}
		}
    	
    	// read data
    	if (global.ResultStatus.equals("OK")) {
    		Artikel a;
    		global.m_artikel=new ArrayList<Artikel>();
    		try {
    			JSONArray rpdata = (json != null ? json.getJSONArray("rpdata") : null);
		    	int length = (rpdata != null ? rpdata.length() : 0);
		    	// At most SettingMaxRowFetch lines are kept; for example, 250 lines with a limit
		    	// of 200 keep 200.
		    	if (length > global.SettingMaxRowFetch) length=global.SettingMaxRowFetch; 
		        for (int i=0;i<length;i++) {
		        	JSONObject e = (rpdata != null ? rpdata.getJSONObject(i) : null);
                    if (e != null) {
                        // JSON null values arrive as the text "null", which getView checks for.
                        // BEZ is collapsed twice, so runs of up to four spaces become one: four
                        // spaces become two, then one.
                        a=new Artikel(
                        		global.format2Inh(e.getString("M")).trim(),	// ME
                        		e.getString("NR").trim(),					// NR
                        		e.getString("BEZ").replace("  "," ").replace("  "," "),				// bez
                        		global.format2Inh(e.getString("I")).trim(),	// inh
                        		e.getString("VA"),							// va
                        		global.format2Price(e.getString("VK")),		// vkpreis						
                        		"",
                        		e.getString("A"),							// kzakt
                        		e.getString("P"),
                        		global.format2umsatz(e.getString("Z")),		// zeilenwert
                        		"",
                        		"",
                        		"",
                        		"");
                        global.m_artikel.add(a);
                    }
				}
			} catch (JSONException e1) {
				global.ResultStatus="ERROR";
				global.Kdname="Fehler bei parsing-rpdata "+e1.toString();
			}
		}
	    
    	handler.sendEmptyMessage(0);	// handler aufrufen
    }
    
    /**
     * Built on the UI thread, so handleMessage may update views there.
     */
    private Handler handler=new Handler () {
    	@Override
    	public void handleMessage(Message msg) {
    		int anzrec = global.m_artikel.size();
    		if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
    		progressdia.dismiss();
    		if (global.ResultStatus.equals("OK")) {
    			setTitle(global.Kdname);
    			if (anzrec == 0) { 
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Warns that lines may have been cut off when the count reaches the limit;
					// aktrecord is -1 when this screen was opened from a row tap.
					if (global.aktrecord==-1 && anzrec==global.SettingMaxRowFetch) {
	    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")", Toast.LENGTH_LONG).show();
					}
	    			// Copies into the adapter's own list, because run put a new list into
	    			// global.m_artikel after the adapter was built; aktrecord 0 then marks the
	    			// load done.
	    			m_adapter.notifyDataSetChanged();	    	       	
	    			for(int i=0;i<anzrec;i++) m_adapter.add(global.m_artikel.get(i));
	    			m_adapter.notifyDataSetChanged();
	    			global.aktrecord=0;
	    		} 
		    		
	    	} else {
	    		showError();
	    	}	
    	}
    };

	@Override
	protected void onResume() {
		super.onResume();
		// The keep-screen-on flag is set only while visible; onPause clears it again.
		if (global.SettingDisplayWakeOff==1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		global.ClearLED(getApplicationContext());
	}

	@Override
	protected void onPause(){
		super.onPause();
		if (global.SettingDisplayWakeOff==1) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		global.LEDLightOn(getApplicationContext());
	}

	/**
	 * The row listener set in getView calls this, and it does nothing, so item lines have no
	 * drill-down.
	 */
	@Override
	public void OnCustomClick(final View v, int position) {
		return; // no click action here
	}
	
	
	
	/**
	 * Cached in each row's tag. menge_va shows the quantity with its unit, and zeilenwert shows
	 * the line value.
	 */
	private static class ArtikelViewHolder {
		TextView bez;
		TextView nr;
		TextView menge_va;
		TextView vk;
		TextView zeilenwert;
	}
	
	private class ArtikelAdapter extends ArrayAdapter<Artikel> {
		private OnCustomClickListener callback;

		private ArtikelAdapter(Context context, int textViewResourceId, ArrayList<Artikel> items, OnCustomClickListener callback) {
			super(context, textViewResourceId, items);
			this.callback=callback;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads global.m_artikel rather than the adapter's list, so both must hold the same
			// lines in the same order.
			Artikel o = global.m_artikel.get(position);
			ArtikelViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (vi == null) {
					throw new AssertionError();
				}
				convertView = vi.inflate(R.layout.rechpos_row, null);
				holder = new ArtikelViewHolder();
				holder.bez = (TextView) convertView.findViewById(R.id.rechpos_bez);
				holder.nr = (TextView) convertView.findViewById(R.id.rechpos_nr);
				holder.menge_va = (TextView) convertView.findViewById(R.id.rechpos_menge);
				holder.vk = (TextView) convertView.findViewById(R.id.rechpos_vk);
				holder.zeilenwert = (TextView) convertView.findViewById(R.id.rechpos_zeilenwert);
				convertView.setTag(holder);
				convertView.setClickable(false);	// keine drilldown-position
			} else {
				holder = (ArtikelViewHolder) convertView.getTag();
			}
			if (o != null) {
				// A line without an article number ("null" or empty) becomes a grey, text-only row
				// with the other fields hidden. Views are recycled, so both branches must reset
				// visibility, colours and background.
				if (o.nr.equals("null") || o.nr.equals("")) {                    // zeile ohne artikelnummer
					holder.bez.setText(o.bez);   
					holder.bez.setTextColor(Color.LTGRAY);
					holder.nr.setVisibility(View.GONE);
					holder.menge_va.setVisibility(View.GONE);
					holder.vk.setVisibility(View.GONE);
					holder.zeilenwert.setVisibility(View.GONE);
					convertView.setBackgroundColor(Color.DKGRAY);
				} else {
					holder.nr.setVisibility(View.VISIBLE);
					holder.menge_va.setVisibility(View.VISIBLE);
					holder.vk.setVisibility(View.VISIBLE);
					holder.zeilenwert.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(Color.BLACK);

					holder.nr.setText(o.nr);
					holder.bez.setTextColor(Color.WHITE);
					holder.bez.setText(o.bez);
					// A unit of "null" blanks quantity, price and line value.
					if (o.va.equals("null")) {
						holder.menge_va.setText("");  
						holder.vk.setText("");
						holder.zeilenwert.setText("");
					} else {
						// With inh "1" the quantity shows as w and the unit; with w "1" it shows
						// as inh and the unit; otherwise w 3 and inh 6 give "3 x 6" followed by
						// the unit.
						if (o.inh.equals("1")) holder.menge_va.setText(o.w+" "+o.va); else
						if (o.w.equals("1"))   holder.menge_va.setText(o.inh+" "+o.va); else
							holder.menge_va.setText(o.w+" x "+o.inh+" "+o.va);
						 
						holder.vk.setText(o.vk);
						holder.vk.setTextColor(Color.WHITE);
						// The checks run in order and later ones win: a kzpf of K or S replaces
						// the yellow set for kzakt A.
						if (o.kzakt.equals("A"))    holder.vk.setTextColor(Color.YELLOW);		// Aktionspreis
						if (o.kzpf.equals("K")) 	holder.vk.setTextColor(Color.CYAN);
						if (o.kzpf.equals("S")) 	holder.vk.setTextColor(Color.GREEN);

						if (o.ihs.equals("null")) holder.zeilenwert.setText("");
						else 					     holder.zeilenwert.setText(o.ihs);

						// Any "-" in the formatted value, such as a leading minus, turns it green.
						if (o.ihs.contains("-"))  holder.zeilenwert.setTextColor(Color.GREEN);	// negativer wert wird gruen
						else 					     holder.zeilenwert.setTextColor(Color.WHITE);
					}
				}
			}
			convertView.setOnClickListener(new CustomOnClickListener(callback, position));
			return convertView;

		}
	}
    
  
 
    /**
     * Adds the same parameters as the list screen, plus rekdnr and anr. rekdnr is the record's
     * customer number with every "-" removed and trimmed, so "-123" gives 123; anr is its trimmed
     * number.
     */
    public String getURL(String id) throws UnsupportedEncodingException {
		String outurl=getResources().getString(R.string.basedataurl);
   
		outurl += "?id="+id;
		outurl+="&maxrec="+global.SettingMaxRowFetch;
		// telefon-kundennr.
		outurl += "&kdnr="+(global.SettingKdGroup.equals("J") ? "G" : "")+global.SettingKdnr;	// Telefon-Acc-kundennummer
		outurl += "&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
		outurl += "&scode="+global.SettingCode;												// Sicherheitscode
		outurl += "&telid="+global.getPhoneID(getApplicationContext());
		outurl += "&rekdnr="+r.kdnr.replace("-", "").trim();
		outurl += "&anr="+r.nr.trim();	// rechnungs-/lieferschein-Nr.
		return outurl;
	}
	
	
	/**
	 * The dialog cannot be cancelled. Its title is the status and its text is Kdname; the button
	 * closes this screen.
	 */
	public void showError() {
    	AlertDialog.Builder errdialog=new AlertDialog.Builder(this);
    	errdialog.setTitle("  "+global.ResultStatus)
    	  .setMessage(global.Kdname)
    	  .setCancelable(false)
    	  .setNeutralButton(getResources().getString(R.string.text_zurueck), new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog,int id) {
    			finish();
    	    }
    	  }).create();
    	errdialog.show();
    }

	/**
	 * Closing the dialog here is why handleMessage returns first once isDestroyed is true.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
