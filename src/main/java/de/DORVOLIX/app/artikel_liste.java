/*
 * Lists the articles in global.m_artikel, with a title chosen by global.callingModule.
 * ArtikelAdapter binds each Artikel to a recycled row through ArtikelViewHolder. It sets colours
 * and icon visibility from the article's flag strings and attaches a CustomOnClickListener that
 * carries the row position. A row click comes back to OnCustomClick, which stores that position in
 * global.aktrecord and opens artikel_info_bestellung. The adapter holds the same ArrayList object
 * as global.m_artikel, so changes to that list show after notifyDataSetChanged.
 */
package de.DORVOLIX.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class artikel_liste extends ListActivity implements OnCustomClickListener {

    private ArtikelAdapter m_adapter = null;
    /**
     * Size of global.m_artikel when the screen was created; it is not updated later.
     */
    private int anzrec = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artikel_liste); 

		String[] vkarten = getResources().getStringArray(R.array.settings1_abhzuf_array);
		// Any callingModule other than artikel_suche or angebote leaves the default title
		// unchanged.
		if (global.callingModule.equals("artikel_suche")) 
			setTitle(getResources().getString(R.string.text_result_of_search)+" - "+vkarten[global.SettingAbhzufSelect].toUpperCase());
		if (global.callingModule.equals("angebote")) 
			setTitle(getResources().getString(R.string.funcmenue_text_angebote)+" - "+vkarten[global.SettingAbhzufSelect].toUpperCase());

        // global.m_artikel must not be null here; angebote fills it before starting this screen.
        anzrec = global.m_artikel.size();
        
        // This Activity is passed in as the click callback for every row.
        m_adapter = new ArtikelAdapter(this,R.layout.artikel_liste_row, global.m_artikel, artikel_liste.this);
         setListAdapter(m_adapter);
      
        Runnable viewListe = new Runnable(){
            @Override
            public void run() {
            }
        };
        Thread thread =  new Thread(null, viewListe, "");
        thread.start();        
    }

    @Override
	protected void onResume() {
 		// Redraws the rows on return, because another screen may have changed entries in the
 		// shared list.
 		if ((global.m_artikel != null && anzrec > 0) || m_adapter != null)
			m_adapter.notifyDataSetChanged();		
		super.onResume();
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

    private Runnable viewListe = new Runnable() {
        @Override
        public void run() {
        	if (global.m_artikel != null && anzrec > 0 && global.aktrecord == -1) {
        		m_adapter.notifyDataSetChanged();
        		for(int i=0; i<anzrec; i++)
        			m_adapter.add(global.m_artikel.get(i));
        	}
        	m_adapter.notifyDataSetChanged();
        }
    };

	/**
	 * Darkens the row, vibrates and plays a click as feedback. It then sets callingModule and
	 * aktrecord and clears produktinfostr and the value behind setInhaltsstoffestr, before
	 * startActivity, so they are in place when artikel_info_bestellung starts. After 150 ms a
	 * Handler restores the row's black background.
	 */
	@Override
	public void OnCustomClick(View v, int position) {
		v.setBackgroundColor(Color.DKGRAY);
		global.vibrate_short(getApplicationContext());
		global.playclick(getApplicationContext());
		global.callingModule = "artikel_liste";
		global.aktrecord = position;
		global.produktinfostr = "";
		global.setInhaltsstoffestr("");
		Intent myIntent = new Intent(v.getContext(), artikel_info_bestellung.class);
		startActivity(myIntent); 
		// The view is copied into a final local so that the delayed Runnable can reach it.
		final View view = v;
		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
	        	 view.setBackgroundColor(Color.BLACK);
	         } 
	    }, 150); 
	}
	  
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated, not
	 * each time it is rebound.
	 */
	private static class ArtikelViewHolder {
		   TextView header;
		   TextView bez;
		   TextView vk;
		   TextView nr;
		   TextView pro_va;
		   TextView inhva;
		   ImageView info;
		   ImageView ihs;
		   ImageView bilder;
		   ImageView warenkorb;
		}
	
	private class ArtikelAdapter extends ArrayAdapter<Artikel> {

        private OnCustomClickListener callback;

        
		private ArtikelAdapter(Context context, int resource, ArrayList<Artikel> artikel, OnCustomClickListener callback) {
			super(context, resource, artikel);
			this.callback = callback;

		}


		/**
		 * Reads the article by position from global.m_artikel, which is the same list the adapter
		 * was built on.
		 */
		@Override
        public View getView(final int position, View convertview,
                ViewGroup parent) {
            View v = convertview;
	         Artikel o = global.m_artikel.get(position);
	         final ArtikelViewHolder holder;
	         // A null convertview means no recycled row is available, so a new row is inflated and
	         // its holder stored as the tag. A recycled row reuses its tag instead.
	         if (v == null) {
	            LayoutInflater vi =
	                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (vi != null)
	            	v = vi.inflate(R.layout.artikel_liste_row, null);
	            else
	            	throw new AssertionError();
	            holder = new ArtikelViewHolder();
	            holder.header = (TextView) v.findViewById(R.id.artikel_header);
	            holder.bez = (TextView) v.findViewById(R.id.artikel_bez);
	            holder.vk = (TextView) v.findViewById(R.id.artikel_vk);
	            holder.pro_va = (TextView) v.findViewById(R.id.artikel_pro_va);
	            holder.inhva = (TextView) v.findViewById(R.id.artikel_inhva);
	            holder.nr = (TextView) v.findViewById(R.id.artikel_nr);
	            holder.info = (ImageView) v.findViewById(R.id.artikel_info);
	            holder.ihs = (ImageView) v.findViewById(R.id.artikel_ihs);
	            holder.bilder = (ImageView) v.findViewById(R.id.artikel_bilder);
	            holder.warenkorb = (ImageView) v.findViewById(R.id.artikel_warenkorb);
	            v.setTag(holder);
	            v.setClickable(true);
	         } else {
	        	 holder = (ArtikelViewHolder)v.getTag();
	         }
	         if (o != null) {

	        	// Each property is set on both branches, because a recycled row keeps whatever the
	        	// previous article left on it.
	        	if (o.w.equals("")) {
	        		holder.header.setVisibility(View.GONE);
	        	} else {
	           		holder.header.setText(o.w);
	           		holder.header.setVisibility(View.VISIBLE);
	           	}
	            holder.bez.setText(o.bez); // name
	            if (o.ord.equals("J")) {
	            	holder.bez.setTextColor(Color.GREEN);
	            } else {
	            	holder.bez.setTextColor(Color.WHITE);
	            }
	            holder.vk.setText(o.vk);
	            holder.vk.setTextColor(Color.WHITE);
	            // The price colour is white by default and yellow when kzakt is A. Any non-blank
	            // kzpf gives cyan, which wins, so kzakt A with kzpf X shows cyan.
	            if (o.kzakt.equals("A")) holder.vk.setTextColor(Color.YELLOW);
	            if (!o.kzpf.trim().equals("")) holder.vk.setTextColor(Color.CYAN);
	            // An inh of 1 clears the per-unit label; any other inh shows it with va.
	            if (!o.inh.equals("1")) {
	            	holder.pro_va.setText(getResources().getString(R.string.text_pro)+" "+o.va);
	            } else {
	            	holder.pro_va.setText("");	
	            }
	            holder.inhva.setText(o.inh+" "+o.va);
	            // pi is checked for single letters: F turns inhva magenta, L or V turns nr red,
	            // and J shows the info icon.
	            if (o.pi.contains("F")) holder.inhva.setTextColor(Color.MAGENTA);
	            else holder.inhva.setTextColor(Color.LTGRAY);
	            holder.nr.setText(o.nr);
	            if (o.pi.contains("L") || o.pi.contains("V")) holder.nr.setTextColor(Color.RED);
	            else holder.nr.setTextColor(Color.LTGRAY);

	            if (o.pi.contains("J"))
	            	holder.info.setVisibility(View.VISIBLE); 
	            else 
	            	holder.info.setVisibility(View.INVISIBLE);
	            
	            if (o.ihs.equals("J"))
	            	holder.ihs.setVisibility(View.VISIBLE);
	            else
	            	holder.ihs.setVisibility(View.INVISIBLE);

	            // An ab of "0" hides the bilder icon, and a bm equal to the four-letter text null
	            // hides the warenkorb icon.
	            if (o.ab.equals("0"))
	            	holder.bilder.setVisibility(View.INVISIBLE);
	            else
					holder.bilder.setVisibility(View.VISIBLE);

	            if (o.bm.equals("null"))
	            	holder.warenkorb.setVisibility(View.INVISIBLE);
	            else
					holder.warenkorb.setVisibility(View.VISIBLE);

	        }
	        
			// A new listener on each bind carries the current position, so a recycled row reports
			// the position it now shows.
			v.setOnClickListener(new CustomOnClickListener(callback, position)); // for single click support for row
            return v;
        }		
	}
	
}
