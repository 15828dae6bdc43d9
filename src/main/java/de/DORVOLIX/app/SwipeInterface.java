/*
 * Callbacks for a horizontal swipe on a view, one for each direction.
 */
package de.DORVOLIX.app;

import android.view.View;

interface SwipeInterface {
	
    	public void onRightToLeft(View v);
	public void onLeftToRight(View v);

}
