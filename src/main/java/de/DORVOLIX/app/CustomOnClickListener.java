package de.DORVOLIX.app;

import android.view.View;

/**
 * Klick auf eine Listenzeile: meldet die Zeile mit ihrer Position an den Callback der Liste.
 */
public class CustomOnClickListener implements View.OnClickListener {
	private final OnCustomClickListener callback;
	private final int position;

	public CustomOnClickListener(OnCustomClickListener callback, int position) {
		this.callback = callback;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		callback.OnCustomClick(v, position);
	}
}
