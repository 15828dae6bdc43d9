/*
 * Shows a list of article statistics for a chosen date range, along with a footer total of the
 * sales values. onCreate sets the title, binds an ArtikelAdapter to the shared global.m_artikel
 * list, shows a progress dialog and starts run() on a worker thread. When global.aktrecord is -1,
 * run() requests the URL built by getURL("4"), reads the status block and up to SettingMaxRowFetch
 * records into global.m_artikel and global.summe, then signals the handler. On the UI thread, the
 * handler closes the dialog, shows the total, and then fills the adapter, closes on no data or
 * shows an error dialog. Tapping a row stores its position in global.aktrecord and opens
 * artikel_info_bestellung.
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

public class artikel_statistik extends ListActivity implements  OnCustomClickListener, Runnable{

	private ProgressDialog progressdia;
	private TextView footer;
	
	private ArtikelAdapter m_adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.artikel_statistik);
		
		TextView title = (TextView) findViewById(R.id.artikel_statistik_titel);
		// The title gets a "G-" prefix when the customer group setting is "J". substring(1) drops
		// the first character of the resource text, and the selected date range is added after it.
		String titel = (global.SettingKdGroup.equals("J") ? "G-" : "");
		titel +=  getResources().getString(R.string.funcmenue_text_artikelstatistik).substring(1); 
		titel = " " + titel + "    " + global.sel_vondat + " - " + global.sel_bisdat;
		title.setText(titel);
		
		footer = (TextView)findViewById(R.id.artikel_statistik_summe);

		// A value of -1 means a fresh fetch, so the shared list is replaced. Otherwise the list
		// from an earlier fetch is kept and shown again without a new request.
		if (global.aktrecord == -1)
		{
			global.m_artikel = null;
			global.m_artikel = new ArrayList<Artikel>();
		}
			
		
		// The adapter holds the list that exists now. run() later assigns a new list to
		// global.m_artikel, so the handler copies those records into the adapter with add(), while
		// getView reads global.m_artikel directly.
		m_adapter = new ArtikelAdapter(artikel_statistik.this, R.layout.artikel_liste_row, global.m_artikel, artikel_statistik.this);
		setListAdapter(m_adapter);

		progressdia = ProgressDialog.show(this, "", getResources().getString(R.string.text_getting_data), true);
		Thread threadstatistik = new Thread(this);
		threadstatistik.start();
	}

	@Override
	public void run()
	{
	    JSONObject json = null;

	    JSONArray rpresult = null;
	    JSONArray rprecords = null;

		float poswert = 0;
		
		// When aktrecord is not -1, no request is made, and the handler is signalled with the data
		// and status already in global.
		if (global.aktrecord == -1)
		{
   
		    try 
	     	{
    			json = global.getJSONfromURL(getURL("4"));
		     }
		     catch (UnsupportedEncodingException unsupportedEncodingException ) 
		     {
	    	    // On an encoding failure json stays null, and the ERROR status skips both parsing
	    	    // blocks below.
	    	    global.ResultStatus = "ERROR";
	    	    global.Kdname = "Fehler bei URL-Encoding " +  unsupportedEncodingException.toString();
	    	    unsupportedEncodingException.printStackTrace();
		     } 

		    if (global.ResultStatus.equals("OK"))
		    {
		    	try
		    	{
        			// The first rpresult element overwrites ResultStatus and Kdname. A server
        			// status other than OK therefore skips the record parsing, and Kdname later
        			// becomes either the screen title or the error message.
        			rpresult = json != null ? json.getJSONArray("rpresult") : null;
        			JSONObject rpresult1 = rpresult != null ? rpresult.getJSONObject(0) : null;
        			if (rpresult1 != null)
        			{
        				global.ResultStatus = rpresult1.getString("status");
        				global.Kdname =  rpresult1.getString("text");
        			}
        		} 
		    	catch (JSONException e) 
        		{
		    		global.ResultStatus = "ERROR";
        			global.Kdname =  "Fehler bei parsing-rpresult " + e.toString();
        		}
			}
		    
		    if (global.ResultStatus.equals("OK"))
		    {
		    	global.m_artikel = new ArrayList<Artikel>();
		    	try
		    	{
        			rprecords = json != null ? json.getJSONArray("rpdata") : null;
        			// The row count is capped at the limit that is also sent as maxrec. For
        			// example, 250 returned records with a limit of 200 load only 200.
        			int anzrec = rprecords != null ?  rprecords.length() : 0;
        			if (anzrec > global.SettingMaxRowFetch)
        				anzrec = global.SettingMaxRowFetch;
        			
        			global.summe = 0.0F;
        			JSONObject rprecord1;
        			for (int i=0;i<anzrec;i++)
        			{
        		    	// A missing record still adds a null entry, and getView leaves the row
        		    	// texts unset for it.
        		    	rprecord1 = rprecords != null ? rprecords.getJSONObject(i) : null;
        		    	Artikel artikel = null;
		        		if (rprecord1 != null)
		        		{
		        			artikel = new Artikel(rprecord1.getString("W"),
		        								  rprecord1.getString("NR").trim(),
		        								  rprecord1.getString("BEZ"),
		        								  global.format2Inh(rprecord1.getString("M")).trim(),
		        								  rprecord1.getString("VA"),
		        								  global.format2umsatz(rprecord1.getString("U")),
		        								  "","","","","","","","");
		        									
		        		}
		        		
		        		global.m_artikel.add(artikel);

		        		if (rprecord1 != null)
		        		{
	        				try
	        				{
	        					// The raw "U" string is summed, not the formatted umsatz text. A
	        					// value that Float cannot parse adds 0.
	        					poswert = Float.valueOf(rprecord1.getString("U"));
	        				}
	        				catch (Exception e)
	        				{
	        					poswert = 0;
	        				}
		        		}
	        			global.summe += poswert;
        			}
    				
      		     } 
	     		 catch (JSONException e) 
	     		 {
	     			 global.ResultStatus = "ERROR";
	     			 global.Kdname = "Fehler bei parsing-rpdata " + e.toString();
	     		 }
		    }
		}
		
	    // The handler is always signalled, on errors too, so the progress dialog is closed in
	    // every case.
	    handler.sendEmptyMessage(0);

	}
	
	/**
	 * This handler is created with the activity, so handleMessage runs on the UI thread, which may
	 * touch the views.
	 */
	private Handler handler = new Handler()
	{
 		@Override
 		public void handleMessage(Message msg)
 		{
 			int anzrec;
 			anzrec = global.m_artikel.size(); 

 			if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
 			progressdia.dismiss();
 			
 			// The format uses the default locale. For example, a total of 1234.5 shows as
 			// "1,234.50" in English or "1.234,50" in German.
 			footer.setText(String.format("%,.2f", global.summe));
	
 			if (global.ResultStatus.equals("OK"))
 			{
 				setTitle(global.Kdname);
 				// An OK status with no rows shows a toast and closes the screen.
 				if (anzrec == 0)
 				{
		    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
		    		finish();
		    	}
 				else
 				{
 					// When exactly the limit was loaded, the total is cleared, since it covers
 					// only the fetched rows, and a toast shows the count.
 					if (global.aktrecord == -1 && anzrec == global.SettingMaxRowFetch)
 					{
 						footer.setText("");
 						Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_maxrowsfetched) + " (" + String.valueOf(anzrec) + ")", Toast.LENGTH_LONG).show();
 					}
 					
 					// Rows are added only after a fresh fetch. Setting aktrecord to 0 makes a
 					// later onCreate keep the list and run() skip the request.
 					if (global.aktrecord == -1)
		    		{
 						m_adapter.notifyDataSetChanged();
				    	for (int i=0;i<anzrec;i++)
			    			m_adapter.add(global.m_artikel.get(i));
				    	m_adapter.notifyDataSetChanged();
				    	global.aktrecord = 0;
		    		}
	    			
 				}
 			}
 			else
 			{
 				showError();
 			}
 		}
	};
	
	
	@Override
    protected void onResume() 
	{
		super.onResume();

	    // The keep-screen-on flag is added here and cleared again in onPause, so it applies only
	    // while this screen is in front.
	    if (global.SettingDisplayWakeOff == 1)		// ganze Zeit volle Pulle
 	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The LED is cleared while this screen is visible and switched on again in onPause.
		global.ClearLED(getApplicationContext());

    }
	
 	@Override
 	protected void onPause() 
 	{
 	    super.onPause(); 
 	    
 	    if (global.SettingDisplayWakeOff == 1)		// ganze Zeit volle Pulle
 	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 	    
 	    global.LEDLightOn(getApplicationContext());

 	}
 	
 	@Override
	public void OnCustomClick(final View v, int position)
	{
		// The row is darkened as tap feedback and reset to black after 150 ms by a runnable posted
		// on the UI thread.
		v.setBackgroundColor(android.graphics.Color.DKGRAY);
			
		global.vibrate_short(getApplicationContext());

	    global.playclick(getApplicationContext());		// sound onclick
		
		// The detail screen works from this position, and because it is no longer -1, returning
		// here does not refetch.
		global.aktrecord = position;
		
		// Product info and ingredient texts are cleared before the detail screen opens.
		global.produktinfostr = "";
		global.setInhaltsstoffestr("");

		Intent myIntent = new Intent(v.getContext(), artikel_info_bestellung.class);
	    startActivity(myIntent);	
	    
   	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable(){
	        @Override
	        public void run(){
	        	v.setBackgroundColor(android.graphics.Color.BLACK);
	        	}
	    }, 150);

	}
	
	/**
	 * Rows are built from global.m_artikel by position. The adapter's own list serves only for its
	 * count.
	 */
	private class ArtikelAdapter extends ArrayAdapter<Artikel>
    {
		private OnCustomClickListener callback;

        private ArtikelAdapter(Context context, int textViewResourceId, ArrayList<Artikel> items, OnCustomClickListener callback)
        {
                super(context, textViewResourceId, items);
        	        
                this.callback = callback;
        }
                
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
                View v = convertView;
                
                TextView aheader;
                TextView anr;
                TextView abez;
                TextView aumsatz;
                TextView amenge_va;
                
                ArtikelViewHolder artikelrowViewHolder;
                
                Artikel o = global.m_artikel.get(position);
                
                // A new row view is inflated only when no recycled view is given, and its text
                // views are cached in a holder kept as the view's tag.
                if (v == null) 
                {
                        LayoutInflater vi = (LayoutInflater)artikel_statistik.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (vi == null) throw new AssertionError();
                        v = vi.inflate(R.layout.artikel_statistik_row, null);
                        
                        artikelrowViewHolder = new ArtikelViewHolder();
                        
                        artikelrowViewHolder.header = (TextView) v.findViewById(R.id.artikel_statitik_header);
                        artikelrowViewHolder.nr = (TextView) v.findViewById(R.id.artikel_statistik_nr);
                        artikelrowViewHolder.bez = (TextView) v.findViewById(R.id.artikel_statitik_bez);
                        artikelrowViewHolder.umsatz = (TextView) v.findViewById(R.id.artikel_statistik_umsatz);
                        artikelrowViewHolder.menge_va = (TextView) v.findViewById(R.id.artikel_statistik_menge);
                        v.setTag(artikelrowViewHolder);
                        
                        v.setClickable(true);
                } 
                else 
                {
                        artikelrowViewHolder = (ArtikelViewHolder) v.getTag(); 
                }
                        if (o != null) 
                        {
                        	aheader = artikelrowViewHolder.header;
                        	anr = artikelrowViewHolder.nr;
                        	abez = artikelrowViewHolder.bez;
                        	amenge_va = artikelrowViewHolder.menge_va;
                        	aumsatz = artikelrowViewHolder.umsatz;
                        	
                        	// Visibility is set in both branches because a recycled row may still
                        	// have the header state of another article.
                        	if (o.w.equals(""))
                        	{
                        		aheader.setVisibility( android.view.View.GONE);
                        	}
                        	else
                        	{
                        		aheader.setText(o.w);
                        		aheader.setVisibility( android.view.View.VISIBLE);
                        	}
                        	anr.setText(o.nr);
                        	abez.setText(o.bez);
                        	abez.setTextColor(Color.WHITE);
                        	aumsatz.setText(o.vk);
                        	amenge_va.setText(o.inh + " " + o.va);
                        	
                        }
                        // The listener is set on every call so that a recycled view reports its
                        // current position.
                        v.setOnClickListener(new CustomOnClickListener(callback,position));                                                
                
                return v;
        }
    }
	
	private static class ArtikelViewHolder 
	{
		  TextView header;
		  TextView nr;
		  TextView bez;
		  TextView umsatz;
		  TextView menge_va;
	}	
	
	//Anfrage Artikelstatistik
	public String getURL(String id) throws UnsupportedEncodingException
	{
		String outurl;
		
		outurl = getResources().getString(R.string.basedataurl);
		
		outurl += "?id=" + id;
		outurl += "&maxrec=" + global.SettingMaxRowFetch;
		
		// Group customers get a "G" before the customer number, matching the "G-" title prefix.
		outurl += "&kdnr=" + (global.SettingKdGroup.equals("J") ? "G" : "") + global.SettingKdnr;
		outurl += "&pwd=" + URLEncoder.encode(global.SettingPwd1, "iso-8859-1");
		outurl += "&scode=" + global.SettingCode;
		outurl += "&telid=" + global.getPhoneID(getApplicationContext());
		
		outurl += "&sdate=" + global.sel_dtosvondat;
		outurl += "&edate=" + global.sel_dtosbisdat;
		
		outurl += "&group=" + global.sel_group;
 
  		return (outurl);
	}
	
	/**
	 * Shows a non-cancelable dialog titled with the status and the message from Kdname. Its only
	 * button closes this screen.
	 */
	public void showError()
	{
		AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
		errdialog
		.setTitle("  " + global.ResultStatus)
		.setMessage(global.Kdname)
		.setCancelable(false)
		.setNeutralButton(getResources().getString(R.string.text_zurueck), 
							new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
		   	{
		   		artikel_statistik.this.finish();
		   	}
		}).create();
		errdialog.show();		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
