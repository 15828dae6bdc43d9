/*
 * Fetches a customer's yearly revenue data on a background thread and shows one year at a time as
 * a twelve-month table. onCreate wires up swipe and tap or long-press navigation, opens a progress
 * dialog and starts run(). run() fills mylist from the JSON response, records status and text in
 * global fields and then posts to handler. handler dismisses the dialog and then either shows an
 * error, closes when no years came back, or draws the year at global.aktjahrid through fillValues.
 * Navigation keeps global.aktjahrid within 0..anzjahre-1: YearBack raises the index and
 * YearForward lowers it.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * zeigt Umsatz der letzten Jahre an
 *
 */
public class umsatz extends Activity implements SwipeInterface, Runnable {

	/**
	 * Holds one map per rpdata row, in response order, with the string keys id, jahr, U01..U12,
	 * A01..A12, UGES and AGES. It is written by the worker thread in run() before the handler
	 * message, and read on the UI thread afterwards.
	 */
	ArrayList<HashMap<String, String>> mylist =
			new ArrayList<HashMap<String, String>>();
	/**
	 * Scratch key built inside run(); for example, j=3 gives "U03" and then "A03".
	 */
	String mstr;
	private TextView tback, tforw;
	LinearLayout swipe_layout;
	private ProgressDialog progressdia;
	/**
	 * Number of loaded years; it stays 0 until every rpdata row has parsed, and the handler and
	 * onConfigurationChanged treat 0 as nothing to show.
	 */
	private int anzjahre=0;


