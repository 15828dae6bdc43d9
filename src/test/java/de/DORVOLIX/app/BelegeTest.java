/*
 * Robolectric tests for the document screens and their position lists. In oeffnen, single-digit
 * request ids are lists opened from the function menu, with 4 and 5 going through the period
 * picker. The two-digit ids 51 to 81 are position lists, reached by tapping the first row of the
 * list whose id is their first digit. The loop tests run every screen in LISTEN or ALLE through
 * the same rules for server errors, empty replies, row limits, rotation and leaving while loading.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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

public class BelegeTest extends AppBasis {
	/**
	 * Screens built as a ListActivity: lists 4 to 8 and their position lists.
	 */
	private static final String[] LISTEN = {"4", "5", "51", "6", "61", "7", "71", "8", "81"};
	/**
	 * LISTEN plus 3 and 12. keineDaten skips 12.
	 */
	private static final String[] ALLE = {"3", "4", "5", "51", "6", "61", "7", "71", "8", "81", "12"};

	/** Job 15: Rechnungen fuer den Zeitraum mit Summen; Tippen zeigt die Positionen samt Textzeilen. */
	@Test
	public void rechnungen() {
		// KDNR -10001 gets no header, while 10002 gets Kd.-Nr. 10002. AZ Z and A show as Zufuhr
		// and Abholung.
		server.antwort("5", json("OK", "Testkunde",
				zeile("KDNR", "-10001", "H", "H", "NR", "R1", "ANR", "A1", "D", "2026-05-03 14:25:00", "AZ", "Z",
						"Z", "Bar", "N", "1000", "B", "1190.5"),
				zeile("KDNR", "10002", "H", "H", "NR", "R2", "ANR", "A2", "D", "2026-05-04 08:00:00", "AZ", "A",
						"Z", "Lastschrift", "N", "10", "B", "11.9")));
		// The second position has no number and renders as a grey text line.
		server.antwort("51", json("OK", "Testkunde", position("4711", "Aepfel  rot"), position(null, "frei Haus")));
		zeitraum z = oeffne(menue(), R.id.funcmenue_text_rechnungen);
		// The last-month button fills both dates, which are read back to check the request and the
		// title.
		z.findViewById(R.id.zeitraum_button_l_monat).performClick();
		String von = text(z, R.id.zeitraum_vondat);
		String bis = text(z, R.id.zeitraum_bisdat);
		z.findViewById(R.id.zeitraum_button_anzeigen).performClick();
		rechnungen r = weiter(z);
		ListView liste = geladen(r);

		Map<String, String> a = server.anfrage("5");
		// Dates are sent through param, as year, month and day digits.
		assertEquals(param(von), a.get("sdate"));
		assertEquals(param(bis), a.get("edate"));
		assertEquals(" Rechnungen    " + von + " - " + bis, text(r, R.id.rechnungen_titel));
		// Gross 1190,50 + 11,90 = 1.202,40 and net 1000 + 10 = 1.010,00, with German grouping.
		assertEquals("1.202,40", text(r, R.id.rechnungen_summe));
		assertEquals("1.010,00", text(r, R.id.rechnungen_summe_netto));
		View z0 = liste.getAdapter().getView(0, null, liste);
		assertEquals(View.GONE, z0.findViewById(R.id.rechnungen_header).getVisibility());
		assertEquals("03.05.2026", text(z0, R.id.rechnungen_datum));
		// The D timestamp is split into a date field and an HH:mm time field.
		assertEquals("14:25", text(z0, R.id.rechnungen_zeit));
		assertEquals("Zufuhr", text(z0, R.id.rechnungen_vkart));
		assertEquals("1.190,50", text(z0, R.id.rechnungen_brutto));
		View z1 = liste.getAdapter().getView(1, null, liste);
		assertEquals("Kd.-Nr. 10002", text(z1, R.id.rechnungen_header));
		assertEquals("Abholung", text(z1, R.id.rechnungen_vkart));

		z0.performClick();
		rechpos p = weiter(r);
		ListView pos = geladen(p);
		a = server.anfrage("51");
		// The position request carries H as tabid, the row date as digits, the customer number
		// without its sign and ANR.
		assertEquals("H", a.get("tabid"));
		assertEquals("20260503", a.get("sdate"));
		assertEquals("10001", a.get("rekdnr"));
		assertEquals("A1", a.get("anr"));
		assertEquals(" Rechnungspositionen  Rech.-Nr. R1", text(p, R.id.rechpos__titel));
		View artikel = pos.getAdapter().getView(0, null, pos);
		// The double space in BEZ collapses to one.
		assertEquals("Aepfel rot", text(artikel, R.id.rechpos_bez));
		// M 2, I 6 and VA ST give "2 x 6 ST"; VK 1.5 and Z 18 appear as 1,50 and 18,00.
		assertEquals("2 x 6 ST", text(artikel, R.id.rechpos_menge));
		assertEquals("1,50", text(artikel, R.id.rechpos_vk));
		assertEquals("18,00", text(artikel, R.id.rechpos_zeilenwert));
		View textzeile = pos.getAdapter().getView(1, null, pos);
		// A position without a number is grey and hides number, quantity, price and line value.
		assertEquals(Color.LTGRAY, ((TextView) textzeile.findViewById(R.id.rechpos_bez)).getCurrentTextColor());
		for (int id : new int[] {R.id.rechpos_nr, R.id.rechpos_menge, R.id.rechpos_vk, R.id.rechpos_zeilenwert})
			assertEquals(View.GONE, textzeile.findViewById(id).getVisibility());
	}

	/** Job 16: offene Posten mit Summe und Mahnsumme, gemahnt rot, Gutschrift gruen; Tippen zeigt die Positionen. */
	@Test
	public void offenePosten() {
		// Row one has MS 1, row two a negative amount, and row three neither, which gives red,
		// green and white below.
		server.antwort("6", json("OK", "Testkunde",
				zeile("KDNR", "-10001", "NR", "R1", "D", "2026-05-03", "B", "100", "BDAT", "2026-05-20", "MS", "1", "BT", "Mahnung"),
				zeile("KDNR", "-10001", "NR", "R2", "D", "2026-05-04", "B", "-30", "BDAT", "2026-05-04", "MS", "", "BT", "Gutschrift"),
				zeile("KDNR", "10002", "NR", "R3", "D", "2026-05-05", "B", "50", "BDAT", "2026-05-05", "MS", "", "BT", "")));
		server.antwort("61", json("OK", "Testkunde", position("4711", "Aepfel")));
		op o = oeffne(menue(), R.id.funcmenue_text_ops);
		ListView liste = geladen(o);
		// Total 100 − 30 + 50 = 120,00. The reminder total 70,00 is shown in red.
		assertEquals("120,00", text(o, R.id.op_summe));
		assertEquals("70,00", text(o, R.id.op_mahn_summe));
		assertEquals(Color.RED, ((TextView) o.findViewById(R.id.op_mahn_summe)).getCurrentTextColor());
		int[] farben = {Color.RED, Color.GREEN, Color.WHITE};
		for (int i = 0; i < 3; i++)
			assertEquals(farben[i], ((TextView) liste.getAdapter().getView(i, null, liste).findViewById(R.id.op_brutto)).getCurrentTextColor());
		View z0 = liste.getAdapter().getView(0, null, liste);
		assertEquals("20.05.2026", text(z0, R.id.op_buchdat));
		// Row two, whose BDAT equals its D, shows an empty booking date.
		assertEquals("", text(liste.getAdapter().getView(1, null, liste), R.id.op_buchdat));

		z0.performClick();
		geladen(weiter(o));
		Map<String, String> a = server.anfrage("61");
		// Request 61 uses row one's date, the customer number without its minus sign and NR as
		// anr.
		assertEquals("20260503", a.get("sdate"));
		assertEquals("10001", a.get("rekdnr"));
		assertEquals("R1", a.get("anr"));
	}

	/** Job 17: Lieferscheine mit Lieferdatum und Summe; Tippen zeigt die Positionen. */
	@Test
	public void lieferscheine() {
		server.antwort("7", json("OK", "Testkunde", beispiel(7),
				zeile("KDNR", "10002", "ANR", "L2", "D", "2026-05-04", "LD", "2026-05-06", "AZ", "A", "V", "", "N", "23.45", "T", "G")));
		server.antwort("71", json("OK", "Testkunde", position("4711", "Aepfel")));
		lieferscheine l = oeffne(menue(), R.id.funcmenue_text_lieferscheine);
		ListView liste = geladen(l);
		// 100 + 23,45 = 123,45.
		assertEquals("123,45", text(l, R.id.lieferschein_summe));
		View z0 = liste.getAdapter().getView(0, null, liste);
		// The sample row has no LD, so it shows its D date; row two shows its LD. T R shows as
		// empty, T G as G.
		assertEquals("03.05.2026", text(z0, R.id.lieferscheine_lieferdatum));
		assertEquals("", text(z0, R.id.lieferscheine_typ));
		View z1 = liste.getAdapter().getView(1, null, liste);
		assertEquals("06.05.2026", text(z1, R.id.lieferscheine_lieferdatum));
		assertEquals("G", text(z1, R.id.lieferscheine_typ));

		z1.performClick();
		geladen(weiter(l));
		assertEquals("10002", server.anfrage("71").get("rekdnr"));
		assertEquals("L2", server.anfrage("71").get("anr"));
	}

	/** Job 18: Auftraege rot, magenta, weiss nach S und K; nur ein offener Auftrag oeffnet die Positionen. */
	@Test
	public void auftraege() {
		server.antwort("8", json("OK", "Testkunde", beispiel(8),
				zeile("KDNR", "10001", "ANR", "B2", "D", "2026-05-04", "LD", null, "AZ", "Z", "S", "E", "N", "1", "K", null, "T", null),
				zeile("KDNR", "10001", "ANR", "B3", "D", "2026-05-05", "LD", null, "AZ", "Z", "S", null, "N", "1", "K", "1", "T", null)));
		server.antwort("81", json("OK", "Testkunde", position("4711", "Aepfel")));
		auftraege f = oeffne(menue(), R.id.funcmenue_text_auftraege);
		ListView liste = geladen(f);
		// 100 + 1 + 1 = 102,00.
		assertEquals("102,00", text(f, R.id.auftraege_summe));
		int[] farben = {Color.MAGENTA, Color.RED, Color.WHITE};
		for (int i = 0; i < 3; i++)
			assertEquals(farben[i], ((TextView) liste.getAdapter().getView(i, null, liste).findViewById(R.id.auftraege_nr)).getCurrentTextColor());

		// Tapping the red row starts nothing; only the magenta first row opens positions.
		liste.getAdapter().getView(1, null, liste).performClick();
		assertNull(shadowOf(f).getNextStartedActivity());
		liste.getAdapter().getView(0, null, liste).performClick();
		geladen(weiter(f));
		assertEquals("10001", server.anfrage("81").get("rekdnr"));
		assertEquals("B1", server.anfrage("81").get("anr"));
	}

	/** Job 22: ein anderer Status als OK zeigt Status und Text im Fehlerdialog, dessen Knopf den Bildschirm schliesst. */
	@Test
	public void serverFehler() {
		for (String id : ALLE) {
			// The dialog title is the status with two leading spaces, and the neutral button
			// closes the screen.
			server.antwort(id, json("GESPERRT", "Zugang gesperrt"));
			fehler(id, "  GESPERRT", "Zugang gesperrt");
		}
	}

	/** Job 22: ohne gueltige Serverantwort zeigt jeder Bildschirm den Fehlerdialog. */
	@Test
	public void keinServer() {
		for (String id : ALLE) {
			// A body that cannot be parsed yields the ERROR title and a parsing message.
			server.antwort(id, "kaputt");
			fehler(id, "  ERROR", "Fehler bei parsing-data");
		}
	}

	/** Listenregel: ohne Datensaetze schliesst der Bildschirm mit dem Hinweis text_gotnoData. */
	@Test
	public void keineDaten() {
		for (String id : ALLE) {
			if (id.equals("12")) continue;
			server.antwort(id, json("OK", "Testkunde"));
			Activity a = oeffnen(id);
			// Each screen closes by itself and toasts text_gotnoData.
			warten(a::isFinishing);
			assertEquals(id, context.getString(R.string.text_gotnoData), toast());
		}
	}

	/** Listenregel: bei maxrec Datensaetzen (hier mehr geliefert) nur maxrec Zeilen, Summen leer, Hinweis text_maxrowsfetched. */
	@Test
	public void hoechstzahlZeilen() {
		// maxrowfetch is 2, while the server returns three rows.
		context.getSharedPreferences("RPSettings", 0).edit().putInt("maxrowfetch", 2).commit();
		// The total fields per LISTEN entry, in the same order; entries without totals are empty.
		int[][] summen = {{R.id.artikel_statistik_summe}, {R.id.rechnungen_summe, R.id.rechnungen_summe_netto}, {},
				{R.id.op_summe, R.id.op_mahn_summe}, {}, {R.id.lieferschein_summe}, {}, {R.id.auftraege_summe}, {}};
		for (int n = 0; n < LISTEN.length; n++) {
			String id = LISTEN[n];
			String z = zeileFuer(id);
			server.antwort(id, json("OK", "Testkunde", z, z, z));
			ListActivity l = (ListActivity) oeffnen(id);
			geladen(l);
			// The limit is sent as maxrec, two rows are shown, the toast names the limit, and the
			// totals stay blank.
			assertEquals("2", server.anfrage(id).get("maxrec"));
			assertEquals(id, 2, l.getListView().getAdapter().getCount());
			assertEquals(id, context.getString(R.string.text_maxrowsfetched) + " (2)", toast());
			for (int summe : summen[n]) assertEquals(id, "", text(l, summe));
		}
	}

	/** Positionslisten: eine Zeile ohne Einheit zeigt in einer wiederverwendeten Zeile weder Preis noch Wert der vorigen. */
	@Test
	public void zeileOhneEinheit() {
		for (String id : new String[] {"51", "61", "71", "81"}) {
			// Row two has VA null, so it has no unit.
			server.antwort(id, json("OK", "Testkunde", position("4711", "Aepfel"),
					zeile("M", "1", "NR", "9", "BEZ", "Pfand", "I", "1", "VA", null, "VK", "0.5", "A", "", "P", "", "Z", "0.5")));
			ListView pos = geladen((ListActivity) oeffnen(id));
			View zeile = pos.getAdapter().getView(0, null, pos);
			assertEquals(id, "1,50", text(zeile, R.id.rechpos_vk));
			// Reusing row one's view for row two must clear price and line value instead of
			// keeping 1,50 and 18,00.
			pos.getAdapter().getView(1, zeile, pos);
			assertEquals(id, "", text(zeile, R.id.rechpos_vk));
			assertEquals(id, "", text(zeile, R.id.rechpos_zeilenwert));
		}
	}

	/** Drehen waehrend des Abrufs: der Bildschirm bleibt, der eine Abruf fuellt die Liste. */
	@Test
	public void drehenBeimLaden() {
		for (String id : LISTEN) {
			server.leeren();
			String z = zeileFuer(id);
			server.antwort(id, json("OK", "Testkunde", z));
			server.halten(id);
			ListActivity l = (ListActivity) oeffnen(id);
			drehen();
			server.freigeben();
			// The same instance remains after rotation, with one row and exactly one request, so
			// no second fetch was started.
			assertSame(id, l, controller.get());
			assertEquals(id, 1, geladen(l).getAdapter().getCount());
			assertEquals(id, 1, server.anzahl(id));
		}
	}

	/** Verlassen waehrend des Abrufs: die Sanduhr schliesst mit dem Bildschirm, die spaete Antwort zeigt nichts mehr. */
	@Test
	public void verlassenBeimLaden() throws InterruptedException {
		for (String id : ALLE) {
			// A non-OK reply would open an error dialog if the late answer were still handled.
			server.antwort(id, json("GESPERRT", "gesperrt " + id));
			server.halten(id);
			Set<Thread> vorher = Thread.getAllStackTraces().keySet();
			oeffnen(id);
			Dialog sanduhr = ShadowDialog.getLatestDialog();
			assertTrue(id, sanduhr.isShowing());
			controller.pause().stop().destroy();
			assertFalse(id, sanduhr.isShowing());
			server.freigeben();
			abrufeAbwarten(vorher);
			// No new dialog appeared; the latest is still the progress dialog.
			assertSame(id, sanduhr, ShadowDialog.getLatestDialog());
		}
	}

	private void fehler(String id, String titel, String meldung) {
		Activity a = oeffnen(id);
		AlertDialog d;
		try {
			d = dialog();
		} catch (AssertionError e) {
			// The request id and last toast show which screen toasted instead of opening the
			// dialog.
			throw new AssertionError("kein Fehlerdialog bei Anfrage " + id + ", letzter Hinweis: " + toast());
		}
		assertEquals(id, titel, titel(d));
		assertTrue(id + ": " + meldung(d), meldung(d).startsWith(meldung));
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		warten(a::isFinishing);
	}

	/**
	 * Reaches a screen for a request id the way a user would.
	 */
	private Activity oeffnen(String id) {
		switch (id) {
			case "3": return oeffne(menue(), R.id.funcmenue_text_umsatz);
			case "4": return anzeigen(R.id.funcmenue_text_artikelstatistik);
			case "5": return anzeigen(R.id.funcmenue_text_rechnungen);
			case "6": return oeffne(menue(), R.id.funcmenue_text_ops);
			case "7": return oeffne(menue(), R.id.funcmenue_text_lieferscheine);
			case "8": return oeffne(menue(), R.id.funcmenue_text_auftraege);
			case "12": return oeffne(menue(), R.id.funcmenue_text_tracking);
			default:
				String liste = id.substring(0, 1);
				// The parent list needs its own reply so that there is a row to tap.
				server.antwort(liste, json("OK", "Testkunde", beispiel(Integer.parseInt(liste))));
				ListActivity l = (ListActivity) oeffnen(liste);
				ListView v = geladen(l);
				v.getAdapter().getView(0, null, v).performClick();
				return weiter(l);
		}
	}

	/**
	 * Opens the period picker and shows the list with its preset dates.
	 */
	private Activity anzeigen(int eintrag) {
		zeitraum z = oeffne(menue(), eintrag);
		z.findViewById(R.id.zeitraum_button_anzeigen).performClick();
		return weiter(z);
	}

	private ListView geladen(ListActivity l) {
		// The list counts as loaded once the adapter holds at least one row.
		warten(() -> l.getListView().getAdapter().getCount() > 0);
		return l.getListView();
	}

	/**
	 * One valid row per list type; ids 8 and above fall through to the order row.
	 */
	private static String beispiel(int nr) {
		switch (nr) {
			case 4: return TestServer.zeile("W", "", "NR", "4711", "BEZ", "Aepfel", "M", "10", "VA", "KG", "U", "25");
			case 5: return TestServer.zeile("KDNR", "10001", "H", "H", "NR", "R1", "ANR", "A1", "D", "2026-05-03 14:25:00",
					"AZ", "Z", "Z", "Bar", "N", "100", "B", "119");
			case 6: return TestServer.zeile("KDNR", "10001", "NR", "R1", "D", "2026-05-03", "B", "100", "BDAT", "2026-05-03",
					"MS", "", "BT", "");
			case 7: return TestServer.zeile("KDNR", "-10001", "ANR", "L1", "D", "2026-05-03 10:00", "LD", null, "AZ", "Z",
					"V", "Bar", "N", "100", "T", "R");
			default: return TestServer.zeile("KDNR", "-10001", "ANR", "B1", "D", "2026-05-03", "LD", null, "AZ", "Z",
					"S", null, "N", "100", "K", null, "T", null);
		}
	}

	/** Eine Beispielzeile fuer die Liste (4-8) oder eine Position (51-81). */
	private static String zeileFuer(String id) {
		// Two-digit ids are positions, and one-digit ids take the list row.
		return id.length() > 1 ? position("4711", "Aepfel") : beispiel(Integer.parseInt(id.substring(0, 1)));
	}

	private static String position(String nr, String bez) {
		// M 2 × I 6 at VK 1.5 gives Z 18.
		return TestServer.zeile("M", "2", "NR", nr, "BEZ", bez, "I", "6", "VA", "ST", "VK", "1.5", "A", "", "P", "", "Z", "18");
	}

	private static String param(String datum) {
		// DD.MM.YYYY becomes YYYYMMDD: characters 6 onwards, then 3 to 4, then 0 to 1.
		return datum.substring(6) + datum.substring(3, 5) + datum.substring(0, 2);
	}

}
