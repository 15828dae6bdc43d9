/*
 * Tests the date-range screen zeitraum as opened from two menu entries. From article statistics,
 * the latest allowed date is yesterday and grouping is offered. From invoices, the latest allowed
 * date is today and grouping is hidden. The tests cover the six quick-range buttons, the error
 * dialog for invalid from/to choices, and the request 4 parameters and list shown for the
 * statistics.
 */
package de.DORVOLIX.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ZeitraumTest extends AppBasis {

	/** Job 14: Artikelstatistik fuer den Zeitraum bis gestern, ohne Gruppierung; Tippen zeigt den Artikel ohne Bestellung. */
	@Test
	public void artikelstatistik() {
		// The first row has group Obst and the second has none. Their U values 25 and 1209.5 add
		// up to the sum 1.234,50.
		server.antwort("4", TestServer.json("OK", "Testkunde",
				TestServer.zeile("W", "Obst", "NR", "4711", "BEZ", "Aepfel", "M", "10", "VA", "KG", "U", "25"),
				TestServer.zeile("W", "", "NR", "4712", "BEZ", "Birnen", "M", "4", "VA", "ST", "U", "1209.5")));
		zeitraum z = oeffne(menue(), R.id.funcmenue_text_artikelstatistik);
		assertEquals(" Artikelstatistik", z.getTitle().toString());
		CheckBox gruppieren = z.findViewById(R.id.zeitraum_gruppieren);
		// Grouping starts on. Clicking turns it off, so the group parameter is sent empty.
		assertTrue(gruppieren.isChecked());
		gruppieren.performClick();
		z.findViewById(R.id.zeitraum_button_anzeigen).performClick();
		artikel_statistik s = weiter(z);
		ListView liste = s.getListView();
		warten(() -> liste.getAdapter().getCount() == 2);

		Calendar gestern = Calendar.getInstance();
		gestern.add(Calendar.DATE, -1);
		Map<String, String> a = server.anfrage("4");
		// Both dates default to yesterday and are sent as yyyyMMdd.
		assertEquals(tag(gestern, "yyyyMMdd"), a.get("sdate"));
		assertEquals(tag(gestern, "yyyyMMdd"), a.get("edate"));
		assertEquals("", a.get("group"));
		assertEquals("Testkunde", s.getTitle().toString());
		assertEquals(" Artikelstatistik    " + tag(gestern, "dd.MM.yyyy") + " - " + tag(gestern, "dd.MM.yyyy"),
				text(s, R.id.artikel_statistik_titel));
		assertEquals("1.234,50", text(s, R.id.artikel_statistik_summe));
		View zeile = liste.getAdapter().getView(0, null, liste);
		assertEquals("Obst", text(zeile, R.id.artikel_statitik_header));
		assertEquals("10 KG", text(zeile, R.id.artikel_statistik_menge));
		assertEquals("25,00", text(zeile, R.id.artikel_statistik_umsatz));
		// The second row has no group, so its header is hidden.
		assertEquals(View.GONE, liste.getAdapter().getView(1, null, liste).findViewById(R.id.artikel_statitik_header).getVisibility());

		zeile.performClick();
		artikel_info_bestellung i = weiter(s);
		assertEquals("Aepfel", text(i, R.id.artikel_zi_bez));
		// 25 for 10 KG gives an average of 2,50 per unit.
		assertEquals("\u2205 2,50   ", text(i, R.id.artikel_zi_pro_va));
		// Opened from the statistics, the ordering controls and these three buttons stay hidden.
		for (int id : new int[] {R.id.linearLayout_bestellung, R.id.artikel_zi_button_prodinfo,
				R.id.artikel_zi_button_ihs, R.id.artikel_zi_button_ab})
			assertEquals(View.GONE, i.findViewById(id).getVisibility());
	}

	/** zeitraum: die sechs Zeitraum-Knoepfe, ab heute gerechnet (Aufruf aus Rechnungen, Hoechstdatum heute). */
	@Test
	public void zeitraumKnoepfe() {
		zeitraum z = oeffne(menue(), R.id.funcmenue_text_rechnungen);
		assertEquals(" Rechnungen", z.getTitle().toString());
		assertEquals(View.GONE, z.findViewById(R.id.zeitraum_gruppieren).getVisibility());
		Calendar heute = Calendar.getInstance();
		Calendar montag = (Calendar) heute.clone();
		while (montag.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) montag.add(Calendar.DATE, -1);
		Calendar vormontag = (Calendar) montag.clone();
		vormontag.add(Calendar.DATE, -7);
		Calendar vorsonntag = (Calendar) montag.clone();
		vorsonntag.add(Calendar.DATE, -1);
		Calendar erster = (Calendar) heute.clone();
		erster.set(Calendar.DAY_OF_MONTH, 1);
		Calendar letzterVormonat = (Calendar) erster.clone();
		// Going one day back from the 1st gives the last day of last month, and setting day 1 then
		// gives its first day. This also works across a change of year.
		letzterVormonat.add(Calendar.DATE, -1);
		Calendar ersterVormonat = (Calendar) letzterVormonat.clone();
		ersterVormonat.set(Calendar.DAY_OF_MONTH, 1);
		int jahr = heute.get(Calendar.YEAR);

		knopf(z, R.id.zeitraum_button_l_woche, tag(vormontag, "dd.MM.yyyy"), tag(vorsonntag, "dd.MM.yyyy"));
		knopf(z, R.id.zeitraum_button_d_woche, tag(montag, "dd.MM.yyyy"), tag(heute, "dd.MM.yyyy"));
		knopf(z, R.id.zeitraum_button_l_monat, tag(ersterVormonat, "dd.MM.yyyy"), tag(letzterVormonat, "dd.MM.yyyy"));
		knopf(z, R.id.zeitraum_button_d_monat, tag(erster, "dd.MM.yyyy"), tag(heute, "dd.MM.yyyy"));
		// Last year always runs from 01.01. to 31.12. This year ends today.
		knopf(z, R.id.zeitraum_button_l_jahr, "01.01." + (jahr - 1), "31.12." + (jahr - 1));
		knopf(z, R.id.zeitraum_button_d_jahr, "01.01." + jahr, tag(heute, "dd.MM.yyyy"));
	}

	/** zeitraum: Von nach Bis, Bis nach dem Hoechstdatum (gestern bzw. heute), Bis vor Von werden abgewiesen. */
	@Test
	public void zeitraumPruefungen() {
		Calendar heute = Calendar.getInstance();
		Calendar gestern = (Calendar) heute.clone();
		gestern.add(Calendar.DATE, -1);
		Calendar vorgestern = (Calendar) heute.clone();
		vorgestern.add(Calendar.DATE, -2);
		Calendar morgen = (Calendar) heute.clone();
		morgen.add(Calendar.DATE, 1);

		zeitraum z = oeffne(menue(), R.id.funcmenue_text_artikelstatistik);
		// Both dates start at yesterday. A to-date of today is past the latest date, a from-date
		// of today lies after the to-date, and a to-date of the day before yesterday lies before
		// the from-date. Each choice is rejected and the old dates stay.
		waehlen(z, R.id.zeitraum_bisdat, heute, R.string.text_date_error2);
		waehlen(z, R.id.zeitraum_vondat, heute, R.string.text_date_error1);
		waehlen(z, R.id.zeitraum_bisdat, vorgestern, R.string.text_date_error3);
		assertEquals(tag(gestern, "dd.MM.yyyy"), text(z, R.id.zeitraum_vondat));
		assertEquals(tag(gestern, "dd.MM.yyyy"), text(z, R.id.zeitraum_bisdat));
		// Moving the from-date earlier is accepted.
		waehlen(z, R.id.zeitraum_vondat, vorgestern, 0);
		assertEquals(tag(vorgestern, "dd.MM.yyyy"), text(z, R.id.zeitraum_vondat));

		zeitraum r = oeffne(menue(), R.id.funcmenue_text_rechnungen);
		// For invoices the to-date starts at today. Today and yesterday are accepted, but tomorrow
		// is not.
		assertEquals(tag(heute, "dd.MM.yyyy"), text(r, R.id.zeitraum_bisdat));
		waehlen(r, R.id.zeitraum_bisdat, morgen, R.string.text_date_error2b);
		waehlen(r, R.id.zeitraum_bisdat, gestern, 0);
		assertEquals(tag(gestern, "dd.MM.yyyy"), text(r, R.id.zeitraum_bisdat));
		waehlen(r, R.id.zeitraum_bisdat, heute, 0);
		assertEquals(tag(heute, "dd.MM.yyyy"), text(r, R.id.zeitraum_bisdat));
	}

	private void knopf(zeitraum z, int knopf, String von, String bis) {
		z.findViewById(knopf).performClick();
		assertEquals(von, text(z, R.id.zeitraum_vondat));
		assertEquals(bis, text(z, R.id.zeitraum_bisdat));
	}

	private void waehlen(zeitraum z, int feld, Calendar c, int fehler) {
		z.findViewById(feld).performClick();
		// The picker is the newest dialog, just opened by the click.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		warten(() -> !d.isShowing());
		// With no error expected, the picker is still the latest alert, so no error dialog came
		// after it.
		if (fehler == 0) {
			assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
			return;
		}
		AlertDialog f = dialog();
		// The error title has two leading spaces. The neutral button closes the dialog.
		assertEquals("  Fehler", titel(f));
		assertEquals(context.getString(fehler), meldung(f));
		f.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	private static String tag(Calendar c, String format) {
		// The pattern sets the form: dd.MM.yyyy for the screen and yyyyMMdd for request
		// parameters.
		return new SimpleDateFormat(format).format(c.getTime());
	}

}