	/**
	 * The no-argument Handler binds to the looper of the constructing thread, the UI thread here,
	 * so the single empty message sent at the end of run() brings the dialog and view work back
	 * onto the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) return;	// Sanduhr schloss schon onDestroy
			progressdia.dismiss();
			if (global.ResultStatus.equals("OK")) {
				setTitle(global.Kdname);
				// A status of OK with an empty or missing rpdata array gives zero years, so the
				// screen shows a toast and closes instead of indexing an empty mylist.
				if (anzjahre==0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_gotnoData), Toast.LENGTH_LONG).show();
					finish();
				}
				else {
					fillValues(global.aktjahrid);
				}
			}
			else
				showError();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umsatz);

		// Swipes on the layout arrive through SwipeInterface as onRightToLeft and onLeftToRight.
		ActivitySwipeDetector sd = new ActivitySwipeDetector(this, this);
		swipe_layout = (LinearLayout)findViewById(R.id.UmsatzLayout);
		swipe_layout.setOnTouchListener(sd);

		tback = (TextView) findViewById(R.id.umsatz_year_back);
		tback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				YearBack();
			}
		});
		tback.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press jumps straight to the highest index, anzjahre-1, without the flash,
				// vibration or click that YearBack gives.
				global.aktjahrid = anzjahre-1;
				fillValues(global.aktjahrid);
				return true;
			}
		});

		tforw = (TextView) findViewById(R.id.umsatz_year_forward);
		tforw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				YearForward();
			}
		});
		tforw.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press jumps straight to index 0, without the tap feedback.
				global.aktjahrid = 0;
				fillValues(global.aktjahrid);
				return true;
			}
		});

		// The indeterminate dialog stays up until the handler receives run()'s message, or until
		// onDestroy.
		progressdia = ProgressDialog.show(this, "",
				getResources().getString(R.string.text_getting_data), true);

		// The network fetch runs off the main thread; this activity is the Runnable.
		Thread threadumsatz = new Thread(this);
		threadumsatz.start();
	}

	/**
	 * Holen der Umsatzdaten des Kunden
	 */
	public void run() {
		// Works in two phases guarded by global.ResultStatus. First, rpresult[0] may replace the
		// status and text. Only while the status is still "OK" are the rpdata rows parsed. On any
		// failure the status is not "OK" and Kdname holds the message that showError displays.
		JSONArray rparray;
		JSONObject rpobject;
		JSONObject json=null;

		try {
			json = global.getJSONfromURL(getURL("3"));

		} catch (UnsupportedEncodingException e1) {
			global.ResultStatus="ERROR";
			global.Kdname="Fehler bei URL-Encoding " + e1.toString();
			e1.printStackTrace();
		}

		if (global.ResultStatus.equals("OK")) {
			try {
				// Without a JSON object, rparray stays null and the status is left as the fetch
				// set it.
				rparray = (json != null) ? json.getJSONArray("rpresult") : null;

				rpobject = (rparray!=null) ? rparray.getJSONObject(0) : null;
				if (rpobject!=null) {
					// The server's status and text replace the global values. A status other than
					// "OK" skips row parsing and leads to showError, with this text as the
					// message.
					global.ResultStatus = rpobject.getString("status");
					global.Kdname = rpobject.getString("text");
				}

			} catch (JSONException e) {
				global.ResultStatus="ERROR";
				global.Kdname="Fehler bei parsing-rpresult " + e.toString();
			}
		}
		if (global.ResultStatus.equals("OK")) {
			try {
				rparray = (json != null) ? json.getJSONArray("rpdata") : null;

				// A missing rpdata array counts as zero rows, so anzjahre stays 0.
				int anzbsts = (rparray!=null) ? rparray.length() : 0;
				for (int i = 0; i < anzbsts; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					rpobject = rparray.getJSONObject(i);

					// id is the row's position in the response, which equals its index in mylist.
					map.put("id", String.valueOf(i));
					map.put("jahr", rpobject.getString("JAHR"));
					// Every row needs JAHR, all 24 monthly keys and both totals. getString throws
					// JSONException for a missing key, and the whole load then becomes an error;
					// rows added before that stay in mylist, but anzjahre is not set.
					for (int j = 1; j <= 12; j++) {
						mstr = "U" + String.format("%02d", j);
						map.put(mstr, rpobject.getString(mstr));
						mstr = "A" + String.format("%02d", j);
						map.put(mstr, rpobject.getString(mstr));
					}
					map.put("UGES", rpobject.getString("UGES"));
					map.put("AGES", rpobject.getString("AGES"));

					mylist.add(map);
				}
				// Set only after every row has parsed.
				anzjahre = mylist.size();

			} catch (JSONException e) {
				global.ResultStatus="ERROR";
				global.Kdname="Fehler bei parsing-rpdata " + e.toString();
			}
		}
		// Sent on every path, so the handler always gets the chance to dismiss the dialog.
		handler.sendEmptyMessage(0);
	}

	/**
	 * The title is the status with two leading spaces and the message is the text. Because the
	 * dialog cannot be cancelled, its single button, which closes the activity, is the only way
	 * out.
	 */
	public void showError() {
		AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
		errdialog.setTitle("  " + global.ResultStatus).setMessage(global.Kdname)
		.setCancelable(false).setNeutralButton(
				getResources().getString(R.string.text_zurueck),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.create();
		errdialog.show();
	}

	/**
	 * Redrawn so month labels switch between three-letter and full names for the new orientation.
	 * Before the years are loaded, or after a failed load, there is nothing to redraw.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (anzjahre > 0) fillValues(global.aktjahrid);
	}

	/**
	 * While the screen is visible and the setting is 1, it is kept on; onPause clears the flag
	 * again.
	 */
	protected void onResume() {
		super.onResume();
		if (global.SettingDisplayWakeOff == 1)
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		global.ClearLED(getApplicationContext());
	}
	protected void onPause() {
		super.onPause();
		if (global.SettingDisplayWakeOff == 1)
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		global.LEDLightOn(getApplicationContext());
	}

	/**
	 * Moves to the next higher index. The guard keeps the index at most anzjahre-1, and with
	 * anzjahre 0 the test aktjahrid < -1 fails for any non-negative index. The button flashes dark
	 * grey for 80 ms and then returns to light grey; feedback is given only when a move happens.
	 */
	public void YearBack() {
		if (global.aktjahrid < anzjahre-1) {
			tback.setBackgroundColor(Color.DKGRAY);
			global.vibrate_short(getApplicationContext());
			global.playclick(getApplicationContext());
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					tback.setBackgroundColor(Color.LTGRAY);
				}
			}, 80);

