package de.DORVOLIX.app;

import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

		m.findViewById(R.id.main_button_ende).performClick();
		assertTrue(m.isFinishing());
		assertTrue(global.beenden);

		context.getSharedPreferences("RPSettings", 0).edit().putString("seccode", "").commit();
		main ohneCode = starteMain();
		assertFalse(ohneCode.findViewById(R.id.main_button_menu).isEnabled());
	}
}
