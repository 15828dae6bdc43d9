/*
 * Tests the cart screen bestellpos. Request 10 loads two positions, which show colors, quantities,
 * line values and a sum, and tapping a position opens it for editing. The order button loads dates
 * with request 13 and opens a dialog whose chosen date is checked against those dates, or against
 * a weekday derived from the result text. Confirming sends request 11, and emptying the cart sends
 * request 9. The helpers drive the date picker and collect the alerts a choice raises as "title:
 * message" strings.
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static de.DORVOLIX.app.TestServer.json;
import static de.DORVOLIX.app.TestServer.zeile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WarenkorbTest extends AppBasis {

	/** Job 12: Positionen und Summe, Tippen bearbeitet eine Position, Bestellung mit Liefertermin und Bemerkung. */
	@Test
	public void warenkorb() {
		// Clears the remark carried over between order dialogs, so this test starts without one.
		global.text_bestellung = "";
		bestellpos b = warenkorb(menue(), "Testkunde$$$12345");
		assertEquals("Testkunde", b.getTitle().toString());
		assertEquals("Warenkorb - ZUFUHR", ((TextView) b.findViewById(R.id.bestellpos_titel)).getText().toString());
		// Price Z goes with the ZUFUHR title. The pickup case in terminvorschlag sends A.
		assertEquals("Z", server.anfrage("10").get("price"));
		ListView list = b.getListView();
		View z = list.getAdapter().getView(0, null, list);
		assertText(z, R.id.bestellpos_nr, "200", Color.RED);
		assertText(z, R.id.bestellpos_bez, "Saft", Color.GREEN);
		assertText(z, R.id.bestellpos_menge, "12 FL", 0);
		assertText(z, R.id.bestellpos_vk, "1,19", Color.YELLOW);
		// 12 × 1,19 = 14,28. The second row is 2 × 3,50 = 7,00, giving the sum 21,28.
		assertText(z, R.id.bestellpos_zeilenwert, "14,28", 0);
		assertText(z, R.id.bestellpos_bemerkung, "kühl", 0);
		assertEquals(View.VISIBLE, z.findViewById(R.id.bestellpos_bemerkung).getVisibility());
		z = list.getAdapter().getView(1, null, list);
		assertText(z, R.id.bestellpos_nr, "400", Color.LTGRAY);
		assertText(z, R.id.bestellpos_menge, "2 ST", 0);
		assertText(z, R.id.bestellpos_vk, "3,50", Color.CYAN);
		assertText(z, R.id.bestellpos_zeilenwert, "7,00", 0);
		assertEquals(View.GONE, z.findViewById(R.id.bestellpos_bemerkung).getVisibility());
		assertEquals("21,28", ((TextView) b.findViewById(R.id.bestellung_summe)).getText().toString());

		z.performClick();
		artikel_info_bestellung a = weiter(b);
		assertEquals("Käse", ((TextView) a.findViewById(R.id.artikel_zi_bez)).getText().toString());
		assertEquals("ST", ((TextView) a.findViewById(R.id.bestelleinheit)).getText().toString());
		assertEquals("2", ((TextView) a.findViewById(R.id.editText_bestellmenge)).getText().toString());
		assertEquals(context.getString(R.string.text_warenkorb_aktualisieren),
				((TextView) a.findViewById(R.id.button_in_warenkorb)).getText().toString());

		// Dates 2 and 5 days ahead: the first is suggested, and the second is the latest allowed.
		AlertDialog d = bestelldialog(b, termin(2), termin(5));
		assertEquals("Bestellung - ZUFUHR", titel(d));
		assertEquals("Liefertermin:", ((TextView) d.findViewById(R.id.sendorder_text_termin)).getText().toString());
		assertEquals(de(tag(2)), termin(d));
		((EditText) d.findViewById(R.id.sendorder_bestellhinweis)).setText("Bitte klingeln");
		server.antwort("11", json("OK", "Testkunde", zeile("ANTWORT", "Bestellung übernommen")));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog antwort = dialog();
		assertEquals("Bestellung übernommen", meldung(antwort));
		Map<String, String> q = server.anfrage("11");
		// The chosen date is sent in sdate in yyyyMMdd form.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(tag(2).getTime()), q.get("sdate"));
		assertEquals("Bitte klingeln", q.get("remark"));
		assertEquals("Z", q.get("price"));
		ok(antwort);
		// Confirming the reply closes the cart.
		assertTrue(b.isFinishing());
	}

	/** Job 12: Menue leert den Warenkorb (9 mit itemno=0, quantity=0); eine FEHLER-Antwort laesst ihn offen. */
	@Test
	public void warenkorbLeeren() {
		bestellpos b = warenkorb(menue(), "Testkunde$$$12345");
		server.antwort("9", json("OK", "Testkunde", zeile("ANTWORT", "FEHLER: Auftrag gesperrt")));
		// item1 empties the cart. A reply starting with FEHLER leaves the cart open after its
		// message.
		assertTrue(shadowOf(b).clickMenuItem(R.id.item1));
		AlertDialog d = dialog();
		assertEquals("FEHLER: Auftrag gesperrt", meldung(d));
		assertEquals("0", server.anfrage("9").get("itemno"));
		assertEquals("0", server.anfrage("9").get("quantity"));
		ok(d);
		assertFalse(b.isFinishing());

		server.antwort("9", json("OK", "Testkunde", zeile("ANTWORT", "Warenkorb geleert")));
		shadowOf(b).clickMenuItem(R.id.item1);
		ok(dialog());
		assertTrue(b.isFinishing());
	}

	/** Job 12: Termin im Dialog: zu frueh, zu spaet (letzter Liefertermin), nicht in der Liste; Bemerkung nur wenn nicht leer. */
	@Test
	public void terminpruefung() {
		global.text_bestellung = "";
		bestellpos b = warenkorb(menue(), "Testkunde$$$12345");
		AlertDialog d = bestelldialog(b, termin(2), termin(5));
		// Choosing the suggested date raises nothing. A date 3 days ahead is accepted with a hint.
		// Yesterday, and a day past the latest date, are errors and keep the previous date.
		assertEquals(Collections.emptyList(), waehle(d, tag(2)));
		assertEquals(Arrays.asList("Hinweis: " + context.getString(R.string.text_date_error7)), waehle(d, tag(3)));
		assertEquals(de(tag(3)), termin(d));
		assertEquals(Arrays.asList("Fehler: " + context.getString(R.string.text_date_error4)), waehle(d, tag(-1)));
		assertEquals(Arrays.asList("Fehler: Der Termin darf nicht nach dem " + de(tag(5)) + " liegen."), waehle(d, tag(6)));
		assertEquals(de(tag(3)), termin(d));

		((EditText) d.findViewById(R.id.sendorder_bestellhinweis)).setText("  ");
		server.antwort("11", json("OK", "Testkunde", zeile("ANTWORT", "Bestellung übernommen")));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog();
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(tag(3).getTime()), server.anfrage("11").get("sdate"));
		// A remark of only spaces sends no remark parameter.
		assertNull(server.anfrage("11").get("remark"));
	}

	/** Job 12: Vorschlag ohne Terminliste ist der naechste Liefer-Wochentag (aus "$$$"), auch nach Abbrechen; der Hinweis bleibt erhalten. */
	@Test
	public void terminvorschlag() {
		global.text_bestellung = "";
		funcmenue f = menue();
		bestellpos b = warenkorb(f, "Testkunde$$$37");
		AlertDialog d = bestelldialog(b);
		// With no date rows and $$$37 in the result text, the suggestion is the next Wednesday or
		// Sunday after today.
		Calendar mittwochOderSonntag = naechster(Calendar.WEDNESDAY, Calendar.SUNDAY);
		assertEquals(de(mittwochOderSonntag), termin(d));
		((EditText) d.findViewById(R.id.sendorder_bestellhinweis)).setText("Tor 3");
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the cancel's pending work before the dialog is opened again.
		shadowOf(Looper.getMainLooper()).idle();
		d = bestelldialog(b);
		assertEquals(de(mittwochOderSonntag), termin(d));
		// The remark survives the cancel.
		assertEquals("Tor 3", ((EditText) d.findViewById(R.id.sendorder_bestellhinweis)).getText().toString());
		assertEquals(Arrays.asList("Hinweis: " + context.getString(R.string.text_date_error7)), waehle(d, mittwochOderSonntag));

		Calendar werktag = naechster(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
				Calendar.FRIDAY, Calendar.SATURDAY);
		// Without $$$, the next day other than Sunday is suggested, and choosing it shows two
		// hints.
		d = bestelldialog(warenkorb(f, "Testkunde"));
		assertEquals(de(werktag), termin(d));
		assertEquals(Arrays.asList("Hinweis: " + context.getString(R.string.text_date_error6),
				"Hinweis: " + context.getString(R.string.text_date_error7)), waehle(d, werktag));

		// abhzufselect 1 switches to pickup: price A, title ABHOLUNG and label Abholtermin.
		context.getSharedPreferences("RPSettings", 0).edit().putInt("abhzufselect", 1).commit();
		d = bestelldialog(warenkorb(menue(), "Testkunde$$$3"));
		assertEquals("A", server.anfrage("13").get("price"));
		assertEquals("Bestellung - ABHOLUNG", titel(d));
		assertEquals("Abholtermin:", ((TextView) d.findViewById(R.id.sendorder_text_termin)).getText().toString());
		assertEquals(de(werktag), termin(d));
		assertEquals(Collections.emptyList(), waehle(d, werktag));
	}

	/** Warenkorb aus dem Funktionsmenue oeffnen, Anfrage 10 mit zwei Positionen. */
	private bestellpos warenkorb(funcmenue f, String text) {
		// Two positions as request 10 rows. The text argument becomes the result text and can
		// carry the $$$ suffix that the order dialog uses.
		server.antwort("10", json("OK", text,
				zeile("W", "", "NR", "200", "BEZ", "Saft", "INH", "6", "VA", "FL", "VK", "1.19A ", "IHS", "N",
						"PI", "L", "ORD", "J", "AB", "0", "BM", "12|kühl"),
				zeile("W", "", "NR", "400", "BEZ", "Käse", "INH", "1", "VA", "KG", "VK", "3.50 K", "IHS", "N",
						"PI", "", "ORD", "N", "AB", "0", "BM", "st2|")));
		bestellpos b = oeffne(f, R.id.funcmenue_text_bestellung);
		// The latest dialog after opening is the loading dialog. Waiting for it to close ensures
		// the positions have arrived.
		Dialog p = ShadowDialog.getLatestDialog();
		warten(() -> !p.isShowing());
		return b;
	}

	/** Bestell-Knopf: Liefertermine (13) laden und den Bestelldialog liefern. */
	private AlertDialog bestelldialog(bestellpos b, String... termine) {
		// Sets fresh date rows on each call. No arguments gives an empty rpdata list.
		server.antwort("13", json("OK", "Testkunde", termine));
		b.findViewById(R.id.bestellung_button_bestellung).performClick();
		return dialog();
	}

	/** Im Datumsfeld den Tag waehlen; liefert die dadurch gezeigten Dialoge als "Titel: Meldung". */
	private List<String> waehle(AlertDialog bestelldialog, Calendar tag) {
		bestelldialog.findViewById(R.id.sendorder_termin).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Counts the dialogs shown so far, so that only those raised by this choice are collected
		// below.
		int vorher = ShadowDialog.getShownDialogs().size();
		picker.updateDate(tag.get(Calendar.YEAR), tag.get(Calendar.MONTH), tag.get(Calendar.DAY_OF_MONTH));
		ok(picker);
		List<String> meldungen = new ArrayList<>();
		// Iterates a copy rather than a live view of the shown-dialog list.
		for (Dialog n : new ArrayList<>(ShadowDialog.getShownDialogs().subList(vorher, ShadowDialog.getShownDialogs().size()))) {
			meldungen.add(titel((AlertDialog) n).trim() + ": " + meldung((AlertDialog) n));
			((AlertDialog) n).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		// Runs pending main-thread work so the date is applied before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return meldungen;
	}

	/** Der erste Tag nach heute mit einem der Wochentage. */
	private static Calendar naechster(Integer... wochentage) {
		// Starts at tomorrow, so today never counts even when its weekday matches.
		Calendar c = tag(1);
		while (!Arrays.asList(wochentage).contains(c.get(Calendar.DAY_OF_WEEK))) c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	private static Calendar tag(int abHeute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, abHeute);
		return c;
	}

	/** Zeile der Anfrage 13 fuer heute plus Tage. */
	private static String termin(int abHeute) {
		// For example, termin(2) gives {"ZT":"1","D":"<date in two days> 00:00:00"}.
		return zeile("ZT", "1", "D", new SimpleDateFormat("yyyy-MM-dd").format(tag(abHeute).getTime()) + " 00:00:00");
	}

	private static String termin(AlertDialog d) {
		return ((EditText) d.findViewById(R.id.sendorder_termin)).getText().toString();
	}

	private static String de(Calendar c) {
		return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
	}

	private static void assertText(View zeile, int id, String text, int farbe) {
		TextView t = zeile.findViewById(id);
		assertEquals(text, t.getText().toString());
		// Zero skips the color check.
		if (farbe != 0) assertEquals(farbe, t.getCurrentTextColor());
	}
}
