/*
 * Shows a list of delivery notes fetched from a server. onCreate binds the list to an adapter,
 * opens a progress dialog and starts run on a worker thread. run requests the URL from getURL,
 * parses the status header and rows into global.m_rechnungen, adds column N into global.summe,
 * then messages handler. handler runs on the UI thread: it dismisses the dialog, shows the total
 * or an error dialog, and copies the rows into the adapter. global.aktrecord -1 asks for a fresh
 * load and is set to 0 once rows are shown; tapping a row stores its position in global.rechrecord
 * and opens liefpos.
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

public class lieferscheine extends ListActivity implements OnCustomClickListener, Runnable {
	private TextView footer; 
	private ProgressDialog progressdia;
	private RechnungAdapter m_adapter=null;
	private String TextKdnr="";
	private TextView footer_netto=null;
	/**
	 * Two labels from settings1_abhzuf_array: index 0 is shown when a row's AZ field is "Z", index
	 * 1 for any other value.
	 */
	String[] vkarten;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.lieferscheine);
	    
	    vkarten=getResources().getStringArray(R.array.settings1_abhzuf_array);
	    
	    TextView title=(TextView)findViewById(R.id.lieferscheine_titel);
	    // Adds a "G-" prefix when the customer-group setting is "J"; substring(1) drops the first
	    // character of the menu text, so that resource must not be empty.
	    String titel=" "+(global.SettingKdGroup.equals("J") ? "G-" : "")+
	     			 getResources().getString(R.string.funcmenue_text_lieferscheine).substring(1) ;
	    title.setText(titel);
		TextKdnr=getResources().getString(R.string.text_kdnr);
			     
		footer=(TextView)findViewById(R.id.lieferschein_summe);
	    		    
		// Only a fresh load replaces the shared list; with any other aktrecord, run fetches
		// nothing and the rows already in global.m_rechnungen are shown.
		if (global.aktrecord==-1) {
		    global.m_rechnungen=null;
		    global.m_rechnungen=new ArrayList<Rechnung>();       
		}
		// The adapter starts on the list object held at this moment; run may later put a new list
		// into global.m_rechnungen, which is why handler copies the rows across.
		setListAdapter(m_adapter=new RechnungAdapter(this,R.layout.lieferscheine_row,global.m_rechnungen,this));
		
		// The dialog must exist before the thread starts, because both handler and onDestroy call
		// dismiss on it.
		progressdia = ProgressDialog.show(this,"",getResources().getString(R.string.text_getting_data),true);
		Thread threadlieferscheine=new Thread(this);
		threadlieferscheine.start();	
    }
    
    /**
     * Runs on the worker thread and touches no views. Every path ends by messaging handler, even
     * when aktrecord is not -1 and nothing is fetched. Any failure sets ResultStatus to ERROR and
     * puts the message text in Kdname.
     */
    @Override
    public void run() {	
    	JSONObject json = null;
    	if (global.aktrecord==-1) {
	    	// read header
    		try {
	    		json = global.getJSONfromURL(getURL("7"));                
	    		} catch (UnsupportedEncodingException e1) {
	    			global.ResultStatus="ERROR";
	    			global.Kdname="Fehler bei URL-Encoding "+e1.toString();
	    			e1.printStackTrace();
				}
		    
	    	if (global.ResultStatus.equals("OK")) {
	    		try {	
	    	 		// A null json leaves ResultStatus and Kdname unchanged; a missing rpresult key
	    	 		// throws JSONException and becomes ERROR below.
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
	    		Rechnung a;
	    		// Rebuilt from scratch, so rows from an earlier load never mix with the new ones.
	    		global.m_rechnungen=new ArrayList<Rechnung>();
	    		try {
	    			JSONArray rpdata = (json != null ? json.getJSONArray("rpdata") : null);
			    	int length = (rpdata != null ? rpdata.length() : 0);
			    	// Rows past the limit are dropped: 250 rows with a limit of 200 keep 200.
			    	// handler then sees a count equal to the limit and warns.
			    	if (length > global.SettingMaxRowFetch) length=global.SettingMaxRowFetch; 
			        float poswert=0;
			        global.summe=0;
			        for (int i=0;i<length;i++) {
			        	JSONObject e = (rpdata != null ? rpdata.getJSONObject(i) : null);
	                    if (e != null) {
	                    	String abzuf;
	                    	// org.json returns JSON null as the text "null", which is why the
	                    	// fields below are compared with "null".
	                    	if (e.getString("AZ").equals("Z")) abzuf=vkarten[0]; else abzuf=vkarten[1];
	                    	a = new Rechnung(
	                        		e.getString("KDNR"),
	                        		"",
	                        		e.getString("ANR"),
	                        		"",
	                        		global.getDBDate(e.getString("D")),
	                        		global.getDBDate(e.getString("LD").equals("null") ? e.getString("D") : e.getString("LD")),	// ld
	                        		abzuf,
	                        		e.getString("V"),
	                        		global.format2umsatz(e.getString("N")).trim(),
	                        		"",
	                        		"",
	                        		"",
	                        		(e.getString("T").equals("null") || e.getString("T").equals("R") ? "" : e.getString("T"))
	                        		);
	                        global.m_rechnungen.add(a);
	                        poswert=0;
	                        try {
	                        	// A non-numeric N counts as 0 in the total, but its row is still
	                        	// listed: N values "10.50" and "x" give summe 10.5.
	                        	poswert=Float.valueOf(e.getString("N"));
	                        } catch (Exception ex) {};
	                        global.summe=global.summe+poswert;
	                    }
					}
				} catch (JSONException e1) {
					global.ResultStatus="ERROR";
					global.Kdname="Fehler bei parsing-rpdata "+e1.toString();
				}
			}
		}
		    
    	handler.sendEmptyMessage(0);
    }
    
    
    /**
     * Created during construction on the UI thread, so handleMessage runs there and may update
     * views.
     */
    private Handler handler=new Handler () {
    	@Override
    	public void handleMessage(Message msg) {
    		int anzrec = global.m_rechnungen.size();
    		
    		if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
    		progressdia.dismiss();
    		
    		if (global.ResultStatus.equals("OK")) {
    			setTitle(global.Kdname);
    			
    			// Default-locale grouping and two decimals: 1234.5 shows as 1,234.50 in English or
    			// 1.234,50 in German.
    			footer.setText(String.format("%,.2f",global.summe));
	       		// An empty result shows a toast and closes the screen.
	       		if (anzrec == 0) { 
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
					finish();
				} else {
	    			// A count equal to the limit means rows may be missing. The total is blanked
	    			// because it only covers the fetched rows.
	    			if (global.aktrecord==-1 && anzrec==global.SettingMaxRowFetch) {
	    				footer.setText("");
	    				if (footer_netto!=null) footer_netto.setText("");
	    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched)+" ("+String.valueOf(anzrec)+")", Toast.LENGTH_LONG).show();
					}
	    			
	    			// aktrecord 0 marks the load as done, so a later onCreate reuses
	    			// global.m_rechnungen instead of fetching again.
	    			if (global.aktrecord==-1) {		// data load request
	    	       		m_adapter.notifyDataSetChanged();
	    	       		for(int i=0;i<anzrec;i++) m_adapter.add(global.m_rechnungen.get(i));
	    	       		m_adapter.notifyDataSetChanged();
	    	       		global.aktrecord=0;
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
    	// The keep-screen-on flag is set only while visible; onPause clears the same flag.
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
     * Marks the tapped row dark grey and stores its position for liefpos to read. It also sets
     * aktrecord to -1, which is what liefpos tests for its row-limit warning. After 150 ms the row
     * turns black again.
     */
    @Override
    // zeigt lieferschein-positionen zum lieferschein an
	public void OnCustomClick(final View v, int position) {
		v.setBackgroundColor(Color.DKGRAY);
		global.vibrate_short(getApplicationContext());
  		global.playclick(getApplicationContext());
		global.rechrecord=position;
		global.aktrecord=-1;
		Intent myIntent = new Intent(v.getContext(), liefpos.class); // liefpos = lieferschein-positionen
		startActivity(myIntent);
		Handler handler =new Handler();
        handler.postDelayed(new Runnable(){
             @Override
             public void run() 
             {
                 v.setBackgroundColor(Color.BLACK); 
				
             }
        }, 150); //Millisekunden
	}
    
    
    /**
     * Cached in the row's tag so recycled rows skip findViewById. zeit holds the delivery-date
     * view and brutto holds the type view.
     */
    private static class RechnungViewHolder {	
		TextView nr;
		TextView datum;
		TextView zeit;
		TextView netto;
		TextView brutto;
		TextView header;
		TextView vkart;
		TextView zahlart;
	}
    
    /**
     * callback is the activity itself; each bound row gets a CustomOnClickListener carrying that
     * row's position.
     */
    private class RechnungAdapter extends ArrayAdapter<Rechnung> {
    	private OnCustomClickListener callback;
    	
        private RechnungAdapter(Context context, int textViewResourceId, ArrayList<Rechnung> items, OnCustomClickListener callback) {
			super(context, textViewResourceId, items);
			this.callback=callback;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// Reads global.m_rechnungen rather than the adapter's own list, so both must hold the
			// same rows in the same order.
			Rechnung o = global.m_rechnungen.get(position);
            RechnungViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (vi == null) {
                	throw new AssertionError();
                }
                convertView = vi.inflate(R.layout.lieferscheine_row, null);
                holder = new RechnungViewHolder();
	            holder.header = (TextView) convertView.findViewById(R.id.lieferscheine_header);
	            holder.nr = (TextView) convertView.findViewById(R.id.lieferscheine_nr);
	            holder.datum = (TextView) convertView.findViewById(R.id.lieferscheine_datum);
	            holder.zeit = (TextView) convertView.findViewById(R.id.lieferscheine_lieferdatum);
	            holder.netto = (TextView) convertView.findViewById(R.id.lieferscheine_netto);
	            holder.vkart = (TextView) convertView.findViewById(R.id.lieferscheine_vkart);
	            holder.zahlart = (TextView) convertView.findViewById(R.id.lieferscheine_vkartkz);
	            holder.brutto = (TextView) convertView.findViewById(R.id.lieferscheine_typ);
	            convertView.setTag(holder);
	            convertView.setClickable(true);
            } else {
                holder = (RechnungViewHolder) convertView.getTag();
            }
            if (o != null) {
            	// A customer number starting with "-" hides the header line. kdnr must not be
            	// empty, or substring throws.
            	if (o.kdnr.substring(0,1).equals("-")) {
            		holder.header.setVisibility(View.GONE);
            	} else {
            		holder.header.setText(TextKdnr+" "+o.kdnr);
            		holder.header.setVisibility(View.VISIBLE);
            	}
            	holder.nr.setText(o.nr);
            	holder.datum.setText(o.datum);
            	holder.zeit.setText(o.zeit);
             	holder.netto.setText(o.netto);
            	holder.vkart.setText(o.abhzuf);	// abh.zuf klartext statt code
            	holder.zahlart.setText(o.zahlart);
        		holder.brutto.setText(o.text);
            }
            // A new listener is attached on every bind, so a recycled view reports its current
            // position rather than the old one.
            convertView.setOnClickListener(new CustomOnClickListener(callback, position));          
            return convertView;
        }
    }
    
    
 
    /**
     * Adds the request id, the row limit, the customer number (with a "G" prefix for group
     * accounts), the password URL-encoded as ISO-8859-1, the security code and the phone id. Only
     * the password is encoded. An unsupported encoding throws, and run turns that into ERROR.
     */
    public String getURL(String id) throws UnsupportedEncodingException {
		String outurl=getResources().getString(R.string.basedataurl);
    	
		outurl += "?id="+id;
		outurl+="&maxrec="+global.SettingMaxRowFetch;
        // telefon-kundennr.
        outurl += "&kdnr="+(global.SettingKdGroup.equals("J") ? "G" : "")+global.SettingKdnr;	// Telefon-Account: kundennummer
        outurl += "&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
        outurl += "&scode="+global.SettingCode;												// Sicherheitscode
        outurl += "&telid="+global.getPhoneID(getApplicationContext());
        return outurl;
	}
	
	
	/**
	 * The dialog cannot be cancelled. Its title is the status and its text is Kdname; the only
	 * button closes the screen.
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
	 * Closing the dialog here is why handleMessage returns early once isDestroyed is true.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
