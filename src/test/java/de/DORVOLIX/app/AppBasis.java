package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Grundlage der Tests: Geraet wie beim Start, Testserver auf dem Port von basedataurl,
 * gespeicherte Zugangsdaten, und Wege durch die Bildschirme, wie main und funcmenue sie verbinden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public abstract class AppBasis {
	/** ANDROID_ID des Testgeraets; die ersten 7 Zeichen stehen in der Liste von funcmenue. */
	static final String ANDROID_ID = "1070252abcdef012";

	protected Context context;
	protected TestServer server;
	/** Steuerung der zuletzt mit weiter() aufgebauten Activity. */
	protected ActivityController<? extends Activity> controller;

	@Before
	public void vorbereiten() throws Exception {
		Geraet.einrichten(ANDROID_ID);
		context = RuntimeEnvironment.getApplication();
		server = TestServer.holen(Uri.parse(context.getString(R.string.basedataurl)).getPort());
		server.leeren();
		// gespeicherte Zugangsdaten; der Update-Check ist fuer heute schon gelaufen
		context.getSharedPreferences("RPSettings", 0).edit()
				.putString("kdnr", "10001").putString("pwd1", "geheim").putString("seccode", "4711")
				.putLong("lastupdatecheck", System.currentTimeMillis()).commit();
		global.funcrestrict = "";
		global.notifManager = null;
		global.beenden = false;
	}

	/** main starten und warten, bis die Sperrpruefung (999) angekommen ist. */
	protected main starteMain() {
		main m = Robolectric.buildActivity(main.class).setup().get();
		warten(() -> !global.funcrestrict.equals(""));
		return m;
	}

	/** Vom Hauptmenue ueber den Menue-Button ins Funktionsmenue. */
	protected funcmenue menue() {
		main m = starteMain();
		m.findViewById(R.id.main_button_menu).performClick();
		return weiter(m);
	}

	/** Die Activity, die von gestartet hat, aufbauen und anzeigen. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T weiter(Activity von) {
		Intent intent = shadowOf(von).getNextStartedActivity();
		assertNotNull("keine Activity gestartet", intent);
		try {
			Class<T> klasse = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(klasse, intent).setup();
			controller = c;
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Im Funktionsmenue den Eintrag antippen und den geoeffneten Bildschirm aufbauen. */
	protected <T extends Activity> T oeffne(funcmenue f, int eintrag) {
		f.findViewById(eintrag).performClick();
		return weiter(f);
	}

	protected void warten(BooleanSupplier bedingung) {
		Geraet.warten(bedingung);
	}

	/** Die seit vorher gestarteten Abruf-Threads der App ("Thread-n" oder ohne Namen) abwarten, dann den Hauptthread abarbeiten. */
	protected static void abrufeAbwarten(Set<Thread> vorher) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!vorher.contains(t) && (t.getName().isEmpty() || t.getName().startsWith("Thread-"))) t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Das Geraet zwischen hoch und quer drehen. */
	protected void drehen() {
		boolean quer = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(quer ? "+port" : "+land");
		controller.configurationChange();
	}

	/** Warten, bis ein Dialog (kein Fortschrittsdialog) offen ist, und ihn liefern. */
	protected AlertDialog dialog() {
		warten(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String meldung(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	protected static String titel(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Positiven Knopf des Dialogs druecken und den Hauptthread abarbeiten. */
	protected static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Artikelzeile wie in den Anfragen 1, 2 und 10. */
	protected static String artikel(String w, String nr, String bez, String inh, String va, String vk,
			String pi, String ihs, String ab, String bm) {
		return TestServer.zeile("W", w, "NR", nr, "BEZ", bez, "INH", inh, "VA", va, "VK", vk, "VKA", "0",
				"IHS", ihs, "PI", pi, "ORD", "N", "AB", ab, "BM", bm);
	}
}
