/*
 * Starts main under Robolectric with a fixed device ID, lets the background checks run for about
 * 1.5 seconds, then prints the window's visible texts and saves a PNG of it to target/start.png.
 * The de-rDE qualifier selects the German resources, and native graphics mode renders real pixels
 * for the picture.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start der App in ihrem Host Robolectric (README: start.sh): startet main, gibt die Texte des
 * Bildschirms aus und schreibt ein Bildschirmfoto nach target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// This setup must run before the activity is built, so that ANDROID_ID and the click sound
		// exist when main starts.
		Geraet.einrichten("a1b2c3d4e5f60718");
		final Activity hauptmenue = Robolectric.buildActivity(main.class).setup().get();
		// checkRestrict und checkUpdate laufen im Hintergrund; kurz auf ihre Ergebnisse warten
		final long bis = System.currentTimeMillis() + 1500;
		// The condition depends only on time, so warten keeps idling the main looper for the full
		// 1.5 seconds instead of returning early.
		Geraet.warten(() -> System.currentTimeMillis() > bis);

		View fenster = hauptmenue.getWindow().getDecorView();
		System.out.println("== " + hauptmenue.getTitle());
		texte(fenster);
		// The bitmap takes the window's size after setup, and draw renders the whole view tree
		// into it. The path is relative to the working directory, and FileOutputStream fails if
		// target does not exist.
		Bitmap bild = Bitmap.createBitmap(fenster.getWidth(), fenster.getHeight(), Bitmap.Config.ARGB_8888);
		fenster.draw(new Canvas(bild));
		File datei = new File("target/start.png");
		try (FileOutputStream aus = new FileOutputStream(datei)) {
			bild.compress(Bitmap.CompressFormat.PNG, 100, aus);
		}
		System.out.println("Bildschirmfoto: " + datei.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first and skips invisible or gone views together with their
	 * children. It prints every TextView with text, buttons included, and marks disabled ones with
	 * "(aus)".
	 */
	private static void texte(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println((v.isEnabled() ? "" : "(aus) ") + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texte(((ViewGroup) v).getChildAt(i));
	}
}
