package com.g.pulse.global;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds and shows the app's standard dialogs. A null listener only closes the dialog.
 */
public class DialogCreater {

	/**
	 * OK runs ok; cancel runs cancel, or only closes the dialog when cancel is null.
	 */
	public static AlertDialog createConfirmDialog(Context context, String title, String message,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, cancel).show();
	}

	public static ProgressDialog createProgressSpinnerDialog(Context context, String title, String message) {
		return ProgressDialog.show(context, title, message);
	}

	/**
	 * A message with a single button labelled okText.
	 */
	public static AlertDialog createExplainDialog(Context context, String title, String message,
			String okText, DialogInterface.OnClickListener ok) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, ok).show();
	}
}