			global.aktjahrid++;
			fillValues(global.aktjahrid);
		}
	}

	/**
	 * Mirror of YearBack: it lowers the index and stops at 0.
	 */
	public void YearForward() {
		if (global.aktjahrid > 0) {
			tforw.setBackgroundColor(Color.DKGRAY);
			global.vibrate_short(getApplicationContext());
			global.playclick(getApplicationContext());
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					tforw.setBackgroundColor(Color.LTGRAY);
				}
			}, 80);

			global.aktjahrid--;
			fillValues(global.aktjahrid);
		}
	}

	/**
	 * @return URL für Datenzugriff
	 */
	public String getURL(String getid) throws UnsupportedEncodingException{

		// The query is appended to the base URL resource. Only the password is URL-encoded, using
		// ISO-8859-1, and an UnsupportedEncodingException reaches run(), which reports it as an
		// error. In group mode ("J") the customer number gets a "G" prefix, so 1234 becomes
		// "&kdnr=G1234".
		String baseurl = this.getResources().getString(R.string.basedataurl);

		baseurl += "?id=" + getid;
		baseurl += "&maxrec=" + global.SettingMaxRowFetch;
		baseurl += "&kdnr=" + (global.SettingKdGroup.equals("J") ? "G" : "") + global.SettingKdnr;
		baseurl += "&pwd=" + URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
		baseurl += "&scode=" + global.SettingCode;
		baseurl += "&telid=" + global.getPhoneID(getApplicationContext());

		return baseurl;

	}

	/**
	 * @param jahrid (index in mylist)
	 * Füllen der Daten für ein Jahr
	 */
	public void fillValues(int jahrid){
		// jahrid must be a valid index into mylist, otherwise get throws. The current date string
		// is read as the year in its first four characters and the month in the next two. If the
		// month cannot be parsed it stays 0, so no month row is marked and every A value is shown.
		TextView t, t1;

		int orientation = global.getScreenOrientation(this);
		String aktdatum = global.getCurrDate();
		String aktjahr = aktdatum.substring(0,4);
		int aktmonat=0;
		try {
			aktmonat = Integer.parseInt(aktdatum.substring(4,6));
		} catch (Exception e) {}

		HashMap<String, String> map = mylist.get(jahrid);

		String jstr = map.get("jahr");
		// The row's year is compared as a string with the current year to decide whether month
		// cut-offs and markers apply.
		boolean istaktjahr = jstr.equals(aktjahr);

		t = (TextView)findViewById(R.id.umsatz_header_umsatz);
		// The "G-" prefix in group mode matches the G prefix that getURL adds to the customer
		// number.
		t.setText((global.SettingKdGroup.equals("J") ? "G-" : "")
				+ getResources().getString(R.string.umsatz_header_umsatz) + " " + jstr);

		//Vor/Zurückzeigen
		if (jahrid == 0){
			// Index 0 hides the forward control and the last index hides the back one, matching
			// the limits in YearForward and YearBack.
			tback.setVisibility(View.VISIBLE);
			tforw.setVisibility(View.INVISIBLE);
		}else if (jahrid == anzjahre-1){
			tback.setVisibility(View.INVISIBLE);
			tforw.setVisibility(View.VISIBLE);
		}else {
			tback.setVisibility(View.VISIBLE);
			tforw.setVisibility(View.VISIBLE);
		}
		//Monatsnamen
		String[] monate = getResources().getStringArray(R.array.monate);

		t = (TextView) findViewById(R.id.m01);
		// In portrait each month name is cut to its first three letters, so every name in the
		// array needs at least three characters or substring throws.
		t.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[0].substring(0,3) : monate[0]);
		t = (TextView) findViewById(R.id.m02);
		t.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[1].substring(0,3) : monate[1]);
		t1 = (TextView) findViewById(R.id.m03);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[2].substring(0,3) : monate[2]);
		t1 = (TextView) findViewById(R.id.m04);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[3].substring(0,3) : monate[3]);
		t1 = (TextView) findViewById(R.id.m05);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[4].substring(0,3) : monate[4]);
		t1 = (TextView) findViewById(R.id.m06);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[5].substring(0,3) : monate[5]);
		t1 = (TextView) findViewById(R.id.m07);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[6].substring(0,3) : monate[6]);
		t1 = (TextView) findViewById(R.id.m08);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[7].substring(0,3) : monate[7]);
		t1 = (TextView) findViewById(R.id.m09);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[8].substring(0,3) : monate[8]);
		t1 = (TextView) findViewById(R.id.m10);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[9].substring(0,3) : monate[9]);
		t1 = (TextView) findViewById(R.id.m11);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[10].substring(0,3) : monate[10]);
		t1 = (TextView) findViewById(R.id.m12);
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? monate[11].substring(0,3) : monate[11]);
		t1 = (TextView) findViewById(R.id.umsatz_text_gesamt);
		String strm12total = getResources().getString(R.string.umsatz_text_gesamt);
		// The total label is shortened to three characters in portrait as well.
		t1.setText((orientation==Configuration.ORIENTATION_PORTRAIT) ? strm12total.substring(0,3) : strm12total);

		t1 = (TextView) findViewById(R.id.u01);
		t1.setText(global.format2fValue(map.get("U01")));
		t1 = (TextView) findViewById(R.id.u02);
		t1.setText(global.format2fValue(map.get("U02")));
		t1 = (TextView) findViewById(R.id.u03);
		t1.setText(global.format2fValue(map.get("U03")));
		t1 = (TextView) findViewById(R.id.u04);
		t1.setText(global.format2fValue(map.get("U04")));
		t1 = (TextView) findViewById(R.id.u05);
		t1.setText(global.format2fValue(map.get("U05")));
		t1 = (TextView) findViewById(R.id.u06);
		t1.setText(global.format2fValue(map.get("U06")));
		t1 = (TextView) findViewById(R.id.u07);
		t1.setText(global.format2fValue(map.get("U07")));
		t1 = (TextView) findViewById(R.id.u08);
		t1.setText(global.format2fValue(map.get("U08")));
		t1 = (TextView) findViewById(R.id.u09);
		t1.setText(global.format2fValue(map.get("U09")));
		t1 = (TextView) findViewById(R.id.u10);
		t1.setText(global.format2fValue(map.get("U10")));
		t1 = (TextView) findViewById(R.id.u11);
		t1.setText(global.format2fValue(map.get("U11")));
		t1 = (TextView) findViewById(R.id.u12);
		t1.setText(global.format2fValue(map.get("U12")));
		t1 = (TextView) findViewById(R.id.uges);
		t1.setText(global.format2fValue(map.get("UGES")));

		t1 = (TextView) findViewById(R.id.a01);
		t1.setText(global.format2fValue(map.get("A01")));
		t1 = (TextView) findViewById(R.id.a02);
		// For the current year, A values of months after the current one are replaced by an empty
		// string before formatting. For example, with month 4, A01 to A04 are shown and A05 to A12
		// are blanked. A01 is always shown.
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 2) ? "" : map.get("A02")));
		t1 = (TextView) findViewById(R.id.a03);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 3) ? "" : map.get("A03")));
		t1 = (TextView) findViewById(R.id.a04);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 4) ? "" : map.get("A04")));
		t1 = (TextView) findViewById(R.id.a05);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 5) ? "" : map.get("A05")));
		t1 = (TextView) findViewById(R.id.a06);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 6) ? "" : map.get("A06")));
		t1 = (TextView) findViewById(R.id.a07);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 7) ? "" : map.get("A07")));
		t1 = (TextView) findViewById(R.id.a08);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 8) ? "" : map.get("A08")));
		t1 = (TextView) findViewById(R.id.a09);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 9) ? "" : map.get("A09")));
		t1 = (TextView) findViewById(R.id.a10);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 10) ? "" : map.get("A10")));
		t1 = (TextView) findViewById(R.id.a11);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 11) ? "" : map.get("A11")));
		t1 = (TextView) findViewById(R.id.a12);
		t1.setText(global.format2fValue((istaktjahr && aktmonat < 12) ? "" : map.get("A12")));
		t1 = (TextView) findViewById(R.id.ages);
		t1.setText(global.format2fValue(map.get("AGES")));
		// t1 remains the AGES view here. It is reset to grey on every call and turned teal below
		// when the current month is marked.
		t1.setTextColor(Color.GRAY);

		//backrow von zuvor marker aufheben
		TableRow tr = (TableRow)findViewById(R.id.tableRow2);
		// Rows 2 to 12 are all reset first, so a marker from an earlier year or month is cleared
		// before a new one is set.
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow3);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow4);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow5);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow6);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow7);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow8);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow9);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow10);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow11);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe
		tr = (TableRow)findViewById(R.id.tableRow12);
		tr.setBackgroundColor(Color.DKGRAY); //Tabellenzeilenhintergrundfarbe


		// A row is marked only in the current year and only for months above 1. For example, month
		// 7 selects tableRow7, while January marks no row and leaves AGES grey.
		if (istaktjahr && (aktmonat > 1)){
			switch (aktmonat) {
			case 2:
				tr = (TableRow)findViewById(R.id.tableRow2);
				break;
			case 3:
				tr = (TableRow)findViewById(R.id.tableRow3);
				break;
			case 4:
				tr = (TableRow)findViewById(R.id.tableRow4);
				break;
			case 5:
				tr = (TableRow)findViewById(R.id.tableRow5);
				break;
			case 6:
				tr = (TableRow)findViewById(R.id.tableRow6);
				break;
			case 7:
				tr = (TableRow)findViewById(R.id.tableRow7);
				break;
			case 8:
				tr = (TableRow)findViewById(R.id.tableRow8);
				break;
			case 9:
				tr = (TableRow)findViewById(R.id.tableRow9);
				break;
			case 10:
				tr = (TableRow)findViewById(R.id.tableRow10);
				break;
			case 11:
				tr = (TableRow)findViewById(R.id.tableRow11);
				break;
			case 12:
				tr = (TableRow)findViewById(R.id.tableRow12);
				break;
			}
			// The current month's row and the AGES total share the colour rgb(0,128,128).
			tr.setBackgroundColor(Color.rgb(0, 128, 128)); //Tabellenzeilenhintergrundfarbe
			t1.setTextColor(Color.rgb(0, 128, 128)); //Gesamtsumme türkis
		}
	}

	@Override
	public void onRightToLeft(View v) {
		// Only swipes on the revenue layout react; a right-to-left swipe moves to the higher
		// index, like the back control.
		switch (v.getId()) {
		case R.id.UmsatzLayout:
			YearBack();
			break;
		}
	}

	@Override
	public void onLeftToRight(View v) {
		// A left-to-right swipe moves to the lower index, like the forward control.
		switch (v.getId()) {
		case R.id.UmsatzLayout:
			YearForward();
			break;
		}
	}


	@Override
	protected void onDestroy() {
		// The handler's isDestroyed check keeps a late result from touching this dismissed dialog
		// or the released views.
		super.onDestroy();
		// Endet der Bildschirm waehrend des Abrufs, schliesst er die Sanduhr mit.
		progressdia.dismiss();
	}
}
