/*
 * Robolectric tests for the offers list, article search, barcode scanning and the article detail
 * and order screen. Each test first sets canned JSON replies per request id: 1 for offers, 2 for
 * search, 9 for orders, 100 and 101 for product info and ingredients. It then drives the UI from
 * the function menu and checks both the rendered views and the parameters the app sent. The
 * helpers suchen, leereSuche and bestellen wrap the recurring search and order round trips.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import static de.DORVOLIX.app.TestServer.json;
import static de.DORVOLIX.app.TestServer.zeile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArtikelTest extends AppBasis {

	/** Job 9: Angebote (price=A) mit Texten, Farben und Symbolen der Zeilen; Tippen oeffnet den Artikel. */
	@Test
	public void angebote() {
		// With abhzufselect set to 1 the list title ends in ABHOLUNG. The search test leaves it
		// unset and gets ZUFUHR.
		context.getSharedPreferences("RPSettings", 0).edit().putInt("abhzufselect", 1).commit();
		// The three rows differ in VK suffix, PI, IHS, AB and W, and the assertions below pin down
		// the resulting header, colours and icons.
		server.antwort("1", json("OK", "Testkunde",
				zeile("W", "Obst", "NR", "100", "BEZ", "Äpfel", "INH", "1", "VA", "KG", "VK", "2.49A ", "IHS", "N",
						"PI", "LJ", "ORD", "J", "AB", "0", "BM", null),
				zeile("W", "", "NR", "200", "BEZ", "Saft", "INH", "6", "VA", "FL", "VK", "1.19 K", "IHS", "J",
						"PI", "VF", "ORD", "N", "AB", "2", "BM", "12|"),
				zeile("W", "", "NR", "300", "BEZ", "Brot", "INH", "1", "VA", "ST", "VK", "0.99  ", "IHS", "N",
						"PI", "", "ORD", "N", "AB", "0", "BM", null)));
		// The offers screen only fetches and then starts the list itself, so the test waits for
		// that start before building the list.
		angebote a = oeffne(menue(), R.id.funcmenue_text_angebote);
		warten(() -> shadowOf(a).peekNextStartedActivity() != null);
		artikel_liste l = weiter(a);
		// The offers request is sent with price=A.
		assertEquals("A", server.anfrage("1").get("price"));
		assertEquals("Angebote - ABHOLUNG", l.getTitle().toString());
		ListView list = l.getListView();
		assertEquals(3, list.getAdapter().getCount());

		// Each row is inflated fresh, because no convertView is passed.
		View z = list.getAdapter().getView(0, null, list);
		assertText(z, R.id.artikel_header, "Obst", View.VISIBLE, 0);
		assertText(z, R.id.artikel_bez, "Äpfel", View.VISIBLE, Color.GREEN);
		// Price 2.49A is shown with a decimal comma, as 2,49 in yellow.
		assertText(z, R.id.artikel_vk, "2,49", View.VISIBLE, Color.YELLOW);
		assertText(z, R.id.artikel_nr, "100", View.VISIBLE, Color.RED);
		// INH and VA are joined into 1 KG. pro_va stays empty here, while the 6 FL row shows pro
		// FL.
		assertText(z, R.id.artikel_inhva, "1 KG", View.VISIBLE, Color.LTGRAY);
		assertText(z, R.id.artikel_pro_va, "", View.VISIBLE, 0);
		// Only the info icon is visible in this row. The second row shows ingredients, images and
		// cart instead.
		assertSichtbar(z, View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);

		z = list.getAdapter().getView(1, null, list);
		// An empty W hides the header as GONE, not INVISIBLE.
		assertEquals(View.GONE, z.findViewById(R.id.artikel_header).getVisibility());
		assertText(z, R.id.artikel_bez, "Saft", View.VISIBLE, Color.WHITE);
		assertText(z, R.id.artikel_vk, "1,19", View.VISIBLE, Color.CYAN);
		assertText(z, R.id.artikel_nr, "200", View.VISIBLE, Color.RED);
		assertText(z, R.id.artikel_inhva, "6 FL", View.VISIBLE, Color.MAGENTA);
		assertText(z, R.id.artikel_pro_va, "pro FL", View.VISIBLE, 0);
		assertSichtbar(z, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);

		View brot = list.getAdapter().getView(2, null, list);
		// A blank price suffix leaves the price white, and this row's number is light grey instead
		// of red.
		assertText(brot, R.id.artikel_vk, "0,99", View.VISIBLE, Color.WHITE);
		assertText(brot, R.id.artikel_nr, "300", View.VISIBLE, Color.LTGRAY);

		// Tapping the second row opens the detail screen and stores its index 1 in
		// global.aktrecord.
		z.performClick();
		artikel_info_bestellung i = weiter(l);
		assertEquals(1, global.aktrecord);
		assertEquals("Saft", text(i, R.id.artikel_zi_bez));
	}

	/** Job 9: ohne Angebote Hinweis und zurueck, keine leere Liste. */
	@Test
	public void keineAngebote() {
		// An OK reply with no rows makes the offers screen finish with a toast, and no list is
		// started.
		server.antwort("1", json("OK", "Testkunde"));
		angebote a = oeffne(menue(), R.id.funcmenue_text_angebote);
		warten(a::isFinishing);
		assertEquals(context.getString(R.string.text_gotnoData), toast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Job 10: Text mit +, -, _ und Aktionsbox ergibt eine Liste, eine Nummer im Sortiment direkt den Artikel. */
	@Test
	public void artikelsuche() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		EditText feld = s.findViewById(R.id.artikel_suche_editText_suchbegriff);
		// The three buttons append their characters after the typed text. The assertion below
		// fixes the exact result, trailing space included.
		feld.setText("Apfel ");
		s.findViewById(R.id.artikel_suche_button_plus).performClick();
		s.findViewById(R.id.artikel_suche_button_minus).performClick();
		s.findViewById(R.id.artikel_suche_button_blank).performClick();
		assertEquals("Apfel + -_", feld.getText().toString());
		((CheckBox) s.findViewById(R.id.artikel_suche_checkBox_aktion)).setChecked(true);
		server.antwort("2", json("OK", "Testkunde", art("100", "1", "KG", "2.49A ", "0", "", "N", "0", null),
				art("200", "6", "FL", "1.19  ", "0", "", "N", "0", null)));
		s.findViewById(R.id.artikel_suche_button_start).performClick();
		warten(() -> shadowOf(s).peekNextStartedActivity() != null);
		artikel_liste l = weiter(s);
		assertEquals("Suchergebnis - ZUFUHR", l.getTitle().toString());
		assertEquals(2, l.getListAdapter().getCount());
		// With the offer box checked, the text goes out as cond with condtype T and restrict A.
		assertAnfrage("Apfel + -_", "T", "A");
		// Without abhzufselect the search uses price Z, matching the ZUFUHR title.
		assertEquals("Z", server.anfrage("2").get("price"));

		((CheckBox) s.findViewById(R.id.artikel_suche_checkBox_aktion)).setChecked(false);
		((CheckBox) s.findViewById(R.id.artikel_suche_checkBox_kdsort)).setChecked(true);
		// An all-digit term with only the assortment box checked is sent as condtype A with
		// restrict K. Its single hit opens the detail screen directly.
		artikel_info_bestellung i = suchen(s, "4711", art("4711", "6", "FL", "1.19  ", "0", "", "N", "0", null));
		assertAnfrage("4711", "A", "K");
		// With no lead time the number is followed only by padding spaces.
		assertEquals("Art.-Nr. 4711    ", text(i, R.id.artikel_zi_artnr));
	}

	/** Job 10: Drehen waehrend der Suche laesst den Bildschirm stehen; Verlassen schliesst die Sanduhr, der spaete Treffer oeffnet nichts. */
	@Test
	public void sucheDrehenUndVerlassen() throws InterruptedException {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		server.antwort("2", json("OK", "Testkunde", art("4711", "6", "FL", "1.19  ", "0", "", "N", "0", null)));
		// The reply is held back, so request 2 stays pending through the rotation and the
		// teardown.
		server.halten("2");
		((EditText) s.findViewById(R.id.artikel_suche_editText_suchbegriff)).setText("4711");
		// Threads alive before the click are recorded, so abrufeAbwarten joins only fetch threads
		// started afterwards.
		Set<Thread> vorher = Thread.getAllStackTraces().keySet();
		s.findViewById(R.id.artikel_suche_button_start).performClick();
		// Taken right after the click, the latest dialog is the progress dialog.
		Dialog sanduhr = ShadowDialog.getLatestDialog();
		drehen();
		// Rotation must not recreate the activity: the controller still holds the same instance,
		// and the progress dialog stays open.
		assertSame(s, controller.get());
		assertTrue(sanduhr.isShowing());
		// Destroying the screen must dismiss the progress dialog, or its window would outlive the
		// activity.
		controller.pause().stop().destroy();
		assertFalse(sanduhr.isShowing());
		server.freigeben();
		abrufeAbwarten(vorher);
		// Once the held reply arrives and the fetch threads end, nothing is started from the
		// destroyed screen.
		assertNull(shadowOf(s).peekNextStartedActivity());
	}

	/** Job 10: leere Suche abgelehnt, Boxen allein genuegen, "." oder "," am Ende erzwingt Textsuche, EAN. */
	@Test
	public void suchbegriffe() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		server.antwort("2", json("OK", "Testkunde"));
		// An empty term with no box checked only toasts, and no request 2 is sent.
		s.findViewById(R.id.artikel_suche_button_start).performClick();
		assertEquals(context.getString(R.string.artikel_suche_text_suchberiff), toast());
		assertEquals(0, server.anzahl("2"));

		((CheckBox) s.findViewById(R.id.artikel_suche_checkBox_aktion)).setChecked(true);
		((CheckBox) s.findViewById(R.id.artikel_suche_checkBox_kdsort)).setChecked(true);
		// With both boxes checked an empty term is accepted and sent as a text search with
		// restrict AK.
		leereSuche(s, "");
		assertAnfrage("", "T", "AK");
		assertEquals(context.getString(R.string.text_gotnoData), toast());
		// A trailing dot is stripped and forces a text search, so 4711. goes out as cond 4711 with
		// condtype T.
		leereSuche(s, "4711.");
		assertAnfrage("4711", "T", "AK");
		// A trailing comma also forces a text search, but it stays in the sent term.
		leereSuche(s, "Apfel,");
		assertAnfrage("Apfel,", "T", "AK");
		// A 13-digit term is sent as condtype E.
		leereSuche(s, "4006381333931");
		assertAnfrage("4006381333931", "E", "AK");
	}

	/** Job 10: EAN-Knopf startet den Scanner und sucht sein Ergebnis; ohne Scanner-App Angebot zur Installation. */
	@Test
	public void scanner() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		server.antwort("2", json("OK", "Testkunde", art("200", "6", "FL", "1.19  ", "0", "", "N", "0", null)));
		s.findViewById(R.id.artikel_suche_button_ean).performClick();
		// The EAN button starts the scanner for a result; the test checks the action and the scan
		// mode extra.
		ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals("PRODUCT_CODE_MODE", scan.intent.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_MODE"));
		// Returning RESULT_OK with SCAN_RESULT triggers a search for the scanned code.
		shadowOf(s).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		// der Scan-Intent bleibt in der Liste; warten, bis der Treffer darueber gestartet ist
		warten(() -> shadowOf(s).peekNextStartedActivity().getComponent() != null);
		// The detail screen that was started shows that the single hit was opened.
		assertEquals(artikel_info_bestellung.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// A scanned code goes out as condtype E with an empty restrict, since no box is checked.
		assertAnfrage("4006381333931", "E", "");

		s.findViewById(R.id.artikel_suche_button_ean).performClick();
		// A cancelled scan only toasts, and the request count stays at 1.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(context.getString(R.string.text_scan_cancelled), toast());
		assertEquals(1, server.anzahl("2"));

		// With checkActivities(true), starting an unresolved intent throws
		// ActivityNotFoundException, which imitates a device without the scanner app. The flag is
		// reset right after the click.
		shadowOf((Application) context).checkActivities(true);
		s.findViewById(R.id.artikel_suche_button_ean).performClick();
		shadowOf((Application) context).checkActivities(false);
		AlertDialog d = dialog();
		assertEquals(context.getString(R.string.title_install_scanner), titel(d));
		assertEquals(context.getString(R.string.text_install_scanner), meldung(d));
		// The failed scan intent is still recorded as started.
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(s).getNextStartedActivity().getAction());
		// Confirming the dialog opens the scanner's store page.
		ok(d);
		Intent markt = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, markt.getAction());
		assertEquals("market://details?id=com.google.zxing.client.android", markt.getDataString());
	}

	/** Job 11: Details, Vorlauf, Preis und Anbruchpreis, Bestellung mit FEHLER-Antwort und dann in den Warenkorb. */
	@Test
	public void bestellen() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		// PI T02L and VKA 1.39 drive the lead time text and the price that is chosen below.
		artikel_info_bestellung a = suchen(s, "Saft", art("200", "6", "FL", "1.19A ", "1.39", "T02L", "N", "0", null));
		View v = a.getWindow().getDecorView();
		assertText(v, R.id.artikel_zi_artnr, "Art.-Nr. 200    Bestellvorlauf: 2 Tage", View.VISIBLE, Color.RED);
		assertText(v, R.id.artikel_zi_vk, "1,19", View.VISIBLE, Color.YELLOW);
		assertEquals("6 FL", text(a, R.id.artikel_zi_inhva));
		assertEquals("pro FL", text(a, R.id.artikel_zi_pro_va));
		assertEquals("FL", text(a, R.id.bestelleinheit));
		assertEquals(context.getString(R.string.text_in_warenkorb), text(a, R.id.button_in_warenkorb));
		// Product info is disabled here. In infoInhaltsstoffeBilder, PI J enables it.
		assertFalse(a.findViewById(R.id.artikel_zi_button_prodinfo).isEnabled());

		EditText menge = a.findViewById(R.id.editText_bestellmenge);
		// At 4 the VKA price applies: 4 × 1,39 = 5,56.
		menge.setText("4");
		assertEquals("1,39", text(a, R.id.bestellung_preis));
		assertEquals("5,56", text(a, R.id.bestellung_positionsbetrag));
		// At 12 the regular price applies: 12 × 1,19 = 14,28. So the price switches somewhere
		// between 4 and 12.
		menge.setText("12");
		assertEquals("1,19", text(a, R.id.bestellung_preis));
		assertEquals("14,28", text(a, R.id.bestellung_positionsbetrag));
		((EditText) a.findViewById(R.id.editText_bestellhinweis)).setText("bitte kühl");

		// A reply starting with FEHLER is shown in the dialog. The request carries itemno,
		// quantity and remark, but no va.
		AlertDialog d = bestellen(a, "FEHLER: Artikel gesperrt");
		assertEquals(context.getString(R.string.text_bestellung), titel(d));
		Map<String, String> q = server.anfrage("9");
		assertEquals("200", q.get("itemno"));
		assertEquals("12", q.get("quantity"));
		assertEquals("bitte kühl", q.get("remark"));
		assertNull(q.get("va"));
		// Confirming the error dialog and letting two seconds pass must keep the screen open.
		ok(d);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(a.isFinishing());
		// After the failed order the list entry's BM stays the string null.
		assertEquals("null", global.m_artikel.get(0).bm);

		// The second order succeeds, the screen closes, and BM becomes quantity|remark.
		menge.setText("18");
		ok(bestellen(a, "Position gespeichert"));
		assertEquals("18", server.anfrage("9").get("quantity"));
		assertTrue(a.isFinishing());
		assertEquals("18|bitte kühl", global.m_artikel.get(0).bm);
	}

	/** Job 11: leere Menge abgelehnt, Stueck ohne Nachkommastellen, F-Artikel auf den Inhalt, Inhalt mal Menge per langem Druck. */
	@Test
	public void mengenpruefung() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		// PI FS08 gives the 8-hour working-day lead time and a magenta content field.
		artikel_info_bestellung a = suchen(s, "Wasser", art("300", "6", "ST", "0.50  ", "0", "FS08", "N", "0", null));
		assertEquals("Art.-Nr. 300    Bestellvorlauf: 8 Stunden (an Werktagen)", text(a, R.id.artikel_zi_artnr));
		assertText(a.getWindow().getDecorView(), R.id.artikel_zi_inhva, "6 ST", View.VISIBLE, Color.MAGENTA);
		// With no quantity the order is refused with a toast.
		a.findViewById(R.id.button_in_warenkorb).performClick();
		assertEquals(context.getString(R.string.text_keine_Menge), toast());

		EditText menge = a.findViewById(R.id.editText_bestellmenge);
		// The field accepts 8, but ordering replaces it with the content 6, shows a toast and
		// sends no request 9.
		menge.setText("8");
		assertEquals("8", menge.getText().toString());
		a.findViewById(R.id.button_in_warenkorb).performClick();
		assertEquals("6", menge.getText().toString());
		assertEquals(context.getString(R.string.text_menge_geaendert), toast());
		assertEquals(0, server.anzahl("9"));

		// ST units allow no decimals: 3. becomes 3 and 2.5 becomes 2 as soon as they are typed.
		menge.setText("3.");
		assertEquals("3", menge.getText().toString());
		menge.setText("2.5");
		assertEquals("2", menge.getText().toString());
		// A long press on the unit multiplies by the content: 2 × 6 = 12, worth 12 × 0,50 = 6,00.
		a.findViewById(R.id.bestelleinheit).performLongClick();
		assertEquals("12", menge.getText().toString());
		assertEquals("6,00", text(a, R.id.bestellung_positionsbetrag));
		menge.setText("1998");
		// For 1998 the long press leaves the quantity as it is.
		a.findViewById(R.id.bestelleinheit).performLongClick();
		assertEquals("1998", menge.getText().toString());
	}

	/** Job 11: KG-Artikel, Einheit per langem Druck Stueck (va=st, BM "st") oder KG. */
	@Test
	public void kiloUndStueck() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		String kaese = art("400", "1", "KG", "3.50  ", "0", "", "N", "0", null);
		artikel_info_bestellung a = suchen(s, "Käse", kaese);
		EditText menge = a.findViewById(R.id.editText_bestellmenge);
		TextView einheit = a.findViewById(R.id.bestelleinheit);
		// KG allows decimals: 2.7 × 3,50 = 9,45.
		menge.setText("2.7");
		assertEquals("2.7", menge.getText().toString());
		assertEquals("9,45", text(a, R.id.bestellung_positionsbetrag));
		// Switching to ST cuts the quantity to 2.
		einheit.performLongClick();
		assertEquals("2", menge.getText().toString());
		assertEquals("ST", einheit.getText().toString());
		// The piece order is sent with va=st and quantity 2.
		bestellen(a, "Position gespeichert");
		assertEquals("st", server.anfrage("9").get("va"));
		assertEquals("2", server.anfrage("9").get("quantity"));
		// The dialog is not confirmed, yet after 1.2 seconds the screen has closed and BM is st2|.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertTrue(a.isFinishing());
		assertEquals("st2|", global.m_artikel.get(0).bm);

		a = suchen(s, "Käse", kaese);
		einheit = a.findViewById(R.id.bestelleinheit);
		// A new opening starts in KG again, and two long presses toggle to ST and back.
		assertEquals("KG", einheit.getText().toString());
		einheit.performLongClick();
		assertEquals("ST", einheit.getText().toString());
		einheit.performLongClick();
		assertEquals("KG", einheit.getText().toString());
		((EditText) a.findViewById(R.id.editText_bestellmenge)).setText("2.5");
		// A KG order sends no va. BM stores the quantity with a comma and two decimals.
		ok(bestellen(a, "Position gespeichert"));
		assertTrue(a.isFinishing());
		assertNull(server.anfrage("9").get("va"));
		assertEquals("2,50|", global.m_artikel.get(0).bm);
	}

	/** Job 11: Produktinfo (100, INFO1 null zeigt BEZ), Inhaltsstoffe (101), Bilder (102 im Browser). */
	@Test
	public void infoInhaltsstoffeBilder() {
		artikel_suche s = oeffne(menue(), R.id.funcmenue_text_artikelsuche);
		// PI J, IHS J and AB 2 enable all three info buttons.
		artikel_info_bestellung a = suchen(s, "Saft", art("200", "6", "FL", "1.19  ", "0", "J", "J", "2", null));
		server.antwort("100", json("OK", "Testkunde", zeile("INFO1", "Frisch gepresst")));
		a.findViewById(R.id.artikel_zi_button_prodinfo).performClick();
		AlertDialog d = dialog();
		assertEquals(context.getString(R.string.artikel_zi_text_produktinfo), titel(d));
		// The INFO1 value of request 100 becomes the dialog message.
		assertEquals("Frisch gepresst", meldung(d));
		assertEquals("200", server.anfrage("100").get("itemno"));
		ok(d);

		server.antwort("101", json("OK", "Testkunde", zeile("T", "Wasser"), zeile("T", "Zucker")));
		a.findViewById(R.id.artikel_zi_button_ihs).performClick();
		d = dialog();
		assertEquals(context.getString(R.string.artikel_ti_text_inhaltsstoffe), titel(d));
		// Each T row of request 101 becomes a line prefixed with "> ".
		assertEquals("> Wasser\n> Zucker\n", meldung(d));
		assertEquals("200", server.anfrage("101").get("itemno"));

		a.findViewById(R.id.artikel_zi_button_ab).performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Images open in the browser; the URL carries id=102 and ends with the item number.
		assertTrue(browser.getDataString().contains("?id=102&"));
		assertTrue(browser.getDataString().endsWith("&itemno=200"));

		a = suchen(s, "Saft", art("201", "6", "FL", "1.19  ", "0", "J", "N", "0", null));
		// IHS N and AB 0 disable the ingredients and images buttons.
		assertFalse(a.findViewById(R.id.artikel_zi_button_ihs).isEnabled());
		assertFalse(a.findViewById(R.id.artikel_zi_button_ab).isEnabled());
		server.antwort("100", json("OK", "Testkunde", zeile("INFO1", null)));
		a.findViewById(R.id.artikel_zi_button_prodinfo).performClick();
		// A null INFO1 falls back to the article's BEZ.
		assertEquals("Saft", meldung(dialog()));
	}

	/** Artikelzeile der Anfrage 2 mit BEZ "Saft". */
	private static String art(String nr, String inh, String va, String vk, String vka, String pi, String ihs,
			String ab, String bm) {
		// W, BEZ and ORD are fixed; callers vary number, content, unit, prices, PI, IHS, AB and
		// BM.
		return zeile("W", "", "NR", nr, "BEZ", "Saft", "INH", inh, "VA", va, "VK", vk, "VKA", vka, "IHS", ihs,
				"PI", pi, "ORD", "N", "AB", ab, "BM", bm);
	}

	/** Suchbegriff eingeben, suchen, den einen Treffer oeffnen. */
	private artikel_info_bestellung suchen(artikel_suche s, String begriff, String treffer) {
		// The reply must be set before the click, because the click sends request 2.
		server.antwort("2", json("OK", "Testkunde", treffer));
		((EditText) s.findViewById(R.id.artikel_suche_editText_suchbegriff)).setText(begriff);
		s.findViewById(R.id.artikel_suche_button_start).performClick();
		// Waiting for the start keeps weiter from running before the fetch has returned.
		warten(() -> shadowOf(s).peekNextStartedActivity() != null);
		return weiter(s);
	}

	/** Suchen ohne Treffer und warten, bis der Fortschrittsdialog weg ist. */
	private void leereSuche(artikel_suche s, String begriff) {
		((EditText) s.findViewById(R.id.artikel_suche_editText_suchbegriff)).setText(begriff);
		s.findViewById(R.id.artikel_suche_button_start).performClick();
		// Taken right after the click, this is the progress dialog. Its closing marks the end of
		// the fetch.
		Dialog p = ShadowDialog.getLatestDialog();
		warten(() -> !p.isShowing());
	}

	private AlertDialog bestellen(artikel_info_bestellung a, String antwort) {
		// The reply text goes in ANTWORT and must reappear as the dialog message.
		server.antwort("9", json("OK", "Testkunde", zeile("ANTWORT", antwort)));
		a.findViewById(R.id.button_in_warenkorb).performClick();
		AlertDialog d = dialog();
		assertEquals(antwort, meldung(d));
		return d;
	}

	private void assertAnfrage(String cond, String condtype, String restrict) {
		Map<String, String> q = server.anfrage("2");
		assertEquals(cond, q.get("cond"));
		assertEquals(condtype, q.get("condtype"));
		assertEquals(restrict, q.get("restrict"));
	}

	/** Text, Sichtbarkeit und (ausser bei 0) Textfarbe eines Feldes. */
	private static void assertText(View zeile, int id, String text, int sichtbar, int farbe) {
		TextView t = zeile.findViewById(id);
		assertEquals(text, t.getText().toString());
		assertEquals(sichtbar, t.getVisibility());
		// A colour of 0 skips the colour check for fields whose colour is not pinned.
		if (farbe != 0) assertEquals(farbe, t.getCurrentTextColor());
	}

	/** Symbole Info, Inhaltsstoffe, Bilder, Warenkorb. */
	private static void assertSichtbar(View zeile, int info, int ihs, int bilder, int warenkorb) {
		assertEquals(info, zeile.findViewById(R.id.artikel_info).getVisibility());
		assertEquals(ihs, zeile.findViewById(R.id.artikel_ihs).getVisibility());
		assertEquals(bilder, zeile.findViewById(R.id.artikel_bilder).getVisibility());
		assertEquals(warenkorb, zeile.findViewById(R.id.artikel_warenkorb).getVisibility());
	}
}
