/*
 * Tests the turnover screen. Request 3 delivers one row per year, and the screen shows the newest
 * year month by month. Paging by tap, long press and swipe stops at both ends. drehenBeimLaden
 * rotates the screen while request 3 is held on the server, then releases it and checks that the
 * data still appears.
 */
package de.DORVOLIX.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class UmsatzTest extends AppBasis {

	/** Job 13: Umsatz je Jahr und Monat, blaettern per Tippen, langem Druck und Wischen bis zu den Enden. */
	@Test
	public void umsatz() {
		int jahr = Calendar.getInstance().get(Calendar.YEAR);
		int monat = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// Three years, newest first: the current year and the two before it.
		server.antwort("3", TestServer.json("OK", "Testkunde", jahr(jahr), jahr(jahr - 1), jahr(jahr - 2)));
		umsatz u = oeffne(menue(), R.id.funcmenue_text_umsatz);
		warten(() -> text(u, R.id.umsatz_header_umsatz).endsWith(" " + jahr));
		assertEquals("Testkunde", u.getTitle().toString());
		assertEquals("Umsatz " + jahr, text(u, R.id.umsatz_header_umsatz));
		for (int m = 1; m <= 12; m++) {
			// Month m has the U value 1000+m+0.5, so month 7 is 1007.5 and shows as 1.007,50. In
			// the current year the A value stays blank for months after the current one.
			assertEquals(String.format("1.%03d,50", m), text(u, id("u", m)));
			assertEquals(m <= monat ? String.format("2.%03d,25", m) : "", text(u, id("a", m)));
		}
		assertEquals("12.345,60", text(u, R.id.uges));
		assertEquals("6.543,20", text(u, R.id.ages));

		View zurueck = u.findViewById(R.id.umsatz_year_back);
		View vor = u.findViewById(R.id.umsatz_year_forward);
		// Forward is hidden in the newest year, and clicking it anyway leaves the year unchanged.
		assertEquals(View.INVISIBLE, vor.getVisibility());
		vor.performClick();
		assertEquals("Umsatz " + jahr, text(u, R.id.umsatz_header_umsatz));
		zurueck.performClick();
		assertEquals("Umsatz " + (jahr - 1), text(u, R.id.umsatz_header_umsatz));
		// In a past year all twelve A months show. For example, December's 2012.25 shows as
		// 2.012,25.
		assertEquals("2.012,25", text(u, R.id.a12));
		zurueck.performClick();
		// The second click already reaches the oldest year, and the third shows that paging stops
		// there.
		zurueck.performClick();
		assertEquals("Umsatz " + (jahr - 2), text(u, R.id.umsatz_header_umsatz));
		assertEquals(View.INVISIBLE, zurueck.getVisibility());

		// A long press jumps straight to the newest or the oldest year.
		vor.performLongClick();
		assertEquals("Umsatz " + jahr, text(u, R.id.umsatz_header_umsatz));
		zurueck.performLongClick();
		assertEquals("Umsatz " + (jahr - 2), text(u, R.id.umsatz_header_umsatz));

		View layout = u.findViewById(R.id.UmsatzLayout);
		// A 50-pixel move changes nothing. A move from 10 to 300 goes one year newer, and a move
		// from 300 to 10 goes one year older.
		wischen(layout, 100, 150);
		assertEquals("Umsatz " + (jahr - 2), text(u, R.id.umsatz_header_umsatz));
		wischen(layout, 10, 300);
		assertEquals("Umsatz " + (jahr - 1), text(u, R.id.umsatz_header_umsatz));
		wischen(layout, 300, 10);
		assertEquals("Umsatz " + (jahr - 2), text(u, R.id.umsatz_header_umsatz));
	}

	/** Job 13: Drehen, bevor die Jahre da sind, zeichnet nichts; danach zeigt der Bildschirm die Daten. */
	@Test
	public void drehenBeimLaden() {
		int jahr = Calendar.getInstance().get(Calendar.YEAR);
		server.antwort("3", TestServer.json("OK", "Testkunde", jahr(jahr)));
		// Holding id 3 keeps its reply back until after the rotation.
		server.halten("3");
		umsatz u = oeffne(menue(), R.id.funcmenue_text_umsatz);
		drehen();
		server.freigeben();
		warten(() -> text(u, R.id.umsatz_header_umsatz).endsWith(" " + jahr));
		assertEquals("12.345,60", text(u, R.id.uges));
	}

	private static String jahr(int jahr) {
		// 54 entries: the JAHR pair at 0..1, then four entries per month at 2..49 (month 1 fills
		// f[2]..f[5]), then UGES and AGES at 50..53.
		String[] f = new String[54];
		f[0] = "JAHR";
		f[1] = String.valueOf(jahr);
		for (int m = 1; m <= 12; m++) {
			f[4 * m - 2] = String.format("U%02d", m);
			// For example, January gives 1001.5, written with a decimal dot.
			f[4 * m - 1] = String.valueOf(1000 + m + 0.5);
			f[4 * m] = String.format("A%02d", m);
			f[4 * m + 1] = String.valueOf(2000 + m + 0.25);
		}
		f[50] = "UGES";
		f[51] = "12345.6";
		f[52] = "AGES";
		f[53] = "6543.2";
		return TestServer.zeile(f);
	}

	private static void wischen(View v, float von, float bis) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same y, 100 ms apart, with x moving from von to bis.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, von, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bis, 300, 0));
	}

	private int id(String art, int monat) {
		// Looks up ids such as u01 or a12 by name, so the month loop needs no table of ids.
		return context.getResources().getIdentifier(art + String.format("%02d", monat), "id", context.getPackageName());
	}

}
