/*
 * Keeps app-wide static state that all screens share: settings stored in the SharedPreferences
 * file "RPSettings", the current selection and list data, and running totals. It also offers
 * helpers that format numeric strings from the server, fetch JSON over HTTP, build lead-time text,
 * find a device id and show or clear a persistent notification. The settings fields hold Java
 * defaults (0, null) until restoreSettings loads them, and saveSettings1, saveSettings2,
 * saveupdatecheck and saveinfourl write them back under the same keys. getJSONfromURL reports
 * failure by returning null while setting ResultStatus to "ERROR" and putting the message in
 * Kdname.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Every member is static, so values are shared by all callers in the process and survive only as
 * long as it runs, unless a save method writes them to preferences.
 */
public class global {
    /**
     * Private; set only by restoreSettings and read by set_selcolors, where 1 picks the H_ list
     * colour and any other value picks the D_ one.
     */
    private static int SettingDisplaySelect;
    static int SettingAbhzufSelect;
    public static int SettingMaxRowFetch;
    @SuppressWarnings("WeakerAccess")
    public static String SettingKdnr;
    public static String SettingPwd1;
    public static String SettingCode;
    public static String SettingKdGroup;

    static View textEntryView;

    static int aktjahrid = 0;
    static String callingModule;
    /**
     * Both record indexes start at -1, a value outside any list index range.
     */
    public static int aktrecord = -1;
    static int rechrecord = -1;
    static String sel_group = "";
    static String sel_vondat, sel_bisdat;
    static String sel_dtosvondat, sel_dtosbisdat;
    static String text_bestellung = "";
    public static ArrayList<Artikel> m_artikel=null;
    static ArrayList<Rechnung> m_rechnungen=null;
    static String bestpos_read = "N";

    /**
     * Persisted under "lastupdatecheck" by saveupdatecheck alone; restoreSettings reads it back
     * with default 0.
     */
    static long lastUpdateCheck;
    static String actualInfoURL = "";

    public static int SettingDisplayWakeOff;
    static int SettingClickSound;
    static int SettingVibrate;
    static String SettingTelName;
    static String SettingTelNumber;

    static String[] telKontakte;
    static boolean showMapSatellite = false;
    static String produktinfostr;
    private static String inhaltsstoffestr;
    static String funcrestrict = "";

    /**
     * getJSONfromURL resets both on every call, and on failure Kdname carries the error text
     * instead of a name.
     */
    public static String ResultStatus = "OK";
    public static String Kdname = "";

    static float summe= 0;
    static float bruttosumme= 0;
    static float opsumme= 0;
    static float mahnsumme= 0;

    /**
     * Fetched lazily and cached by LEDLightOn; once beenden is true, LEDLightOn returns before
     * posting anything.
     */
    public static NotificationManager notifManager;
    public static boolean beenden=false;

    static String getCurrDate()
    {
        // Pattern gives a 14-digit local timestamp, year first down to seconds on a 24-hour clock,
        // so the strings sort in time order.
        SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
        Date cal = Calendar.getInstance().getTime();
        String dt = DATE_TIME_FORMAT.format(cal);
        return(dt);
    }

    static int getScreenOrientation(Activity activity){

        // Measured on the default display at call time, so the result follows the current
        // rotation.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        int orientation; // Only 3 possible cases
        if(screenWidth==screenHeight) // square
            orientation=0;
        else if(screenWidth<screenHeight) // portrait
            orientation=1;
        else
            orientation=2; // landscape
        return orientation;
    }

    static String format2fValue(String in)
    {
        String fin;
        try
        {
            // Parses, then formats with grouping and two decimals in the default locale, e.g.
            // "1234.5" gives "1,234.50" or "1.234,50"; both zero spellings are checked because the
            // separator depends on locale. A zero value becomes blank, the literal "null" becomes
            // "", other unparseable text is returned unchanged, and in must not be null.
            float number = Float.valueOf(in);
            fin = String.format("%,.2f", number);
            if (fin.equals("0,00") || fin.equals("0.00"))
                fin="";
            return(fin);
        } catch (Exception e) {
            if (in.equals("null")) {
                return "";
            }else
                return in;
        }
    }

