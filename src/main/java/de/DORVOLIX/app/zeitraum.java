/*
 * Lets the user choose a from/to date range and then starts either the article statistics screen
 * or the invoice screen, depending on global.callingModule. The calendars vcal and bcal hold the
 * chosen range. The two date pickers and six preset buttons only change those calendars and then
 * call setDates, which rewrites both text fields from them. The Go button copies the range into
 * static fields of global, as display text and as yyyyMMdd strings, before starting the next
 * activity. Every change to vcal or bcal must be followed by setDates, or the fields and the
 * parameters drift apart.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class zeitraum extends Activity {

    /**
     * Used by setDates for every locale whose string lacks "en_", for example "de_DE".
     */
    final SimpleDateFormat DATE_FORMAT_DE = new SimpleDateFormat("dd.MM.yyyy");
    final SimpleDateFormat DATE_FORMAT_EN = new SimpleDateFormat("MM/dd/yy");
    /**
     * Compact form passed on to the next screen; it keeps only the date, so the time parts of vcal
     * and bcal never reach it.
     */
    final SimpleDateFormat DATE_FORMAT_PARAM = new SimpleDateFormat("yyyyMMdd");

    /**
     * Scratch values for opening the pickers and building presets; vcal and bcal, not these, are
     * what setDates and the Go button read.
     */
    private int vYear, vMonth, vDay;
    private int bYear, bMonth, bDay;
    EditText etvondat, etbisdat;

    /**
     * acal is the moment taken in onCreate, and every preset counts from it rather than from the
     * live clock. maxcal is the latest allowed to-date. vcal starts its day at 00:00:00 and bcal
     * ends its day at 23:59:59. ical is scratch for checking picker input.
     */
    Calendar acal;
    Calendar maxcal;
    Calendar vcal;
    Calendar bcal;
    Calendar ical;

    /**
     * Full locale string such as "en_US", tested by substring in setDates.
     */
    String locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zeitraum);

        locale = Locale.getDefault().toString();

        acal = Calendar.getInstance(); // aktuelles Datum
        acal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH), acal.get(Calendar.DAY_OF_MONTH), acal.get(Calendar.HOUR_OF_DAY), acal.get(Calendar.MINUTE), acal.get(Calendar.SECOND));
        maxcal = Calendar.getInstance();
        // maxcal is a copy of acal, so the minus-one-day shift and the 23:59:59 time below leave
        // acal at the current moment for the button handlers.
        maxcal.setTime(acal.getTime());
        if (global.callingModule.equals("Artikelstatistik")) maxcal.add(Calendar.DAY_OF_MONTH,-1); // max. Datum ist aktuelles Datum minus 1 Tag (für Artikelstatistik)
        // Putting the limit at 23:59:59 means any to-date on the limit day can pass the after()
        // test in bDateSetListener, while the next day fails it.
        maxcal.set(maxcal.get(Calendar.YEAR), maxcal.get(Calendar.MONTH), maxcal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        ical = Calendar.getInstance(); // für Vergleiche

        vcal = Calendar.getInstance(); // von-Datum - ein Tag zurück
        vcal.setFirstDayOfWeek(Calendar.MONDAY); // Montag ist erster Tag der Woche
        vcal.setMinimalDaysInFirstWeek(4); // die erste Woche des Jahres ist die, in der der 4.1. liegt
        // add rolls over month and year, so on the 1st of a month the default from-date becomes
        // the last day of the previous month.
        vcal.add(Calendar.DAY_OF_MONTH,-1);
        vcal.set(vcal.get(Calendar.YEAR), vcal.get(Calendar.MONTH), vcal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        bcal = Calendar.getInstance(); // bis-Datum - max ist max. Datum
        bcal.setFirstDayOfWeek(Calendar.MONDAY);
        bcal.setMinimalDaysInFirstWeek(4);
        // Default to-date is maxcal's day. For Artikelstatistik the default range is yesterday to
        // yesterday; otherwise it is yesterday to today.
        bcal.set(maxcal.get(Calendar.YEAR), maxcal.get(Calendar.MONTH), maxcal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

        etvondat = (EditText) findViewById(R.id.zeitraum_vondat);
        etvondat.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The picker opens on the current from-date. Months are zero-based here, as in
                // Calendar, so no conversion is needed. The chosen value comes back through
                // vDateSetListener.
                vYear = vcal.get(Calendar.YEAR);
                vMonth = vcal.get(Calendar.MONTH);
                vDay = vcal.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(zeitraum.this, vDateSetListener, vYear, vMonth, vDay).show();
            }
        });

        etbisdat = (EditText) findViewById(R.id.zeitraum_bisdat);
        etbisdat.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                bYear = bcal.get(Calendar.YEAR);
                bMonth = bcal.get(Calendar.MONTH);
                bDay = bcal.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(zeitraum.this, bDateSetListener, bYear, bMonth, bDay).show();
            }
        });

        final CheckBox cbwgr  = (CheckBox) findViewById(R.id.zeitraum_gruppieren);
        // Restores the earlier grouping choice; the Go button writes it back.
        if (global.sel_group.equals("W")) cbwgr.setChecked(true);

        final Button gobutton = (Button) findViewById(R.id.zeitraum_button_anzeigen);

        if (global.callingModule.equals("Artikelstatistik")) {
            setTitle(getResources().getString(R.string.funcmenue_text_artikelstatistik));
            gobutton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.artikel_statistik, null), null, null, null);
        }
        // The Rechnungen branch of the Go button always clears sel_group, so the checkbox is
        // hidden there.
        if (global.callingModule.equals("Rechnungen")) {
            setTitle(getResources().getString(R.string.funcmenue_text_rechnungen));
            gobutton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.rechnungen, null), null, null, null);
            cbwgr.setVisibility(View.GONE);
        }

        gobutton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                // The display text and the yyyyMMdd strings below come from the same vcal and
                // bcal, so they match only because each change calls setDates.
                global.sel_vondat = etvondat.getText().toString();
                global.sel_bisdat = etbisdat.getText().toString();

                global.sel_dtosvondat = DATE_FORMAT_PARAM.format(vcal.getTime());
                global.sel_dtosbisdat = DATE_FORMAT_PARAM.format(bcal.getTime());

                // If callingModule matches neither module, the dates are stored but no screen is
                // started.
                if (global.callingModule.equals("Artikelstatistik")) {
                    global.aktrecord = -1;
                    global.sel_group = cbwgr.isChecked() ? "W" : "";
                    Intent myIntent = new Intent(getApplicationContext(), artikel_statistik.class);
                    startActivity(myIntent);
                }
                if (global.callingModule.equals("Rechnungen")) {
                    global.aktrecord = -1;
                    global.sel_group = "";
                    Intent myIntent = new Intent(getApplicationContext(), rechnungen.class);
                    startActivity(myIntent);
                }
            }
        });

        // Fills both fields with the defaults. It has to run after vcal, bcal and the two EditText
        // lookups, because setDates reads all of them.
        setDates();

        // ------------------------------------ mögliche Funktionen als Buttons ---------------------------------

        final Button wlbutton = (Button) findViewById(R.id.zeitraum_button_l_woche);
        wlbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pressed look is undone 80 ms later on the main thread. The range update
                // below runs right away and does not wait for it.
                wlbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        wlbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                // Example: if today is a Wednesday, minus 7 days gives last Wednesday, and two
                // steps back reach last Monday. If today is a Monday, minus 7 already lands on a
                // Monday and the loop does not run.
                vcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                vcal.add(Calendar.DATE,-7); // 7 Tage zurück
                while (vcal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) { // zurück bis Montag
                    vcal.add(Calendar.DATE,-1);
                }
                // Starting from the Monday at 23:59:59 and adding 6 days gives the end of the
                // following Sunday, a full Monday-to-Sunday week.
                bcal.set(vcal.get(Calendar.YEAR), vcal.get(Calendar.MONTH), vcal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                bcal.add(Calendar.DATE,6); // bis-Datum ist 6 Tage nach von-Datum
                setDates();

            }
        });

        final Button wdbutton = (Button) findViewById(R.id.zeitraum_button_d_woche);
        wdbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                wdbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        wdbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                // Walks back to this week's Monday, which is today itself on a Monday. The to-date
                // is then taken from maxcal.
                vcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                while (vcal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) { // zurück bis Montag
                    vcal.add(Calendar.DATE,-1);
                }
                bYear = maxcal.get(Calendar.YEAR);
                bMonth = maxcal.get(Calendar.MONTH);
                bDay = maxcal.get(Calendar.DAY_OF_MONTH);
                bcal.set(bYear, bMonth, bDay, 23, 59, 59);
                setDates();

            }
        });

        final Button mlbutton = (Button) findViewById(R.id.zeitraum_button_l_monat);
        mlbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                mlbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mlbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                vcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                vYear = vcal.get(Calendar.YEAR);
                vMonth = vcal.get(Calendar.MONTH);
                // Day 1 keeps the month step from overflowing, since setting the 31st into a
                // 30-day month would roll into the next month.
                vDay = 1;
                vMonth = vMonth-1; // ein Monat zurück
                // In January vMonth becomes -1, so the year drops by one and the month becomes 11,
                // December.
                if (vMonth<0) {
                    vYear = vYear-1;
                    vMonth = 11;
                }
                vcal.set(vYear, vMonth, vDay, 0, 0, 0);
                bcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                bYear = bcal.get(Calendar.YEAR);
                bMonth = bcal.get(Calendar.MONTH);
                bDay = 1;
                // The 1st of the current month minus one day is the last day of the previous
                // month, whatever its length. The time stays 00:00:00; only the date reaches the
                // output formats.
                bcal.set(bYear, bMonth, bDay, 0, 0, 0);
                bcal.add(Calendar.DATE,-1); // ein Tag zurück

                setDates();

            }
        });

        final Button mdbutton = (Button) findViewById(R.id.zeitraum_button_d_monat);
        mdbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                mdbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mdbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                // From the 1st of the current month to maxcal's day.
                vcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                vYear = vcal.get(Calendar.YEAR);
                vMonth = vcal.get(Calendar.MONTH);
                vDay = 1;
                vcal.set(vYear, vMonth, vDay, 0, 0, 0);

                bYear = maxcal.get(Calendar.YEAR);
                bMonth = maxcal.get(Calendar.MONTH);
                bDay = maxcal.get(Calendar.DAY_OF_MONTH);
                bcal.set(bYear, bMonth, bDay, 23, 59, 59);
                setDates();

            }
        });

        final Button jlbutton = (Button) findViewById(R.id.zeitraum_button_l_jahr);
        jlbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                jlbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        jlbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                vcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // January 1 of the previous year; month 0 is January.
                vYear = vcal.get(Calendar.YEAR)-1;
                vMonth = 0;
                vDay = 1;
                vcal.set(vYear, vMonth, vDay, 0, 0, 0);

                bcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // December 31 of the previous year. It is always valid because December has 31
                // days.
                bYear = bcal.get(Calendar.YEAR)-1;
                bMonth = 11;
                bDay = 31;
                bcal.set(bYear, bMonth, bDay, 0, 0, 0);

                setDates();

            }
        });

        final Button jdbutton = (Button) findViewById(R.id.zeitraum_button_d_jahr);
        jdbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                jdbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));

                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        jdbutton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button, null));
                    }
                }, 80);

                // From January 1 of the current year to maxcal's day.
                vcal.set(acal.get(Calendar.YEAR), acal.get(Calendar.MONTH),acal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                vYear = vcal.get(Calendar.YEAR);
                vMonth = 0;
                vDay = 1;
                vcal.set(vYear, vMonth, vDay, 0, 0, 0);

                bYear = maxcal.get(Calendar.YEAR);
                bMonth = maxcal.get(Calendar.MONTH);
                bDay = maxcal.get(Calendar.DAY_OF_MONTH);
                bcal.set(bYear, bMonth, bDay, 23, 59, 59);
                setDates();

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is set only while the activity is in the foreground, because
        // onPause clears it again.
        if (global.SettingDisplayWakeOff==1) getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Paired with LEDLightOn in onPause around the visible period.
        global.ClearLED(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (global.SettingDisplayWakeOff==1) getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        global.LEDLightOn(getApplicationContext());
    }

    private DatePickerDialog.OnDateSetListener vDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The chosen day at 00:00:00 is compared with bcal at 23:59:59, so a from-date equal
            // to the to-date day is accepted. Only a later day is rejected, and vcal is then left
            // unchanged.
            ical.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            if (ical.getTime().after(bcal.getTime())) {
                showError(getResources().getString(R.string.text_date_error1));
            }
            else {
                vYear = year;
                vMonth = monthOfYear;
                vDay = dayOfMonth;
                vcal.set(vYear, vMonth, vDay, 0, 0, 0);
                setDates();
            }
        }
    };

    private DatePickerDialog.OnDateSetListener bDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            ical.set(year, monthOfYear, dayOfMonth, 23, 59, 58); // Sekunde 58, damit der Vergleich mit dem max. Datum (23:59:59) greift
            // Choosing the limit day itself gives 23:59:58, which is not after 23:59:59, so it is
            // accepted; the next day is rejected. The error text differs because the
            // Artikelstatistik limit is yesterday.
            if (ical.getTime().after(maxcal.getTime())) {
                if (global.callingModule.equals("Artikelstatistik"))  {
                    showError(getResources().getString(R.string.text_date_error2));
                }
                else {
                    showError(getResources().getString(R.string.text_date_error2b));
                }
            }
            else {
                // vcal sits at 00:00:00 of the from-day, so a to-date on that same day at 23:59:58
                // is not before it and passes.
                if (ical.getTime().before(vcal.getTime())) {
                    showError(getResources().getString(R.string.text_date_error3));
                }
                else {
                    bYear = year;
                    bMonth = monthOfYear;
                    bDay = dayOfMonth;
                    // Stored at 23:59:59 so that later from-date checks in vDateSetListener treat
                    // the whole to-day as included.
                    bcal.set(bYear, bMonth, bDay, 23, 59, 59);
                    setDates();
                }
            }
        }
    };

    public void setDates() {

        // "en_US" gives MM/dd/yy. Any locale string without "en_" gives dd.MM.yyyy. Both fields
        // always use the same format.
        if(locale.contains("en_")) {
            etvondat.setText(DATE_FORMAT_EN.format(vcal.getTime()));
            etbisdat.setText(DATE_FORMAT_EN.format(bcal.getTime()));
        }
        else {
            etvondat.setText(DATE_FORMAT_DE.format(vcal.getTime()));
            etbisdat.setText(DATE_FORMAT_DE.format(bcal.getTime()));
        }

    }

    public void showError(String errortext) {

        // Modal notice only: the button has a null listener, so it just closes the dialog, and the
        // range keeps its previous values.
        AlertDialog.Builder errdialog = new AlertDialog.Builder(this);
        errdialog.setTitle("  "+getResources().getString(R.string.text_fehler))
                .setMessage(errortext)
                .setCancelable(true)
                .setNeutralButton(getResources().getString(R.string.text_zurueck), null)
                .create()
                .show();
    }

}
