package de.DORVOLIX.app;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Der Teil des Hosts, den Robolectric nicht mitbringt: Geraete-ID, Klickton, Warten auf die
 * Hintergrund-Threads der Bildschirme.
 */
final class Geraet {
	private Geraet() {
	}

	/** ANDROID_ID setzen und R.raw.click beim MediaPlayer-Schatten anmelden. */
	static void einrichten(String androidId) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.click),
				new ShadowMediaPlayer.MediaInfo(25, 0));
	}

	/** Den Hauptthread abarbeiten, bis die Bedingung gilt (hoechstens zehn Sekunden). */
	static void warten(java.util.function.BooleanSupplier bedingung) {
		long ende = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (bedingung.getAsBoolean()) return;
			if (System.currentTimeMillis() > ende) throw new AssertionError("Zeitlimit beim Warten");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