    static String format2Price(String in)
    {
        String fin;
        try
        {
            // Three decimals, then one trailing zero dropped: "2.5" gives "2.500" and then "2.50",
            // while "2.125" stays. At least two decimals always remain, and zero gives "".
            float number = Float.valueOf(in);
            fin = String.format("%,.3f", number);
            if (fin.equals("0,000") || fin.equals("0.000"))
                fin="";
            if (!fin.isEmpty() && fin.substring(fin.length()-1,fin.length()).equals("0"))
                fin=fin.substring(0,fin.length()-1);
            return(fin);
        } catch (Exception e) {
            if (in.equals("null")) {
                return "";
            }else
                return in;
        }
    }

    /**
     * Inhalt formatieren zu XXXX,XXX
     * @param in zu formatierender Inhalt
     * @return Formatierung
     */
    public static String format2Inh(String in)
    {
        String fin;
        try
        {
            float number = Float.valueOf(in);
            fin = String.format("%,.3f", number);
            if (fin.equals("0,000") || fin.equals("0.000"))
                fin="";
            // Needed before the suffix checks, since substring on "" would throw and the catch
            // would return the raw input instead of "".
            if (fin.isEmpty())
                return(fin);
            // A whole number loses four characters, the separator plus "000": "12" gives "12.000"
            // and then "12". Otherwise only one trailing zero goes: "0.75" gives "0.75" and "1.5"
            // gives "1.50".
            if (fin.substring(fin.length()-3,fin.length()).equals("000"))
                fin=fin.substring(0,fin.length()-4);
            else {
                if (fin.substring(fin.length() - 1, fin.length()).equals("0"))
                    fin = fin.substring(0, fin.length() - 1);
            }
            return(fin);
        } catch (Exception e) {
            if (in.equals("null")) {
                return "";
            }else
                return in;
        }
    }

    /**
     * Finanzwert formatieren in YYYY,YY
     * @param in zu formatierender Inhalt
     * @return Formatierung
     */
    public static String format2umsatz(String in)
    {
        String fin;
        try
        {
            float number = Float.valueOf(in);
            // Unlike format2fValue, zero is kept as "0.00" (or "0,00"), and no decimals are
            // trimmed.
            fin = String.format("%,.2f", number);
            return(fin);
        } catch (Exception e) {
            if (in.equals("null")) {
                return "";
            }else
               return in;
        }
    }

    /**
     * Betrag aus String einlesen und Konditionstyp daraus bestimmen
     * @param in einzulesender Text
     * @return A=Abrollung - E= Endsumme - T=Trennruf
     */
    static String Condtype(String in)
    {
        // "T" is kept for zero, negatives and unparseable text, the last being logged. Traced:
        // "500" gives "A", "9999999" gives "A" since the bound is inclusive, "10000000" gives "E",
        // and "abc" gives "T".
        String ct="T";
        try
        {
            float number = Float.valueOf(in);
            if (number>0)
            {
                if (number<=9999999)
                    ct="A";
                else
                    ct="E";
            }
        } catch (Exception e) {
            Log.d(TAG, "Nichts");
        }

        return(ct);
    }

