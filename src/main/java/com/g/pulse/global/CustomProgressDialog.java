/*
 * Builds a centered progress dialog that the user cannot cancel, from layout resources, and keeps
 * the most recently built dialog in a static field that the other methods act on. Each create call
 * makes a new instance and returns it rather than configuring the receiver, so callers must use
 * the returned dialog. setMessage, setTitile and Customdismiss work on that static dialog, not on
 * this. Any focus change starts the frame animation set as the loading image's background.
 */
package com.g.pulse.global;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.g.pulse.R;

public class CustomProgressDialog extends Dialog {

	/**
	 * Shared by all instances and replaced by every create call, so setMessage and Customdismiss
	 * always reach the latest dialog built.
	 */
	private static CustomProgressDialog progressDialog = null;

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomProgressDialog create(Context context) {

		progressDialog = new CustomProgressDialog(context,
				R.style.CustomProgressDialog);
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		progressDialog.setCancelable(false);

		return progressDialog;
	}

	public CustomProgressDialog create(Context context, int _dev) {

		progressDialog = new CustomProgressDialog(context,
				R.style.CustomProgressDialog);

		// A negative _dev selects the plain layout. Values 0, 1 and 2 choose the image shown in
		// imageViewDev. Any larger value uses the second layout but leaves its image as the layout
		// defines it.
		if (_dev >= 0) {
			progressDialog.setContentView(R.layout.custom_progress_dialog2);

			ImageView iv = (ImageView) progressDialog
					.findViewById(R.id.imageViewDev);
			ImageView view = (ImageView) progressDialog
					.findViewById(R.id.loading_im);

			if (_dev == 0) {
				iv.setImageDrawable(context.getResources().getDrawable(
						R.drawable.cs));
			} else if (_dev == 1) {
				iv.setImageDrawable(context.getResources().getDrawable(
						R.drawable.hr));
			} else if (_dev == 2) {
				iv.setImageDrawable(context.getResources().getDrawable(
						R.drawable.al));
			}

		} else {
			progressDialog.setContentView(R.layout.custom_progress_dialog);
		}
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		progressDialog.setCancelable(false);

		return progressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Null until some create call has run.
		if (progressDialog == null) {
			return;
		}

		// Runs on focus loss as well as gain. It requires the current layout to have loading_im
		// with an AnimationDrawable background, or the cast fails.
		ImageView imageView = (ImageView) progressDialog
				.findViewById(R.id.loading_im);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	/**
	 * 
	 * [Summary] setTitile 標題
	 * 
	 * @param strTitle
	 * @return
	 * 
	 */
	public CustomProgressDialog setTitile(String strTitle) {
		return progressDialog;
	}

	/**
	 * 
	 * [Summary] setMessage 提示內容
	 * 
	 * @param strMessage
	 * @return
	 * 
	 */
	public CustomProgressDialog setMessage(String strMessage) {
		// If the current layout has no loading_tv view, the message is skipped without an error.
		TextView tvMsg = (TextView) progressDialog
				.findViewById(R.id.loading_tv);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return progressDialog;
	}

	public void Customdismiss() {

		progressDialog.dismiss();

	}

}
