/*
 * Checks the pure helpers of global, the shared object inherited from AppBasis: German number
 * formats, classifying a search term, lead-time text, date and contact parsing, and defaults
 * restored from the "RPSettings" preferences. Each test calls a helper directly with literal
 * inputs and compares exact strings or fields, so no screen is started.
 */
package de.DORVOLIX.app;

import android.content.SharedPreferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GlobalTest extends AppBasis {

	/** Regel: Zahlen, Preise, Inhalte und Umsaetze im deutschen Format, Null und "null" leer. */
	@Test
	public void formate() {
		// The thousands separator is a dot and the decimal mark a comma, and two decimals are
		// padded, so 1234.5 becomes 1.234,50.
		assertEquals("1.234,50", global.format2fValue("1234.5"));
		// Zero and the literal text "null" both become an empty string, while a non-numeric marker
		// such as "k.A." passes through unchanged.
		assertEquals("", global.format2fValue("0"));
		assertEquals("", global.format2fValue("null"));
		assertEquals("k.A.", global.format2fValue("k.A."));

		// Prices are padded to two decimals, but a third decimal digit is kept, as 1234.567 shows.
		assertEquals("2,50", global.format2Price("2.5"));
		assertEquals("3,00", global.format2Price("3"));
		assertEquals("1.234,567", global.format2Price("1234.567"));
		assertEquals("", global.format2Price("0"));
		assertEquals("", global.format2Price("null"));

		// Whole contents get no decimals at all, so 5 stays 5 and 1250 gets only the group dot,
		// while 0.125 keeps all three decimals.
		assertEquals("5", global.format2Inh("5"));
		assertEquals("1.250", global.format2Inh("1250"));
		assertEquals("12,50", global.format2Inh("12.5"));
		assertEquals("0,125", global.format2Inh("0.125"));
		assertEquals("", global.format2Inh("0"));
		assertEquals("", global.format2Inh("null"));

		// Unlike the other formats, turnover shows zero as 0,00 rather than blank and keeps the
		// minus sign of negative values.
		assertEquals("0,00", global.format2umsatz("0"));
		assertEquals("-98.765,40", global.format2umsatz("-98765.4"));
		assertEquals("", global.format2umsatz("null"));
		assertEquals("x", global.format2umsatz("x"));
	}

	/** Regel: Suchbegriff als Artikelnummer (A), EAN (E) oder Text (T). */
	@Test
	public void konditionstyp() {
		// Seven digits still count as an article number and eight digits as an EAN, so the
		// boundary lies between 9999999 and 10000000; zero, negatives and words fall back to T.
		assertEquals("A", global.Condtype("1"));
		assertEquals("A", global.Condtype("9999999"));
		assertEquals("E", global.Condtype("10000000"));
		assertEquals("E", global.Condtype("4006381333931"));
		assertEquals("T", global.Condtype("0"));
		assertEquals("T", global.Condtype("-12"));
		assertEquals("T", global.Condtype("Brot"));
	}

	/** Regel: Bestellvorlauf in Stunden an Werktagen oder Tagen, Einzahl bei T01. */
	@Test
	public void bestellvorlauf() {
		// The first letter picks the unit and the two digits after it give the number without its
		// leading zero; the unknown letter X yields only the number, and an empty code yields
		// null.
		assertEquals("Bestellvorlauf: 8 Stunden (an Werktagen)", global.getorderleadtime(context, "S08"));
		assertEquals("Bestellvorlauf: 12 Stunden (an Werktagen)", global.getorderleadtime(context, "S12"));
		assertEquals("Bestellvorlauf: 1 Tag", global.getorderleadtime(context, "T01"));
		assertEquals("Bestellvorlauf: 2 Tage", global.getorderleadtime(context, "T02"));
		assertEquals("Bestellvorlauf: 5", global.getorderleadtime(context, "X05"));
		assertNull(global.getorderleadtime(context, ""));
	}

	/** Regel: Datum und Uhrzeit aus der Datenbank, Zaehlen, Kontakt in Name und Nummer zerlegen. */
	@Test
	public void texthilfen() {
		// The timestamp is split at the space: the date part is reordered to day.month.year and
		// the time part is cut to hours and minutes.
		assertEquals("07.03.2024", global.getDBDate("2024-03-07 12:34:56.000"));
		assertEquals("12:34", global.getDBTime("2024-03-07 12:34:56.000"));
		// count returns the number of separators, not of fields, so "1;2;;3" gives 3 and a string
		// without any separator gives 0.
		assertEquals(3, global.count("1;2;;3", ";"));
		assertEquals(0, global.count("123", ";"));
		// extractNameNumber returns nothing and instead splits at the newline into the shared
		// SettingTelName and SettingTelNumber fields.
		global.extractNameNumber("Verkauf\n0211123457");
		assertEquals("Verkauf", global.SettingTelName);
		assertEquals("0211123457", global.SettingTelNumber);
	}

	/** Regel: Vorgaben ohne gespeicherte Einstellungen. */
	@Test
	public void einstellungenSpeichern() {
		SharedPreferences prefs = context.getSharedPreferences("RPSettings", 0);
		// commit writes synchronously, so restoreSettings sees the values. A name with no number
		// and an abhzufselect of -1 must both give way to the defaults asserted below.
		prefs.edit().clear().putString("telname", "Ohne Nummer").putInt("abhzufselect", -1).commit();
		global.restoreSettings(context);
		assertEquals(4000, global.SettingMaxRowFetch);
		assertEquals(1, global.SettingClickSound);
		assertEquals(1, global.SettingVibrate);
		assertEquals(0, global.SettingDisplayWakeOff);
		assertEquals("Zentrale", global.SettingTelName);
		assertEquals("0211123456", global.SettingTelNumber);
		assertEquals(0, global.SettingAbhzufSelect);
		assertEquals("N", global.SettingKdGroup);
		assertEquals("", global.SettingKdnr);
		assertEquals(0, global.lastUpdateCheck);

	}
}
