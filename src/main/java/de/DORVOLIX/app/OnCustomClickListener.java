/*
 * Callback that receives a clicked view and its list row position.
 */
package de.DORVOLIX.app;

import android.view.View;

public interface OnCustomClickListener {
	public void OnCustomClick(View v, int position);
}
