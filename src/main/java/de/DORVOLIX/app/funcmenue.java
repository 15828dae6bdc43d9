/*
 * Builds a function menu screen whose text entries each open another screen when tapped. Each tap
 * flashes the entry dark gray, gives vibration and click feedback through the shared global
 * helper, sets some shared global fields and then starts the target activity. The turnover,
 * article statistics, invoice and open item entries are greyed out and get no click listener when
 * global.funcrestrict equals "-". A tracking section is shown only for five fixed phone IDs. The
 * options menu toggles and saves global.SettingKdGroup, and onResume and onPause switch the
 * keep-screen-on flag and the LED state.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class funcmenue extends Activity {

	/**
	 * mLogoListener is an instance field initializer, so it already holds its listener when
	 * onCreate runs and can be attached to the logo here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.funcmenue);
        
    	ImageView firmenlogo = (ImageView)findViewById(R.id.funcmenue_imageView_logo);
    	firmenlogo.setOnLongClickListener(mLogoListener);

        TextView funcmitem = (TextView) findViewById(R.id.funcmenue_text_angebote);
        // Each entry follows the same pattern: paint the tapped view dark gray, start the target
        // screen, then post a Runnable that resets the background to white 50 ms later. The
        // Handler is created inside onClick on the UI thread, so the reset also runs on the UI
        // thread. v is final so the Runnable can capture it.
        funcmitem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v) {
	    		v.setBackgroundColor(Color.DKGRAY);
    			// The toast shows the tapped entry's own label, read back from the TextView.
    			Toast.makeText(getApplicationContext(), ((TextView) v).getText(), Toast.LENGTH_SHORT).show();  
	    		global.vibrate_short(getApplicationContext());
	    		global.playclick(getApplicationContext());
	    		// global.aktrecord is set to -1 before the offers screen starts, so that screen
	    		// never sees a record value left over from an earlier screen.
	    		global.aktrecord = -1;
	            Intent myIntent = new Intent(v.getContext(), angebote.class);
	            startActivity(myIntent);
        		Handler handler = new Handler();
        	    handler.postDelayed(new Runnable() {  
        	       public void run() {  
	          			v.setBackgroundColor(Color.WHITE);
        	       } 
        		}, 50);   	        	       
        		
	        }
        });
        // The article search entry shows no toast and leaves global.aktrecord unchanged, unlike
        // the offers entry.
        funcmitem = (TextView) findViewById(R.id.funcmenue_text_artikelsuche);
        funcmitem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v) {
	    		v.setBackgroundColor(Color.DKGRAY);
	    		global.vibrate_short(getApplicationContext());
	    		global.playclick(getApplicationContext());
	            Intent myIntent = new Intent(v.getContext(), artikel_suche.class);
	            startActivity(myIntent);
        		Handler handler = new Handler();
        	    handler.postDelayed(new Runnable() {  
        	       public void run() {  
	          			v.setBackgroundColor(Color.WHITE);
        	       } 
        		}, 50);   	        	       
        		
	        }
        });
        funcmitem = (TextView) findViewById(R.id.funcmenue_text_bestellung);
        funcmitem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v) {
	    		v.setBackgroundColor(Color.DKGRAY);
	    		global.vibrate_short(getApplicationContext());
	    		global.playclick(getApplicationContext());
	    		global.aktrecord = -1;
	    		// Besides resetting aktrecord, the order entry sets global.bestpos_read to "J"
	    		// before bestellpos starts.
	    		global.bestpos_read = "J";
	            Intent myIntent = new Intent(v.getContext(), bestellpos.class);
	            startActivity(myIntent);
        		Handler handler = new Handler();
        	    handler.postDelayed(new Runnable() {  
        	       public void run() {  
	          			v.setBackgroundColor(Color.WHITE);
        	       } 
        		}, 50);   	        	       
        		
	        }
        });
        
        funcmitem = (TextView) findViewById(R.id.funcmenue_text_umsatz);
		// global.funcrestrict must be non-null here because equals is called on it. With "-" the
		// entry only turns dark gray text and stays unclickable, and any other value enables it.
		if (global.funcrestrict.equals("-"))
			funcmitem.setTextColor(Color.DKGRAY);
		else
		{
        	funcmitem.setOnClickListener(new View.OnClickListener() {
        		public void onClick(final View v) {
		    		v.setBackgroundColor(Color.DKGRAY);
        			Toast.makeText(getApplicationContext(), ((TextView) v).getText(), Toast.LENGTH_SHORT).show();  
		    		global.vibrate_short(getApplicationContext());
		    		global.playclick(getApplicationContext());
		    		// The turnover entry resets global.aktjahrid to 0 instead of touching
		    		// aktrecord.
		    		global.aktjahrid = 0;
		            Intent myIntent = new Intent(v.getContext(), umsatz.class);
		            startActivity(myIntent);
	        		Handler handler = new Handler();
	        	    handler.postDelayed(new Runnable() {  
	        	       public void run() {  
	        	    		v.setBackgroundColor(Color.WHITE);
	        	       } 
	        		}, 50);   	        	       
	        		
		        }
        	});			
	        }
		
        funcmitem = (TextView) findViewById(R.id.funcmenue_text_artikelstatistik);
		if (global.funcrestrict.equals("-"))
			funcmitem.setTextColor(Color.DKGRAY);
		else
		{
        	funcmitem.setOnClickListener(new View.OnClickListener() {
        		public void onClick(final View v) {
		    		v.setBackgroundColor(Color.DKGRAY);
		    		global.vibrate_short(getApplicationContext());
		    		global.playclick(getApplicationContext());
		    		// zeitraum is shared by two entries and is told apart only by
		    		// global.callingModule. Here it gets "Artikelstatistik" together with
		    		// sel_group "W".
		    		global.callingModule = "Artikelstatistik";
		    		global.sel_group = "W";
		            Intent myIntent = new Intent(v.getContext(), zeitraum.class);
		            startActivity(myIntent);
	        		Handler handler = new Handler();
	        	    handler.postDelayed(new Runnable() {  
	        	       public void run() {  
	        	    		v.setBackgroundColor(Color.WHITE);
	        	       } 
	        		}, 50);   	        	       
	        		
		        }
        	});			
	        }
		
        // The delivery note entry is not affected by funcrestrict and is always clickable.
        funcmitem = (TextView) findViewById(R.id.funcmenue_text_lieferscheine);
        funcmitem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v) {
	    		v.setBackgroundColor(Color.DKGRAY);
	    		global.vibrate_short(getApplicationContext());
	    		global.playclick(getApplicationContext());
        		global.aktrecord = -1;
	            Intent myIntent = new Intent(v.getContext(), lieferscheine.class);
	            startActivity(myIntent);
        		Handler handler = new Handler();
        	    handler.postDelayed(new Runnable() {  
        	       public void run() {  
	          			v.setBackgroundColor(Color.WHITE);
        	       } 
        		}, 50);   	        	       
        		
	        }
        });
        funcmitem = (TextView) findViewById(R.id.funcmenue_text_auftraege);
        funcmitem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(final View v) {
	    		v.setBackgroundColor(Color.DKGRAY);
	    		global.vibrate_short(getApplicationContext());
	    		global.playclick(getApplicationContext());
	    		global.aktrecord = -1;
	            Intent myIntent = new Intent(v.getContext(), auftraege.class);
	            startActivity(myIntent);
        		Handler handler = new Handler();
        	    handler.postDelayed(new Runnable() {  
        	       public void run() {  
	          			v.setBackgroundColor(Color.WHITE);
        	       } 
        		}, 50);   	        	       
        		
	        }
        });
        
		funcmitem = (TextView) findViewById(R.id.funcmenue_text_rechnungen);
		if (global.funcrestrict.equals("-"))
			funcmitem.setTextColor(Color.DKGRAY);
		else
		{
        	funcmitem.setOnClickListener(new View.OnClickListener() {
        		public void onClick(final View v) {
		    		v.setBackgroundColor(Color.DKGRAY);
		    		global.vibrate_short(getApplicationContext());
		    		global.playclick(getApplicationContext());
		    		// The invoice path sets callingModule to "Rechnungen" but does not set
		    		// global.sel_group, so zeitraum gets whatever sel_group was last stored, for
		    		// example "W" after an article statistics tap.
		    		global.callingModule = "Rechnungen";
		            Intent myIntent = new Intent(v.getContext(), zeitraum.class);
		            startActivity(myIntent);
	        		Handler handler = new Handler();
	        	    handler.postDelayed(new Runnable() {  
	        	       public void run() {  
	        	    		v.setBackgroundColor(Color.WHITE);
	        	       } 
	        		}, 50);   	        	       
	        		
		        }
        	});			
	        }
        
		funcmitem = (TextView) findViewById(R.id.funcmenue_text_ops);
		if (global.funcrestrict.equals("-"))
			funcmitem.setTextColor(Color.DKGRAY);
		else
		{
        	funcmitem.setOnClickListener(new View.OnClickListener() {
        		public void onClick(final View v) {
		    		v.setBackgroundColor(Color.DKGRAY);
        			Toast.makeText(getApplicationContext(), ((TextView) v).getText(), Toast.LENGTH_SHORT).show();  
		    		global.vibrate_short(getApplicationContext());
		    		global.playclick(getApplicationContext());
	    			global.aktrecord = -1;
		            // The open items entry resets aktrecord to -1 like the list screens above, but
		            // only when funcrestrict is not "-".
		            Intent myIntent = new Intent(v.getContext(), op.class);
		            startActivity(myIntent);
	        		Handler handler = new Handler();
	        	    handler.postDelayed(new Runnable() {  
	        	       public void run() {  
	        	    		v.setBackgroundColor(Color.WHITE);
	        	       } 
	        		}, 50);   	        	       
	        		
		        }
        	});			
	        }
		
        // Tracking - show only for the listed devices
        View MapsLayout = findViewById(R.id.funcmenu_Layout_Maps);
        // global.getPhoneID is called again for each comparison, up to five calls. If no ID
        // matches, the maps layout keeps the visibility set in the layout file and the tracking
        // entry gets no listener.
        if (global.getPhoneID(getApplicationContext()).equals("0000000")
        	|| global.getPhoneID(getApplicationContext()).equals("1070252")
        	|| global.getPhoneID(getApplicationContext()).equals("4f41a53")
        	|| global.getPhoneID(getApplicationContext()).equals("cb96b6e")
        	|| global.getPhoneID(getApplicationContext()).equals("0425811"))
        {
        	MapsLayout.setVisibility(View.VISIBLE);
    		TextView mapsh = (TextView) findViewById(R.id.funcmenue_header_maps);
        	mapsh.setVisibility(View.VISIBLE);
	        funcmitem = (TextView) findViewById(R.id.funcmenue_text_tracking);
	        funcmitem.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(final View v) {
		    		v.setBackgroundColor(Color.DKGRAY);
	    			// The toast text joins the maps header string and the tracking string with "
	    			// -" between them, instead of using the tapped view's text.
	    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.funcmenue_header_maps) + " -" + getResources().getString(R.string.funcmenue_text_tracking), Toast.LENGTH_SHORT).show();  
		    		global.vibrate_short(getApplicationContext());
		    		global.playclick(getApplicationContext());
		    		global.aktrecord = -1;
		            Intent myIntent = new Intent(v.getContext(), tracking.class);
		            startActivity(myIntent);
	        		Handler handler = new Handler();
	        	    handler.postDelayed(new Runnable() {  
	        	       public void run() {  
		          			v.setBackgroundColor(Color.WHITE);
	        	       } 
	        		}, 50);   	        	       
	        		
		        }
	        });
        }	        
        
        
	}


	//*****************************************************
	//* ONLONGCLICKLISTENER  CALL UP HOMEPAGE		 
	//*****************************************************
	private OnLongClickListener mLogoListener = new OnLongClickListener() {

		    // Returning true consumes the long press so it is not handled any further. The
		    // homepage address comes from the urhomepage string resource and is opened with
		    // ACTION_VIEW.
		    public boolean onLongClick(View v) {
		      // 1. create a toast
  			  Toast.makeText(getApplicationContext(), getResources().getString(R.string.texthomepage), Toast.LENGTH_SHORT).show();  
		      // 2. create an intent for the browser action
		      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.urhomepage)));
		      // 3. start the intent
		      startActivity(browserIntent);
		      // 4. signal that processing completed
		      return true;
		    } 

   };
   
	/**
	 * Both lifecycle methods check SettingDisplayWakeOff == 1, so the keep-screen-on flag is added
	 * on resume and cleared on pause only while that setting is 1.
	 */
	@Override
	protected void onResume() {

		// The selection colors are refreshed before super.onResume runs, every time the screen
		// comes back to the foreground.
		global.set_selcolors();
		
		super.onResume();
		
  		if (global.SettingDisplayWakeOff == 1)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The LED is cleared while this menu is in the foreground and switched on again in
		// onPause.
		global.ClearLED(getApplicationContext());
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
  		if (global.SettingDisplayWakeOff == 1)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// LEDLightOn runs after super.onPause and after the screen flag is handled, on every
		// pause.
		global.LEDLightOn(getApplicationContext());
	}
	
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.funcmenue_menu, menu);
	    MenuItem mitem;
	    // The toggle item is read by position, so the first item in funcmenue_menu must be the one
	    // that shows the SettingKdGroup state. "J" gives the go icon and checked, and any other
	    // value gives the stop icon and unchecked.
	    mitem = menu.getItem(0);
	    
	    if (global.SettingKdGroup.equals("J"))
	    {
	    	mitem.setIcon(R.drawable.go);
	    	mitem.setChecked (true);	    	
	    }
	    else
	    {
	    	mitem.setIcon(R.drawable.stop);
	    	mitem.setChecked (false);
	    }
	    return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.item1:
	    		global.vibrate_short(getApplicationContext());
	    		global.playclick(getApplicationContext());
	            
	    		// Only the exact value "J" switches to "N". Any other value, for example "N" or an
	    		// empty string, becomes "J", and the icon and check state are updated to match.
	    		if (global.SettingKdGroup.equals("J"))
	            {
		    		global.SettingKdGroup = "N";
		    		item.setIcon(R.drawable.stop);
	    	    	item.setChecked (false);
	            }
	    		else
	    		{
		    		global.SettingKdGroup = "J";
		    		item.setIcon(R.drawable.go);
	    	    	item.setChecked (true);
	    		}
	    		
	    		// The new SettingKdGroup is saved through saveSettings1 right after each toggle,
	    		// so it is written even if the app is closed without leaving the screen.
	    		global.saveSettings1(getApplicationContext());

	            return true;
	        default:
	            // Any other menu item goes to the Activity default handling, which returns its own
	            // result.
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
}
