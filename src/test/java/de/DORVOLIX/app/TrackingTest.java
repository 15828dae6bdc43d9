/*
 * Checks the tracking screen opened from funcmenue. Request 12 returns either coordinates, which
 * appear as camera and marker on the map fragment's text view, or plain text, which appears as a
 * toast. An unlisted device gets no tracking entry. The map view's text lists map type, camera
 * position and markers, so the test can read the map state as a string.
 */
package de.DORVOLIX.app;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static de.DORVOLIX.app.TestServer.json;
import static de.DORVOLIX.app.TestServer.zeile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends AppBasis {

	/** Job 19: Fahrzeugposition als Marker, Tippen darauf schaltet die Satellitenansicht; Klartext als Hinweis. */
	@Test
	public void lieferverfolgung() {
		// Starts from the normal map so that the tap on the marker visibly switches it to
		// satellite.
		global.showMapSatellite = false;
		server.antwort("12", json("OK", "Testkunde", zeile("ANTWORT", "B:51.5 L:7.25")));
		funcmenue f = menue();
		assertEquals(View.VISIBLE, f.findViewById(R.id.funcmenu_Layout_Maps).getVisibility());
		tracking t = oeffne(f, R.id.funcmenue_text_tracking);
		TextView karte = (TextView) t.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// The reply arrives asynchronously. The marker line shows that the map has been filled.
		warten(() -> karte.getText().toString().contains("Marker"));
		assertNotNull(server.anfrage("12"));
		assertEquals("Karten - Lieferverfolgung", t.getTitle().toString());
		// B:51.5 L:7.25 becomes latitude 51.5 and longitude 7.25, with camera zoom 13.0 and one
		// marker at the same point.
		assertEquals("Karte\n51.5, 7.25  Zoom 13.0\nMarker 51.5, 7.25", karte.getText().toString());
		karte.performClick();
		assertTrue(global.showMapSatellite);
		assertTrue(karte.getText().toString().startsWith("Satellit\n"));

		server.antwort("12", json("OK", "Testkunde", zeile("ANTWORT", "Fahrzeug steht im Depot")));
		// The satellite setting kept in global carries over, so this map shows Satellit with no
		// camera or marker after a text reply.
		tracking t2 = oeffne(f, R.id.funcmenue_text_tracking);
		warten(() -> "Fahrzeug steht im Depot".equals(toast()));
		assertEquals("Satellit", ((TextView) t2.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString());
	}

	/** Job 19: auf einem nicht gelisteten Geraet fehlt der Eintrag Lieferverfolgung. */
	@Test
	public void nurGelisteteGeraete() {
		Geraet.einrichten("9999999abcdef012");
		funcmenue f = menue();
		assertEquals(View.GONE, f.findViewById(R.id.funcmenu_Layout_Maps).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.funcmenue_header_maps).getVisibility());
		f.findViewById(R.id.funcmenue_text_tracking).performClick();
		// No activity was started, which shows that tapping the hidden entry does nothing.
		assertNull(shadowOf(f).getNextStartedActivity());
	}
}
