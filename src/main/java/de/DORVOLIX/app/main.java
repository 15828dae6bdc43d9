/*
 * Main menu screen of the app. onCreate restores the shared settings in global, wires the menu,
 * end and logo buttons, shows the version, and starts two background threads: checkRestrict, which
 * stores the server's restriction status, and checkUpdate, which runs at most once a day.
 * checkUpdate reads a version number and an info URL, then posts notifications or the info page
 * back to the UI thread through the two Handlers. onResume and onPause switch the notification LED
 * and the keep-screen-on flag, and the options menu opens settings, the login dialog, the
 * documentation or the stored info URL.
 */
package de.DORVOLIX.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Hauptmenue
public class main extends Activity
  {
  /**
   * Set from the package versionCode in onCreate and compared against the server's version in
   * checkUpdate; if the lookup fails it stays 0, so any positive published version counts as
   * newer.
   */
  int curVersionInt = 0;
  /**
   * Display value, versionCode divided by 100; for example versionCode 123 gives 1.23, shown as
   * "V1.23".
   */
  double curVersion = 0;
  /**
   * Created on the UI thread in onCreate, so Runnables posted from the checkUpdate thread, such as
   * the update notification, run on the UI thread.
   */
  private Handler icheckHandler;
  /**
   * Second UI-thread handler, used by checkUpdate only to open a newly received info URL.
   */
  private Handler i2checkHandler;

  /**
   * The order matters here: settings are restored before any view reads them, and both Handlers
   * are created before checkUpdate is started, since that thread posts to them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    //notwendig, damit aus dem startintent heraus alles geladen wird
    global.restoreSettings(this);

    //fuer die Update-Info
    icheckHandler = new Handler();
    i2checkHandler = new Handler();

    setContentView(R.layout.main);

    //Titel setzen des Hauptmenue
    TextView versionView = (TextView) findViewById(R.id.main_textView_version_copyright);
    versionView.setText(getResources().getString(R.string.main_copyright));

    //langer Klick auf den Versionstext startet die Egg
    versionView.setOnLongClickListener(new View.OnLongClickListener()
      {
      // Long press instead of a click opens the easter egg screen; returning true consumes the
      // event so no normal click follows.
      @Override
      public boolean onLongClick(View view)
        {
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        Intent myIntent = new Intent(view.getContext(), easteregg.class);
        main.this.startActivityForResult(myIntent, 0);
        return true;
        }
      });

    //Firmenlogo für Home Page
    ImageView firmenlogo=(ImageView) findViewById(R.id.main_imageView_logo);
    //langer Klick auf das Firmenlogo aufruf der Website
    firmenlogo.setOnLongClickListener(new View.OnLongClickListener()
    {
      // A long press on the logo shows a short toast, then opens the homepage URL from the string
      // resources in whatever app handles ACTION_VIEW.
      @Override
      public boolean onLongClick(View view)
      {
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.texthomepage), Toast.LENGTH_SHORT).show();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.urhomepage)));
        startActivity(browserIntent);
        return true;
      }
    });

    //Button Menue
    final Button gobutton=(Button) findViewById(R.id.main_button_menu);
    gobutton.setOnClickListener(new View.OnClickListener()
      {
      // Shows the pressed drawable, starts the function menu, and posts a reset to the normal
      // drawable 80 ms later, which gives brief visual feedback without a state-list drawable.
      @Override
      public void onClick(View view)
        {
        gobutton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_pressed,null));
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        Intent myIntent = new Intent(view.getContext(), funcmenue.class);
        startActivityForResult(myIntent, 0);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() 
          {
          @Override
          public void run() 
            {
            gobutton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button,null));
            }
          }, 80);
        }
      });

    //Button Ende
    final Button endbutton=(Button) findViewById(R.id.main_button_ende);
    endbutton.setOnClickListener(new View.OnClickListener()
      {
      // Same 80 ms pressed effect as the menu button, then marks the app as ending and clears the
      // LED before finish(); onResume sets global.beenden back to false if this screen comes back.
      @Override
      public void onClick(View view)
        {
        endbutton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_pressed,null));
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() 
          {
          @Override
          public void run() 
            {
            endbutton.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button,null));
            }
          }, 80);

        global.beenden = true;
        //LED ausschalten
        global.ClearLED(getApplicationContext());
        finish();
        }
      });

    //je nach vorhandener Konfiguration wird der Schaltbutton aktiviert oder nicht
    setGoButton(gobutton);

    // Runs at once, in parallel with the version lookup and the update check; its result reaches
    // the rest of the app only through global.funcrestrict.
    checkRestrict.start();

    //Bestimme aktuelle App Version
    try
       {
       curVersionInt = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode;
       curVersion = curVersionInt * 0.01;
       // String.format uses the default locale, so locales with a decimal comma would print
       // "1,23"; the replace turns that back into "1.23".
       versionView.setText("V" + String.format("%.2f", curVersion).replace(",", ".") + "  " + getResources().getString(R.string.main_copyright));
       }
    catch(Exception e)
       {
       curVersion = 0;
       }

    //Update-Check 1x pro Tag
    if ((global.lastUpdateCheck + 86400000L) < System.currentTimeMillis())
      {
      global.lastUpdateCheck = System.currentTimeMillis();
      global.saveupdatecheck(getApplicationContext());
      checkUpdate.start();
      }
    }

  //Verarbeitet das Beenden über den Zurück Schalter
  @Override
  public void onBackPressed()
    {
    // Handled like the end button: the end flag is set and the LED is cleared both before and
    // after finish() so it does not stay lit.
    super.onBackPressed();
    //das Beenden Kennzeichen setzen
    global.beenden = true;
    //LED ausschalten
    global.ClearLED(getApplicationContext());
    finish();
    //abermals zur Sicherheit die LED ausschalten
    global.ClearLED(getApplicationContext());
    }

  //hier dann bei einem Rueckwaertsaufruf aus einem anderen Activ fuehren
  @Override
  protected void onResume()
    {
    // Runs on every return from another activity, so the call button label and listener are
    // rebuilt here from the current settings rather than once in onCreate.
    super.onResume();

    global.beenden = false;

    try
      {
      //Steuerbuttons setzen
      final Button buttoncall1 = (Button) findViewById(R.id.main_button_call);
      buttoncall1.setText(global.SettingTelName);

      //Dialer aufrufen
      buttoncall1.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View view)
          {
          buttoncall1.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button_pressed,null));

          global.vibrate_short(getApplicationContext());
          global.playclick(getApplicationContext());

          Handler handler = new Handler();
          handler.postDelayed(new Runnable() 
            {
            @Override
            public void run() 
              {
              buttoncall1.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.button,null));
              }
            }, 80);

          // Numbers of six characters or fewer are treated as not configured, and the click then
          // only gives feedback. Placing a call needs the CALL_PHONE runtime permission; without
          // it a toast asks the user to enable it and no permission request is made.
          if (global.SettingTelNumber.length() > 6)
            {
            final String number = "tel:" + global.SettingTelNumber;
            final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
            //check notwendig ab SDK 23 weil dann erst die Sicherheitsabfrage faellig wird (musste Zugang zugelassen sein)
            if (ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)
              {
              Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_telefon_aktivieren), Toast.LENGTH_LONG).show();
              }
            else
              {
              //dann Anruf starten
              startActivity(callIntent);
              }
            }
          }
        });
      }
    catch(Exception e)
      {
      // Any failure while wiring the call button is only signalled by a short vibration.
      global.vibrate_short(getApplicationContext());
      }

    //Display wake off
    if (global.SettingDisplayWakeOff == 1)
      {
      // Keeps the display on only while this screen is in the foreground; onPause removes the same
      // flag under the same setting.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    //eventuell eingeschaltete LED aus
    global.ClearLED(getApplicationContext());
    }

  /**
   * Mirror of onResume: the LED is switched on whenever the screen leaves the foreground, and
   * onResume and onDestroy switch it off again.
   */
  @Override
  protected void onPause()
    {
    super.onPause();

    //Display wake off
    if (global.SettingDisplayWakeOff == 1)
      {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    //wichtig, sobald die App in den Pause Zustand versetzt wird, sollte die LED an sein
    global.LEDLightOn(getApplicationContext());
    }

  //beim App-Ende die LED aus
  @Override
  public void onDestroy()
    {
    super.onDestroy();
    //LED aus
    global.ClearLED(getApplicationContext());
    }

  //Menu zum Aufruf der Einstellungsliste
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    // The settings menu resource must contain at least four items, because icons are assigned by
    // index 0 to 3. The fourth item, the current info, is enabled only when checkUpdate or earlier
    // storage left a non-empty actualInfoURL at the time the menu is built.
    getMenuInflater().inflate(R.menu.settings, menu);
    //Icons für 4 Menu-Einträge setzen
    menu.getItem(0).setIcon(R.drawable.settings);
    menu.getItem(1).setIcon(R.drawable.zugang);
    menu.getItem(2).setIcon(R.drawable.light);
    final MenuItem mitem = menu.getItem(3);
    mitem.setIcon(R.drawable.more);
    if (global.actualInfoURL.equals("")) mitem.setEnabled(false);
    else                                 mitem.setEnabled(true);
    return true;
    }

  //Verarbeitung der Menueeintraege
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    // Handle item selection
    switch (item.getItemId())
      {
      //Einstellungen
      case R.id.item1:
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        Intent myIntent = new Intent(getApplicationContext(), settings1.class);
        startActivity(myIntent);
        return true;

      //Einstellungen Zugang
      case R.id.item2:
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        setlogdata();
        return true;
     
      //Doku aufrufen
      case R.id.item3:
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        showdoku();
        return true;
     
      //aktualle Information aufrufen
      case R.id.item4:
        global.vibrate_short(getApplicationContext());
        global.playclick(getApplicationContext());
        showinfourl();
        return true;
      default:
        return super.onOptionsItemSelected(item);
      }
    }

  //aktualisieren der GO-Button Darstellungseigenschaften
  public void setGoButton(Button gobutton)
    {
    // Enabled with black text only when all three login fields are non-empty; otherwise it is
    // disabled with white text.
    if (global.SettingKdnr.equals("") || global.SettingPwd1.equals("") || global.SettingCode.equals(""))
      {
      gobutton.setEnabled(false);
      gobutton.setTextColor(Color.WHITE);
      }
    else
      {
      gobutton.setEnabled(true);
      gobutton.setTextColor(Color.BLACK);
      }
    }

  //ruft die hinterlegte aktuelle Info-URL auf
  private void showinfourl()
    {
    // The same toast is shown before the attempt and again if no activity can open the stored URL,
    // so the user gets no separate error message.
    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_aktuelle_info), Toast.LENGTH_LONG).show();
    try
       {
       Intent infoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(global.actualInfoURL));
       startActivity(infoIntent);
       }
    catch(Exception e)
       {
       Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_aktuelle_info), Toast.LENGTH_LONG).show();
       }
    }

  //Aufruf der Seite 2 des Settings
  private void setlogdata()
    {
    // The inflated layout is kept in the shared global field instead of a local variable, so it
    // stays reachable outside this method after the dialog is built.
    global.textEntryView = getLayoutInflater().inflate(R.layout.settings2, null, false);

    //Option Eingabeaufforderung
    AlertDialog dia = new AlertDialog.Builder(this)
        .setView(global.textEntryView)
        .setIcon(R.drawable.zugang)
        .setTitle(getResources().getString(R.string.title_Settings2) + "\nTel.ID: " + global.getPhoneID(getApplicationContext()))
        .setNegativeButton(R.string.buttcancel, new DialogInterface.OnClickListener()
          {
          @Override
          public void onClick(DialogInterface dialog,int whichButton)
            {
            global.vibrate_short(getApplicationContext());
            global.playclick(getApplicationContext());
            }
          })
        .setPositiveButton(R.string.buttsave, new DialogInterface.OnClickListener()
          {
          @Override
          public void onClick(DialogInterface dialog,int whichButton)
            {
            global.vibrate_short(getApplicationContext());
            global.playclick(getApplicationContext());

            //Daten speichern
            global.saveSettings2(getApplicationContext());

            final Button gobutton=(Button) findViewById(R.id.main_button_menu);
            setGoButton(gobutton);
            }
          })
        .create();
    // getButton and findViewById on the dialog need its views to exist, so colouring the save
    // button green and filling the fields come after show().
    dia.show();
    //Button Position Farbe
    final Button positiveButton = dia.getButton(AlertDialog.BUTTON_POSITIVE);
    positiveButton.setTextColor(Color.rgb(0, 128, 0));
    //letzte Konfiguration im Edit-Feld aufbereiten
    EditText etval;
    etval = (EditText) dia.findViewById(R.id.settings2_kdnr_edit);
    etval.setText(global.SettingKdnr);
    etval = (EditText) dia.findViewById(R.id.settings2_pwd1_edit);
    etval.setText(global.SettingPwd1);
    etval = (EditText) dia.findViewById(R.id.settings2_code_edit);
    etval.setText(global.SettingCode);

    //hinweisen, dass die Telefon Funktionen aktiviert werden sollten
    TextView actphone = (TextView) dia.findViewById(R.id.settings2_text_telefon_aktivieren);
    //check notwendig ab SDK 23 weil dann erst die Sicherheitsabfrage faellig wird
    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
      actphone.setVisibility(View.VISIBLE);
    else
      actphone.setVisibility(View.GONE);
    }

  //rufe Enduser Doku auf
  private void showdoku()
    {
    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_app_doku), Toast.LENGTH_LONG).show();
    final Intent doku2Intent = new Intent(Intent.ACTION_VIEW);
    // The documentation URL from resources is appended to an online document viewer's URL and
    // opened as text/html.
    doku2Intent.setDataAndType(Uri.parse("https://docs.google.com/viewerng/viewer?url=" + getResources().getString(R.string.app_docu_url)), "text/html");
    startActivity(doku2Intent);
    }

  //aktueller Check ob neue Version verfuegbar ist
  private Thread checkUpdate = new Thread()
    {
    @Override
    public void run()
      {
      HttpURLConnection urlConnection = null;
      try
         {
         final URL url = new URL(getResources().getString(R.string.app_info_url));
         urlConnection = (HttpURLConnection) url.openConnection();

         int linecnt=0;
         int newVersion=0;
         String line;

         String newsurl = "";
         InputStream is = new BufferedInputStream(urlConnection.getInputStream());
         BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
         //Zeile 1: Versionsnummer, Zeile 2: Info-URL
         while ((line = reader.readLine()) != null)
            {
            linecnt++;
            switch (linecnt)
              {
              case 1 : newVersion = Integer.valueOf(line);
                       break;
              case 2 : newsurl = line.trim();
                       break;
              }
            }
         is.close();

         // For example, a server version of 124 against an installed versionCode of 123 posts the
         // update notification to the UI thread.
         if (newVersion > curVersionInt)
           icheckHandler.post(showUpdateInfo);

         if (newsurl.equals("")) 
           {
           global.actualInfoURL = "";
           global.saveinfourl(getApplicationContext());
           }
         else if (newsurl.contains("https://") && (newsurl.equals(global.actualInfoURL) == false)) 
           {
           global.actualInfoURL = newsurl;
           global.saveinfourl(getApplicationContext());
           i2checkHandler.post(showactualInfo);
           }
         }
      catch(Exception e)
         {
         // The info URL is cleared here only in memory, without saveinfourl, so the stored value
         // stays as it was.
         global.actualInfoURL = "";
         }
      finally
         {
         if (urlConnection != null) urlConnection.disconnect();
         }
      }
    };

  /**
   * Posted by checkUpdate through icheckHandler. Tapping it opens the download URL from resources,
   * and setAutoCancel removes the notification after the tap.
   */
  private Runnable showUpdateInfo = new Runnable()
    {
    @Override
    public void run()
      {
      final Context context         = getApplicationContext();
      final String TickerAppID      = context.getResources().getString(R.string.app_name)+"UPD";
      final CharSequence TickerAppN = context.getResources().getString(R.string.app_name);
      final String TickerText       = context.getResources().getString(R.string.text_update_ticker);
      final long TickerTime         = System.currentTimeMillis();
      final Notification  NotifTimer;
      final Intent LaunchIntent;
      final Intent notificationIntent;
      final PendingIntent contentIntent;
      final NotificationCompat.Builder  builder;

      LaunchIntent = new Intent(context, main.class);
      notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_download_url)));
      contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
      try
         {
         // The NotificationManager is fetched lazily and cached in the shared global field.
         if (global.notifManager == null)
           global.notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

         // On Android O and later a channel named after the app with the suffix "UPD" is created
         // once with high importance. Older versions have no channels, so setPriority gives the
         // same high priority there.
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = global.notifManager.getNotificationChannel(TickerAppID);
            if (mChannel == null)
              {
              //den Channel neu einrichten
              mChannel = new NotificationChannel(TickerAppID,TickerAppN,importance);
              //anlegen des Channels
              global.notifManager.createNotificationChannel(mChannel);
              }
            builder = new NotificationCompat.Builder(context, TickerAppID);
            // Flags fuer den Start-Intent
            LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            builder.setContentTitle(context.getResources().getString(R.string.text_update_title))
                   .setSmallIcon(R.drawable.logo)
                   .setContentText(context.getResources().getString(R.string.text_update_text))
                   .setTicker(TickerText)
                   .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                   .setAutoCancel(true)
                   .setContentIntent(contentIntent)
                   .setWhen(TickerTime);
            }
          else
            {
            builder = new NotificationCompat.Builder(context, TickerAppID);
            // Flags fuer den Start-Intent
            LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            builder.setContentTitle(context.getResources().getString(R.string.text_update_title))
                   .setSmallIcon(R.drawable.logo)
                   .setContentText(context.getResources().getString(R.string.text_update_text))
                   .setTicker(TickerText)
                   .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                   .setAutoCancel(true)
                   .setContentIntent(contentIntent)
                   .setWhen(TickerTime)
                   .setPriority(Notification.PRIORITY_HIGH);
            }
         // Build & send notification
         NotifTimer = builder.build();
         // Default sound and lights are added to the built notification's defaults, with the
         // existing flags kept through OR.
         NotifTimer.defaults |= Notification.DEFAULT_SOUND;
         NotifTimer.defaults |= Notification.DEFAULT_LIGHTS;
         // Hinzufuegen zur Anzeige
         global.notifManager.notify(49580, NotifTimer);
         }
      catch(Exception e)
         {
         // If anything fails while building or posting the notification, a short toast with the
         // ticker text is shown instead.
         Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_update_ticker), Toast.LENGTH_SHORT).show();
         }
      }
    };

  /**
   * Posted through i2checkHandler so that the newly received info URL is opened on the UI thread.
   */
  private Runnable showactualInfo = new Runnable()
    {
    @Override
    public void run()
      {
      showinfourl();
      }
    };

  //Thread zur Sicherung der richtigen Konfiguration
  private Thread checkRestrict = new Thread()
   {
   // Requests record ID 999 and copies rpresult[0].status into global.funcrestrict. A JSON
   // structure error resets it to an empty string, while a null response leaves the previous value
   // unchanged.
   @Override
   public void run()
     {
     try
        {
        final JSONObject json = global.getJSONfromURL(getURL("999"));
        if (json != null)
          {
          try
             {
             final JSONArray jsonarr = json.getJSONArray("rpresult");
             final JSONObject oricmd = jsonarr.getJSONObject(0);
             //Pruefen ob eine Sperrung vorliegt
             global.funcrestrict = oricmd.getString("status");
             }
          catch (JSONException e)
             {
             global.funcrestrict = "";
             }
          }
        }
     catch (UnsupportedEncodingException u)
        {
        global.funcrestrict = "";
        }
     }
   };

  //Aufbau der BasisURL
  public String getURL(String id) throws UnsupportedEncodingException
    {
    // Builds the request as basedataurl?id=…&maxrec=…&kdnr=…&pwd=…&scode=…&telid=…. If
    // SettingKdGroup is "J", the customer number gets a "G" prefix, so 1234 is sent as G1234. The
    // password is URL-encoded as ISO-8859-1, and that encoding is where the declared
    // UnsupportedEncodingException comes from.
    String outurl = getResources().getString(R.string.basedataurl);
    outurl = outurl + "?id=" + id;
    outurl = outurl + "&maxrec="+global.SettingMaxRowFetch;
    outurl = outurl + "&kdnr="+(global.SettingKdGroup.equals("J") ? "G" : "")+global.SettingKdnr;
    outurl = outurl + "&pwd="+URLEncoder.encode(global.SettingPwd1,"iso-8859-1");
    outurl = outurl + "&scode="+global.SettingCode;
    outurl = outurl + "&telid="+global.getPhoneID(getApplicationContext());
    return outurl;
    }
  }