    /**
     * Writes the general settings only; the credentials go through saveSettings2. apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    static void saveSettings1(Context context)
    {
        SharedPreferences RPSettings;
        RPSettings = context.getSharedPreferences("RPSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prfvar = RPSettings.edit();
        prfvar.putInt("displaywakeoff", SettingDisplayWakeOff);
        prfvar.putInt("clicksound", SettingClickSound);
        prfvar.putInt("vibrate", SettingVibrate);
        prfvar.putString("telname", SettingTelName);
        prfvar.putString("telnumber", SettingTelNumber);
        prfvar.putInt("abhzufselect", SettingAbhzufSelect);
        prfvar.putInt("displayselect", SettingDisplaySelect);
        prfvar.putString("kdgroup", SettingKdGroup);
        prfvar.putInt("maxrowfetch", SettingMaxRowFetch);
        prfvar.apply();
        set_selcolors();
    }

    /**
     * textEntryView must already hold the inflated view with the three settings2_ edit fields.
     * Their trimmed values go into the static fields and into prefs under "kdnr", "pwd1" and
     * "seccode", the keys restoreSettings reads.
     */
    static void saveSettings2(Context context)
    {
        SharedPreferences RPSettings;
        RPSettings = context.getSharedPreferences("RPSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prfvar = RPSettings.edit();
        EditText textval;
        textval = textEntryView.findViewById(R.id.settings2_kdnr_edit);
        SettingKdnr=textval.getText().toString().trim();
        prfvar.putString("kdnr", SettingKdnr);
        SettingPwd1=((EditText)textEntryView.findViewById(R.id.settings2_pwd1_edit)).getText().toString().trim();
        prfvar.putString("pwd1",SettingPwd1);
        SettingCode=((EditText)textEntryView.findViewById(R.id.settings2_code_edit)).getText().toString().trim();
        prfvar.putString("seccode",SettingCode);
        prfvar.apply();
        Toast.makeText(context, "Einstellungen gespeichert", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes just this one key, so the other stored settings are left as they are; saveinfourl
     * does the same for "actualinfourl".
     */
    static void saveupdatecheck(Context context)
    {
        SharedPreferences RPSettings;
        RPSettings = context.getSharedPreferences("RPSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prfvar = RPSettings.edit();
        prfvar.putLong("lastupdatecheck", lastUpdateCheck);
        prfvar.apply();
    }

    static void saveinfourl(Context context)
    {
        SharedPreferences RPSettings;
        RPSettings = context.getSharedPreferences("RPSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prfvar = RPSettings.edit();
        prfvar.putString("actualinfourl", actualInfoURL);
        prfvar.apply();
    }

    /**
     * Defaults when a key is absent: display wake-off 0, click sound and vibration 1 (on), kdgroup
     * "N", maxrowfetch 4000, last update check 0, and empty strings otherwise.
     */
    static void restoreSettings(Context context)
    {
        telKontakte  = context.getResources().getStringArray(R.array.telKontakte); // Standard-Kontakte
        SharedPreferences RPSettings;
        RPSettings = context.getSharedPreferences("RPSettings", Context.MODE_PRIVATE);
        SettingDisplayWakeOff=RPSettings.getInt("displaywakeoff",0);
        SettingClickSound = RPSettings.getInt("clicksound",1);
        SettingVibrate    = RPSettings.getInt("vibrate",1);
        SettingTelName = RPSettings.getString("telname","").trim();
        SettingTelNumber = RPSettings.getString("telnumber","").trim();
        // If either phone value is blank, both are replaced from the first telKontakte resource
        // entry, which extractNameNumber splits at its newline. With an empty array the blank
        // values stay.
        if (SettingTelName.equals("") || SettingTelNumber.equals(""))
        {
            // Default Setting setzen
            if (telKontakte.length>0) {
                SettingTelNumber="";
                extractNameNumber(telKontakte[0]);
            }
        }

        // getInt needs a default, so -1 marks an absent key and is then mapped to 0. A stored -1
        // also ends up as 0.
        if ((SettingAbhzufSelect=RPSettings.getInt("abhzufselect", -1))==-1)
            SettingAbhzufSelect=0;

        if ((SettingDisplaySelect=RPSettings.getInt("displayselect",-1))==-1)
            SettingDisplaySelect=0; // dunkle Anzeige

        SettingKdnr = RPSettings.getString("kdnr","").trim();
        SettingPwd1 = RPSettings.getString("pwd1","").trim();
        SettingCode = RPSettings.getString("seccode","").trim();
        SettingKdGroup = RPSettings.getString("kdgroup","N").trim();
        SettingMaxRowFetch = RPSettings.getInt("maxrowfetch",4000);
        lastUpdateCheck = RPSettings.getLong("lastupdatecheck",0);
        actualInfoURL = RPSettings.getString("actualinfourl","").trim();
        set_selcolors();
    }

    static void set_selcolors()
    {
        int actListText;
        if (global.SettingDisplaySelect == 1) { // helle Anzeige
            actListText = R.color.H_ListText;
        } else {
            actListText = R.color.D_ListText;
        }

    }

    /**
     * small vibration
     * param context
     */
    public static void vibrate_short(Context context)
    {
        // The vibrator null check covers devices that return no vibrator service.
        if (SettingVibrate==1) {
            Vibrator mvibr = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 30 milliseconds
            if (mvibr != null) {
                mvibr.vibrate(30);
            }
        }
    }
    /**
     * short click sound
     * param context
     */
    public static void playclick(Context context)
    {
        if (SettingClickSound==1) {
            // A new player is created for each click. The completion listener stops and releases
            // it, so each player frees its resources once the sound ends.
            MediaPlayer mp = MediaPlayer.create(context, R.raw.click);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Blocking GET that reads the body as ISO-8859-1 lines joined with "\n" and parses it as one
     * JSON object. Android refuses network calls on the main thread, so callers run this in the
     * background. An HTTP error status makes getInputStream throw, which lands in the outer catch
     * with the "http-Verbindung" message.
     */
    public static JSONObject getJSONfromURL(String callurl)
    {
        HttpURLConnection urlConnection = null;
        ResultStatus="OK";
        Kdname="";
        String result;
        try  {
            URL url = new URL(callurl);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                result = sb.toString();
            }catch(Exception e) {
                ResultStatus="ERROR";
                Kdname="Fehler bei Ergebniskonvertierung "+e.toString();
                urlConnection.disconnect();
                return(null);
            }
        } catch (Exception e) {
            ResultStatus="ERROR";
            Kdname="Fehler bei http-Verbindung "+e.toString();
            return(null);
        }finally{
            if(urlConnection!=null)
                urlConnection.disconnect();
        }

        // try parse the string to a JSON object
        try{
            // Fails when the body is not a single JSON object, for example an HTML page, leaving
            // the "parsing-data" message in Kdname.
            return new JSONObject(result);
        }catch(JSONException e) {
            ResultStatus="ERROR";
            Kdname="Fehler bei parsing-data "+e.toString();
        }
        return null;
    }

    public static String getorderleadtime(Context context, String vorl)
    {
        String rgtext=null;

// Bestellvorlaufzeit (CODE)
// S.. = Stunden (an Werktagen)
// T.. = Tage

        try
        {
            // vorl is a unit letter followed by a number. "S24" gives "24" plus the hours and
            // working-days texts, and "T05" gives "5" plus the plural day text. A null or empty
            // vorl throws here, so null is returned.
            rgtext = vorl.substring(1);
            if (vorl.substring(0,1).equals("S"))
            {
                rgtext+=" "+context.getResources().getString((R.string.text_stunden));
                rgtext+=" ("+context.getResources().getString((R.string.text_an_werktagen))+")";
            }
            if (vorl.substring(0,1).equals("T"))
                if (rgtext.equals("01"))
                    rgtext+=" "+context.getResources().getString((R.string.text_tag));
                else
                    rgtext+=" "+context.getResources().getString((R.string.text_tage));

            // Strips at most one leading zero, after the unit text has been added: "01 …" becomes
            // "1 …". Letters other than S and T yield just the number with the prefix.
            if (rgtext.substring(0,1).equals("0"))
                rgtext=rgtext.substring(1);
            rgtext=context.getResources().getString(R.string.text_bestellvorlauf)+" "+rgtext;

        } catch (Exception e) {
            Log.d(TAG, "Fehler Ermitteln Bestellvorlauftext");
        }
        return (rgtext);
    }

    public static String getPhoneID(Context context) {
        String TELID = null;
        try {
            // getDeviceId can throw without phone-state permission or return null, and both cases
            // land in the catch. The id is used from its ninth character on.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                TELID = telephonyManager.getDeviceId().substring(8);
            }
        }
        catch (Exception e) {
            Log.d(TAG,"Keine TELID1");
        }

        // Fallback to the first seven characters of ANDROID_ID. If both lookups fail, null is
        // returned.
        if (TELID == null) {
            try {
                TELID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 7);
            }
            catch (Exception e) {
                Log.d(TAG,"Keine TELID2");
            }
        }
        return (TELID);
    }

     static void extractNameNumber(String tk)
     {
          // tk must contain a newline; "A\nB" gives name "A" and number "B". Without one, indexOf
          // returns -1 and substring throws.
          int nlpos=tk.indexOf("\n");
          global.SettingTelName=tk.substring(0,nlpos);
          global.SettingTelNumber=tk.substring(nlpos+1);
     }

     static String getDBDate(String dts)
     {
          // Expects a "YYYY-MM-DD…" layout, taking characters 0-3, 5-6 and 8-9 and returning
          // DD.MM.YYYY. The separators at positions 4 and 7 are never checked.
          String ds=dts.substring(8,10)+"."+dts.substring(5,7)+"."+dts.substring(0,4);
          return(ds);
     }

     static String getDBTime(String dts)
     {
          // Characters 11-15 are the HH:mm part of "YYYY-MM-DD HH:mm:ss".
          String ds=dts.substring(11,16);
		  return(ds);
     }
     
     static int count(String word, String ch)
     {
    	 int pos = word.indexOf(ch);
    	 // Each match restarts one character after its start, so overlapping matches count:
    	 // count("a,b,c", ",") is 2, and count("aaa", "aa") is 2. Recursion depth equals the match
    	 // count.
    	 return pos == -1 ? 0 : count(word.substring(pos+1), ch) + 1; 
     }

     public static void LEDLightOn(Context context) {
         String id = context.getResources().getString(R.string.app_name);     // The id of the channel.
         String title = context.getResources().getString(R.string.app_name);   // The user-visible name of the channel.

         NotificationChannel mChannel;
         NotificationCompat.Builder builder;

         // This intent is built before the beenden check; on API 26 and up it is rebuilt with
         // CLEAR_TOP and SINGLE_TOP so a tap reuses an existing main activity.
         Intent LaunchIntent = new Intent(context, main.class);
         LaunchIntent.setAction(Intent.ACTION_MAIN);
         LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, LaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

         if (beenden)
             return;
         try {
             if (notifManager==null)
                notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

             // From API 26 notifications need a channel, created once under the app name and
             // reused later. Older versions set the low priority on the builder instead.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                 int importance = NotificationManager.IMPORTANCE_LOW;

                 mChannel = notifManager.getNotificationChannel(id);
                 if (mChannel==null)
                 {
                     mChannel = new NotificationChannel(id,title, importance);
                     notifManager.createNotificationChannel(mChannel);
                 }
                 builder = new NotificationCompat.Builder(context, id);

                 LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                 contentIntent = PendingIntent.getActivity(context, 0, LaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                 builder.setContentTitle(context.getResources().getString(R.string.app_name)+"-APP")  // required
                         .setSmallIcon(R.drawable.logo)   // required
                         .setContentText(context.getResources().getString(R.string.main_notify)) // required
                         .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                         .setAutoCancel(true)
                         .setOngoing(true)
                         .setContentIntent(contentIntent)
                         .setVibrate(new long[] { 0L });
             } else {

                 builder = new NotificationCompat.Builder(context,id);

                 builder.setContentTitle(context.getResources().getString(R.string.app_name)+"-APP")  // required
                         .setSmallIcon(R.drawable.logo)   // required
                         .setContentText(context.getResources().getString(R.string.main_notify)) // required
                         .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                         .setAutoCancel(true)
                         .setOngoing(true)
                         .setContentIntent(contentIntent)
                         .setVibrate(new long[] { 0L })
                         .setPriority(NotificationCompat.PRIORITY_LOW);
             }
             // LED set to yellow, on and off for 500 ms each.
             builder.setLights(Color.YELLOW, 500, 500);
             Notification notification = builder.build();
             // Fixed id 999 is shared with ClearLED; a repeated call replaces the notification
             // rather than adding another.
             notifManager.notify(999, notification);
         } catch (Exception e) {
             Log.d(TAG, "LEDLightOn: ");
         }
     }

    public static void ClearLED(Context context) {
        try {
            NotificationManager notificationManager;
            // Gets its own manager instead of the cached notifManager, so this also works when
            // LEDLightOn never ran.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(999);
        } catch (Exception e) {
            Log.d(TAG, "CLearLED: ");
        }
    }

    public static String getInhaltsstoffestr() {
        return inhaltsstoffestr;
    }

    public static void setInhaltsstoffestr(String inhaltsstoffestr) {
        global.inhaltsstoffestr = inhaltsstoffestr;
    }
}
