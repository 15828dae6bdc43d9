/*
 * Lets the user edit app-wide settings held in static fields of global: toggles for
 * keep-screen-on, click sound and vibration, a maximum row count, a contact name and phone number,
 * and an optional selection spinner. onCreate wires the widgets' listeners, onResume copies the
 * global values into the widgets, and onPause reads the text fields back, validates them and calls
 * global.saveSettings1. A contact picker dialog fills the name and number fields from
 * global.telKontakte. The start_cnt counter keeps callbacks caused by setting up the widgets from
 * playing click feedback.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

public class settings1 extends Activity {



    /**
     * Gate for click feedback: the listeners give feedback only while it is 0. It starts at 1 and
     * only the spinner's listener lowers it, on that listener's first call, which comes from the
     * spinner's initial selection rather than from the user. When the spinner is hidden it stays
     * 1, so the toggles then change their setting without click feedback.
     */
    private int start_cnt=1;


    /**
     * Plays click feedback when a finger goes down and returns false, so the touch is not consumed
     * and the spinner still opens its list.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!(motionEvent.getAction() == MotionEvent.ACTION_DOWN)) return false;
            else  {
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                return false; }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      global.restoreSettings(getApplicationContext());
		setContentView(R.layout.settings1);
        TextView header1 = (TextView) findViewById(R.id.settings1_header_verhalten);
        // A long press zeroes global.lastUpdateCheck and empties global.actualInfoURL, saving each
        // through its own global call; returning true consumes the press so no normal click
        // follows.
        header1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                global.lastUpdateCheck=0;
                global.saveupdatecheck(getApplicationContext());
                global.actualInfoURL="";
                global.saveinfourl(getApplicationContext());
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                return true;
            }
        });

        this.start_cnt = 1;
        ToggleButton tb1 = (ToggleButton) findViewById(R.id.settings1_ToggleButtonWakeOff);
        tb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean onoff) {
                // Stored as 1 or 0. Switching off removes the keep-screen-on flag at once, while
                // switching on only takes effect at the next onResume, which adds the flag.
                global.SettingDisplayWakeOff = onoff ? 1:0;
                if (!onoff) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // setChecked in onResume also lands here; with start_cnt still 1, that
                // programmatic change plays no click.
                if (start_cnt==0) {
                    global.vibrate_short(getApplicationContext());
                    global.playclick(getApplicationContext());
                }
            }
        });
        ToggleButton tb2 = (ToggleButton) findViewById(R.id.settings1_ToggleButtonClickSound);
        tb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean onoff) {
                global.SettingClickSound = onoff ? 1:0;
                if (start_cnt==0) {
                    global.vibrate_short(getApplicationContext());
                    global.playclick(getApplicationContext());
                }
            }
        });

        ToggleButton tb3 = (ToggleButton) findViewById(R.id.settings1_ToggleButtonClickVibrate);
        tb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean onoff) {
                global.SettingVibrate = onoff ? 1:0;
                if (start_cnt==0) {
                    global.vibrate_short(getApplicationContext());
                    global.playclick(getApplicationContext());
                }
            }
        });

        Button buttauswahl = (Button) findViewById(R.id.settings1_button_telauswahl);
        buttauswahl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                global.vibrate_short(getApplicationContext());
                global.playclick(getApplicationContext());
                // Ein Dialogfenster öffnen mit einer Auswahl an Telefonnr.
                showdialog_telauswahl();
            }
        });


        Spinner spin = (Spinner) findViewById(R.id.settings1_spinner_preise_az);
        // The price spinner appears only when global.SettingPwd1 contains ".abh"; otherwise the
        // spinner and its header are hidden.
        if (global.SettingPwd1.contains(".abh")) {
            spin.setOnTouchListener(mTouchListener);
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,R.array.settings1_abhzuf_array, R.layout.my_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spin.setAdapter(adapter2);
            spin.setSelection(global.SettingAbhzufSelect);
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first call only lowers start_cnt from 1 to 0 and stores nothing. Later
                    // calls see 0, raise it to 1, store the position and give feedback, and the
                    // decrement below brings it back to 0, so the counter stays at 0 after each
                    // user choice.
                    if (start_cnt == 0) {
                        start_cnt++;
                        global.SettingAbhzufSelect = position;
                        if (global.SettingAbhzufSelect == 0) {
                            global.text_bestellung = "";
                        }

                        global.vibrate_short(getApplicationContext());
                        global.playclick(getApplicationContext());
                    }
                    start_cnt--;
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            spin.setVisibility(View.GONE);
            TextView preise_header = (TextView) findViewById(R.id.settings1_header_preise);
            preise_header.setVisibility(View.GONE);
        }

        // The display spinner and its colour header are always hidden, and no adapter is set on
        // that spinner.
        Spinner spindisp = (Spinner) findViewById(R.id.settings1_Spinner_display);
        spindisp.setVisibility(View.GONE);
        TextView farbe_header = (TextView) findViewById(R.id.settings1_header_farbdarstellung);
        farbe_header.setVisibility(View.GONE);
    }
    
    
    @Override
    protected void onResume() {
        // Fills the widgets from global on every resume, so values changed while paused are shown;
        // the parse reads back the number just written and leaves SettingMaxRowFetch unchanged.
        EditText etval=(EditText) findViewById(R.id.settings1_EditText_maxrowstofetch);
        etval.setText(Integer.toString(global.SettingMaxRowFetch));
        global.SettingMaxRowFetch=Integer.parseInt(etval.getText().toString());

        etval=(EditText) findViewById(R.id.settings1_editText_name);
        etval.setText(global.SettingTelName);

        etval=(EditText) findViewById(R.id.settings1_editText_telnr);
        etval.setText(global.SettingTelNumber);

        ToggleButton tb;
        tb=(ToggleButton) findViewById(R.id.settings1_ToggleButtonWakeOff);
        tb.setChecked(global.SettingDisplayWakeOff==1);

        tb=(ToggleButton) findViewById(R.id.settings1_ToggleButtonClickSound);
        tb.setChecked(global.SettingClickSound==1);

        tb=(ToggleButton) findViewById(R.id.settings1_ToggleButtonClickVibrate);
        tb.setChecked(global.SettingVibrate==1);

        super.onResume();
        // Keep-screen-on is applied only while this screen is in front; onPause removes it again.
        if (global.SettingDisplayWakeOff==1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        global.ClearLED(getApplicationContext());
    }


    
    
    @Override
    protected void onPause()    {

        EditText etval=(EditText) findViewById(R.id.settings1_EditText_maxrowstofetch);
        // A non-numeric, empty or out-of-int-range entry such as "abc" falls back to 4000, and
        // zero or negative values become 1, so "-5" is saved as 1.
        try {
            global.SettingMaxRowFetch=Integer.parseInt(etval.getText().toString());
        }
        catch (NumberFormatException nfe) {
            global.SettingMaxRowFetch=4000;
        }
        if (global.SettingMaxRowFetch<=0) global.SettingMaxRowFetch=1;
        etval=(EditText) findViewById(R.id.settings1_editText_name);
        // Name and number are trimmed, so surrounding spaces from typing or from the picker are
        // dropped.
        global.SettingTelName=etval.getText().toString().trim();
        etval=(EditText) findViewById(R.id.settings1_editText_telnr);
        global.SettingTelNumber=etval.getText().toString().trim();

        // Runs before super.onPause, so the edits are handed to saveSettings1 each time the screen
        // leaves the foreground.
        global.saveSettings1(getApplicationContext());

        super.onPause();
        // Clears the flag only when the setting is on; if it was turned off here, the toggle
        // listener already cleared it.
        if (global.SettingDisplayWakeOff==1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Pairs with the ClearLED call in onResume.
        global.LEDLightOn(getApplicationContext());

    }




    // Dialogfenster für "Kontakt auswählen"
    private void showdialog_telauswahl() {
        // Lists the entries of global.telKontakte. Picking one passes that entry to
        // global.extractNameNumber and then copies global.SettingTelName and SettingTelNumber into
        // the two fields, where onPause reads them for saving.
        AlertDialog.Builder telauswahl = new AlertDialog.Builder(this);
        telauswahl.setTitle(getResources().getString(R.string.settings1_text_telauswahl));
        telauswahl.setItems(global.telKontakte, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                global.extractNameNumber(global.telKontakte[item]);
                EditText etval=(EditText) findViewById(R.id.settings1_editText_name);
                etval.setText(global.SettingTelName);
                etval=(EditText) findViewById(R.id.settings1_editText_telnr);
                etval.setText(global.SettingTelNumber);
            }
        });
        final AlertDialog alert = telauswahl.create();

        alert.show();
    }





}
