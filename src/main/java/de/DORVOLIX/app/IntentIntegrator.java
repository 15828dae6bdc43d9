/*
 * Offers to install the barcode scanner app in a yes/no dialog. Yes opens the app's store page
 * through a market URI, and no just dismisses the dialog.
 */
package de.DORVOLIX.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Barcode-Scanner: fehlt die Scanner-App, wird gefragt, ob sie aus dem Store installiert werden soll.
 */
final class IntentIntegrator {
	private static final String SCANNER_PAKET = "com.google.zxing.client.android";

	private IntentIntegrator() {
	}

	static void initiateScan(final Activity activity, String title, String message, String yes, String no) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// startActivity throws ActivityNotFoundException if no installed app
						// handles this market URI.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PAKET)));
					}
				})
				.setNegativeButton(no, null)
				.show();
	}
}
