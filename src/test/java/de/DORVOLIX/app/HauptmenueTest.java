/*
 * Drives the main screen, the settings screen and the function menu under Robolectric, checking
 * access data, stored settings, calls, links, the update check, the lock status, the customer
 * group and the background notification. Screens are started with starteMain or menue, and each
 * follow-up screen is taken from the next started intent, so every read of getNextStartedActivity
 * consumes one intent and the order of clicks and checks matters. Preferences in "RPSettings" are
 * edited and committed before a screen starts, because the screens read them at startup. Server
 * answers and request counts come from the server field, and background work is awaited with
 * warten.
 */
package de.DORVOLIX.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HauptmenueTest extends AppBasis {

	/** Job 1: Version und Copyright, Menue nur mit Zugangsdaten, Ende beendet. */
	@Test
	public void hauptmenue() {
		main m = starteMain();
		assertEquals("V2.81  " + context.getString(R.string.main_copyright),
				((TextView) m.findViewById(R.id.main_textView_version_copyright)).getText().toString());
		Button menu = m.findViewById(R.id.main_button_menu);
		assertTrue(menu.isEnabled());
		assertEquals(Color.BLACK, menu.getCurrentTextColor());

		// Ende both finishes the activity and sets the shared beenden flag, which the notification
		// test relies on.
		m.findViewById(R.id.main_button_ende).performClick();
		assertTrue(m.isFinishing());
		assertTrue(global.beenden);

		// With an empty seccode the next start disables the menu button, so the stored code
		// decides access to the function menu.
		context.getSharedPreferences("RPSettings", 0).edit().putString("seccode", "").commit();
		main ohneCode = starteMain();
		assertFalse(ohneCode.findViewById(R.id.main_button_menu).isEnabled());
	}

	/** Job 2: Zugang im Optionsmenue zeigt die Telefon-ID, speichert die Daten getrimmt und gibt das Menue frei. */
	@Test
	public void zugangsdaten() {
		// An empty pwd1 leaves the access data incomplete, so the menu button starts disabled.
		prefs().edit().putString("pwd1", "").commit();
		main m = starteMain();
		Button menu = m.findViewById(R.id.main_button_menu);
		assertFalse(menu.isEnabled());

		waehle(m, R.id.item2);
		AlertDialog d = dialog();
		// The title shows only the first seven characters of the device's ANDROID_ID.
		assertEquals("Zugangsdaten\nTel.ID: " + ANDROID_ID.substring(0, 7), titel(d));
		assertEquals("10001", ((EditText) d.findViewById(R.id.settings2_kdnr_edit)).getText().toString());
		((EditText) d.findViewById(R.id.settings2_kdnr_edit)).setText(" 20002 ");
		((EditText) d.findViewById(R.id.settings2_pwd1_edit)).setText("neu ");
		// The dialog closes only after work on the main looper, so the test polls until it is gone
		// before reading preferences.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		warten(() -> !d.isShowing());

		// Both inputs are stored trimmed: " 20002 " becomes 20002 and "neu " becomes neu.
		assertEquals("20002", prefs().getString("kdnr", null));
		assertEquals("neu", prefs().getString("pwd1", null));
		assertEquals("4711", prefs().getString("seccode", null));
		assertEquals("Einstellungen gespeichert", toast());
		// The menu button is enabled on the screen that is already running, without a restart.
		assertTrue(menu.isEnabled());
		assertEquals(Color.BLACK, menu.getCurrentTextColor());
	}

	/** Job 3: Schalter, Zeilenzahl und Kontakt aus der Liste bleiben ueber einen Neustart erhalten, ohne ".abh" keine Preisart. */
	@Test
	public void einstellungen() {
		main m = starteMain();
		waehle(m, R.id.item1);
		ActivityController<settings1> c = steuerung(m);
		settings1 s = c.get();
		// Without ".abh" in the stored password, the price-type spinner and its header stay
		// hidden.
		assertEquals(View.GONE, s.findViewById(R.id.settings1_spinner_preise_az).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.settings1_header_preise).getVisibility());
		s.findViewById(R.id.settings1_ToggleButtonWakeOff).performClick();
		s.findViewById(R.id.settings1_ToggleButtonClickSound).performClick();
		s.findViewById(R.id.settings1_ToggleButtonClickVibrate).performClick();
		((EditText) s.findViewById(R.id.settings1_EditText_maxrowstofetch)).setText("250");
		// The contact button opens a list dialog, and item 1 fills both name and number from its
		// entry.
		s.findViewById(R.id.settings1_button_telauswahl).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Verkauf", text(s, R.id.settings1_editText_name));
		assertEquals("0211123457", text(s, R.id.settings1_editText_telnr));
		((EditText) s.findViewById(R.id.settings1_editText_name)).setText(" Verkauf Nord ");
		((EditText) s.findViewById(R.id.settings1_editText_telnr)).setText("0211123999");
		// Pausing and destroying the settings screen stores the changes, which the restarted main
		// screen then reads.
		c.pause().stop().destroy();

		main neu = starteMain();
		// The count at endpoint 999 reaches 2 only after the restarted screen has sent its
		// request, and that latest request must carry maxrec 250.
		warten(() -> server.anzahl("999") == 2);
		assertEquals("250", server.anfrage("999").get("maxrec"));
		// The name is trimmed before it labels the call button, so " Verkauf Nord " shows as
		// "Verkauf Nord".
		assertEquals("Verkauf Nord", text(neu, R.id.main_button_call));
		// After WakeOff is toggled once, later starts set FLAG_KEEP_SCREEN_ON on the window.
		assertTrue((neu.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		waehle(neu, R.id.item1);
		// Each toggle is reversed from its default: WakeOff is now checked, while click sound and
		// vibration are unchecked.
		settings1 wieder = weiter(neu);
		assertTrue(((ToggleButton) wieder.findViewById(R.id.settings1_ToggleButtonWakeOff)).isChecked());
		assertFalse(((ToggleButton) wieder.findViewById(R.id.settings1_ToggleButtonClickSound)).isChecked());
		assertFalse(((ToggleButton) wieder.findViewById(R.id.settings1_ToggleButtonClickVibrate)).isChecked());
		assertEquals("250", text(wieder, R.id.settings1_EditText_maxrowstofetch));
		assertEquals("0211123999", text(wieder, R.id.settings1_editText_telnr));
	}

	/** Job 3: Preisart nur mit ".abh" im Passwort, langer Druck auf die Ueberschrift setzt Update-Check und Info-URL zurueck. */
	@Test
	public void einstellungenPreisartUndUpdateReset() {
		// A password containing ".abh" unlocks the price type, and the old info URL is stored so
		// that its reset can be seen.
		prefs().edit().putString("pwd1", "kunde.abh").putString("actualinfourl", "https://info.example/alt").commit();
		main m = starteMain();
		waehle(m, R.id.item1);
		ActivityController<settings1> c = steuerung(m);
		settings1 s = c.get();
		Spinner preise = s.findViewById(R.id.settings1_spinner_preise_az);
		assertEquals(View.VISIBLE, preise.getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.settings1_header_preise).getVisibility());
		preise.setSelection(1);
		// The spinner's listener sets SettingAbhzufSelect only once the main looper runs, hence
		// the wait.
		warten(() -> global.SettingAbhzufSelect == 1);
		// The long click must report itself as handled; its reset of the update check and the info
		// URL is checked after pause, once the screen has written its settings.
		assertTrue(s.findViewById(R.id.settings1_header_verhalten).performLongClick());
		c.pause();
		assertEquals(1, prefs().getInt("abhzufselect", 0));
		assertEquals(0, prefs().getLong("lastupdatecheck", -1));
		assertEquals("", prefs().getString("actualinfourl", null));
	}

	/** Regel der Einstellungen: ungueltige Zeilenzahl wird 4000, null oder negativ wird 1. */
	@Test
	public void einstellungenZeilenzahl() {
		main m = starteMain();
		waehle(m, R.id.item1);
		ActivityController<settings1> c = steuerung(m);
		EditText zeilen = c.get().findViewById(R.id.settings1_EditText_maxrowstofetch);
		// Each pause writes the field to maxrowfetch, and resume lets the same controller pause
		// again. Text that is not a number falls back to 4000, while -5 and 0 are both raised to
		// 1.
		zeilen.setText("viele");
		c.pause();
		assertEquals(4000, prefs().getInt("maxrowfetch", 0));
		c.resume();
		zeilen.setText("-5");
		c.pause();
		assertEquals(1, prefs().getInt("maxrowfetch", 0));
		c.resume();
		zeilen.setText("0");
		c.pause();
		assertEquals(1, prefs().getInt("maxrowfetch", 0));
	}

	/** Job 4: Anruf-Button waehlt mit Telefonrecht die Nummer des Kontakts, sonst Hinweis. */
	@Test
	public void anrufen() {
		prefs().edit().putString("telname", "Fahrer").putString("telnumber", "01701234567").commit();
		main m = starteMain();
		Button anruf = m.findViewById(R.id.main_button_call);
		assertEquals("Fahrer", anruf.getText().toString());
		// Without CALL_PHONE the click only shows a hint toast and starts no activity.
		anruf.performClick();
		assertEquals(context.getString(R.string.text_telefon_aktivieren), toast());
		assertNull(shadowOf(m).getNextStartedActivity());

		// Once the permission is granted, the same button starts ACTION_CALL with a tel: URI built
		// from the stored number.
		shadowOf(m.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		anruf.performClick();
		Intent anrufIntent = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, anrufIntent.getAction());
		assertEquals("tel:01701234567", anrufIntent.getDataString());
	}

	/** Job 5: Dokumentation, Info-Seite nur mit gespeicherter Info-URL, Homepage ueber beide Logos. */
	@Test
	public void dokuInfoHomepage() {
		main m = starteMain();
		// The info item (item4) stays disabled as long as no actualinfourl is stored.
		assertFalse(optionen(m).findItem(R.id.item4).isEnabled());
		waehle(m, R.id.item3);
		// The documentation URL is opened through the Google Docs viewer, with the document
		// address appended after url=.
		browser(m, "https://docs.google.com/viewerng/viewer?url=" + context.getString(R.string.app_docu_url));
		// A long press on the main logo must report itself as handled and opens the homepage in a
		// browser.
		assertTrue(m.findViewById(R.id.main_imageView_logo).performLongClick());
		browser(m, context.getString(R.string.urhomepage));

		prefs().edit().putString("actualinfourl", "https://info.example/aktion").commit();
		main mitInfo = starteMain();
		assertTrue(optionen(mitInfo).findItem(R.id.item4).isEnabled());
		waehle(mitInfo, R.id.item4);
		browser(mitInfo, "https://info.example/aktion");

		// Unlike the main logo, the function menu logo also shows a toast before it opens the
		// homepage.
		mitInfo.findViewById(R.id.main_button_menu).performClick();
		funcmenue f = weiter(mitInfo);
		assertTrue(f.findViewById(R.id.funcmenue_imageView_logo).performLongClick());
		assertEquals(context.getString(R.string.texthomepage), toast());
		browser(f, context.getString(R.string.urhomepage));
	}

	/** Job 6: nach einem Tag meldet der Update-Check die neue Version, oeffnet und speichert die neue Info-URL; am selben Tag kein Check. */
	@Test
	public void updateCheck() {
		// A check made one hour ago counts as the same day, so this start must leave
		// lastUpdateCheck unchanged and open nothing.
		long vorEinerStunde = System.currentTimeMillis() - 3600000L;
		prefs().edit().putLong("lastupdatecheck", vorEinerStunde).commit();
		// The reply holds the version on its first line and the info URL on its second; 999 is
		// higher than the app's own 281, which matches V2.81.
		server.appInfo = "999\nhttps://info.example/neu\n";
		main heute = starteMain();
		assertEquals(vorEinerStunde, global.lastUpdateCheck);

		// Moving the last check back by a further 86400000 ms (one day) makes the next start run
		// the check.
		prefs().edit().putLong("lastupdatecheck", vorEinerStunde - 86400000L).commit();
		main morgen = starteMain();
		// Notification 49580 is posted by background work, so the test waits for it; its content
		// intent leads to the download URL.
		warten(() -> benachrichtigung(49580) != null);
		Notification n = benachrichtigung(49580);
		assertEquals("Neue Version verfügbar", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(context.getString(R.string.app_download_url),
				shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// The new info URL is opened in a browser and stored, and the check time moves forward.
		warten(() -> shadowOf(morgen).peekNextStartedActivity() != null);
		browser(morgen, "https://info.example/neu");
		assertEquals("https://info.example/neu", prefs().getString("actualinfourl", null));
		assertTrue(prefs().getLong("lastupdatecheck", 0) > vorEinerStunde);
		// The same-day screen started no activity at all.
		assertNull(shadowOf(heute).getNextStartedActivity());
	}

	/** Regel des Update-Checks: gleiche Version meldet nichts, eine leere Info-Zeile loescht die gespeicherte URL. */
	@Test
	public void updateCheckOhneNeuigkeit() {
		prefs().edit().putLong("lastupdatecheck", 0).putString("actualinfourl", "https://info.example/alt").commit();
		// With the same version 281 and an empty second line, no notification or browser may
		// appear, and the stored URL is cleared.
		server.appInfo = "281\n\n";
		main m = starteMain();
		warten(() -> prefs().getString("actualinfourl", null).isEmpty());
		// One more idle after the wait lets any pending notification be posted before the test
		// checks that there is none.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(benachrichtigung(49580));
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	/** Job 7: Status "-" der Sperrpruefung graut Umsatz, Statistik, Rechnungen und OPs aus, der Rest bleibt nutzbar. */
	@Test
	public void sperre() {
		// A "-" status on endpoint 999 locks four entries, which turn dark gray and start nothing
		// when clicked.
		server.antwort("999", TestServer.json("-", "gesperrt"));
		funcmenue f = menue();
		for (int id : new int[] {R.id.funcmenue_text_umsatz, R.id.funcmenue_text_artikelstatistik,
				R.id.funcmenue_text_rechnungen, R.id.funcmenue_text_ops}) {
			TextView eintrag = f.findViewById(id);
			assertEquals(Color.DKGRAY, eintrag.getCurrentTextColor());
			eintrag.performClick();
			assertNull(shadowOf(f).getNextStartedActivity());
		}
		// The other five entries keep their normal colour and each opens its own screen; frei and
		// ziele are paired by index.
		int[] frei = {R.id.funcmenue_text_angebote, R.id.funcmenue_text_artikelsuche, R.id.funcmenue_text_bestellung,
				R.id.funcmenue_text_lieferscheine, R.id.funcmenue_text_auftraege};
		Class<?>[] ziele = {angebote.class, artikel_suche.class, bestellpos.class, lieferscheine.class, auftraege.class};
		for (int i = 0; i < frei.length; i++) {
			TextView eintrag = f.findViewById(frei[i]);
			assertNotEquals(Color.DKGRAY, eintrag.getCurrentTextColor());
			eintrag.performClick();
			assertEquals(ziele[i].getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Job 8: Kundengruppen-Schalter im Optionsmenue des Funktionsmenues wird gespeichert und setzt G vor die Kundennummer. */
	@Test
	public void kundengruppe() {
		funcmenue f = menue();
		// item1 is a checkable switch stored as J or N under kdgroup, and a freshly built menu
		// shows it checked again.
		MenuItem gruppe = optionen(f).findItem(R.id.item1);
		assertFalse(gruppe.isChecked());
		f.onOptionsItemSelected(gruppe);
		assertTrue(gruppe.isChecked());
		assertEquals("J", prefs().getString("kdgroup", null));
		assertTrue(optionen(f).findItem(R.id.item1).isChecked());
		// Opening the offers screen sends a request to endpoint 1, and with the group switched on
		// the customer number 10001 gets the prefix G.
		oeffne(f, R.id.funcmenue_text_angebote);
		warten(() -> server.anzahl("1") == 1);
		assertEquals("G10001", server.anfrage("1").get("kdnr"));

		f.onOptionsItemSelected(gruppe);
		assertFalse(gruppe.isChecked());
		assertEquals("N", prefs().getString("kdgroup", null));
		oeffne(f, R.id.funcmenue_text_angebote);
		warten(() -> server.anzahl("1") == 2);
		assertEquals("10001", server.anfrage("1").get("kdnr"));
	}

	/** Job 20: langer Druck auf den Versionstext startet das Easteregg. */
	@Test
	public void easteregg() {
		main m = starteMain();
		assertTrue(m.findViewById(R.id.main_textView_version_copyright).performLongClick());
		Activity egg = weiter(m);
		assertEquals(easteregg.class, egg.getClass());
	}

	/** Job 21: Benachrichtigung 999 im Hintergrund, weg beim Fortsetzen und beim Ende, nach dem Ende keine mehr. */
	@Test
	public void benachrichtigungslicht() {
		// Pausing main posts notification 999, and resuming cancels it.
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		assertNull(benachrichtigung(999));
		c.pause();
		Notification n = benachrichtigung(999);
		assertNotNull(n);
		assertEquals("DORVOLIX-App ist aktiv", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		c.resume();
		assertNull(benachrichtigung(999));
		c.pause();
		// Ende on a paused screen also removes the notification.
		c.get().findViewById(R.id.main_button_ende).performClick();
		assertNull(benachrichtigung(999));

		// The second screen is ended before it pauses, and with beenden set its pause posts no
		// notification.
		ActivityController<main> zweite = Robolectric.buildActivity(main.class).setup();
		zweite.get().findViewById(R.id.main_button_ende).performClick();
		assertTrue(global.beenden);
		zweite.pause();
		assertNull(benachrichtigung(999));
	}

	/** Job 21: auch der Artikel-Bildschirm meldet sich beim Pausieren, unabhaengig von "Display bleibt an". */
	@Test
	public void benachrichtigungImArtikel() {
		// The article screen reads this shared state when it is created: the calling module,
		// record 0 and a list with one item. Setting the display flag to 0 shows that the
		// notification does not depend on it.
		global.SettingDisplayWakeOff = 0;
		global.callingModule = "angebote";
		global.aktrecord = 0;
		global.m_artikel = new ArrayList<>(Collections.singletonList(
				new Artikel("", "300", "Brot", "1", "ST", "0,99", "", " ", " ", "N", "", "N", "0", "null")));
		ActivityController<artikel_info_bestellung> c = Robolectric.buildActivity(artikel_info_bestellung.class).setup();
		assertNull(benachrichtigung(999));
		c.pause();
		assertNotNull(benachrichtigung(999));
	}

	/**
	 * Every setting checked here lives in the private preferences file "RPSettings".
	 */
	private SharedPreferences prefs() {
		return context.getSharedPreferences("RPSettings", 0);
	}

	/**
	 * Each call builds a new RoboMenu filled by the activity's own onCreateOptionsMenu, so enabled
	 * and checked states follow the current settings.
	 */
	private Menu optionen(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Picks the item by calling the handler directly, with no menu shown on screen.
	 */
	private void waehle(Activity a, int eintrag) {
		a.onOptionsItemSelected(optionen(a).findItem(eintrag));
	}

	/**
	 * Consumes the next started intent, loads its class by name and runs that screen through setup
	 * with the same intent, so its extras reach the new screen.
	 */
	private <T extends Activity> ActivityController<T> steuerung(Activity von) {
		Intent intent = shadowOf(von).getNextStartedActivity();
		assertNotNull("keine Activity gestartet", intent);
		try {
			@SuppressWarnings("unchecked")
			Class<T> klasse = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(klasse, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Consumes the next started intent and requires an ACTION_VIEW whose data is exactly the given
	 * URL.
	 */
	private static void browser(Activity a, String url) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("kein Browser gestartet", i);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	/**
	 * Returns the notification with this id from the shadow NotificationManager, or null if none
	 * was posted or it was cancelled.
	 */
	private Notification benachrichtigung(int id) {
		return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
	}
}
