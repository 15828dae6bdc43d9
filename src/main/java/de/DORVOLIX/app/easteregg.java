package de.DORVOLIX.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Easter Egg: Logo und Copyright, aufgerufen per langem Klick auf den Versionstext im Hauptmenue.
 */
public class easteregg extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easteregg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		global.ClearLED(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		global.LEDLightOn(getApplicationContext());
	}
}
