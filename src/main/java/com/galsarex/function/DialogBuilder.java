package com.galsarex.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Chainable two-button message dialog. style is the theme handed to AlertDialog.Builder (0 takes
 * the context's default dialog theme). A button click runs its listener, if any, and closes the
 * dialog. show() builds a new dialog from the current settings each time.
 */
public class DialogBuilder {
	private Context m_context;
	private int style;
	private String message = null;
	private String yesText = null, noText = null;
	private View.OnClickListener yesClick = null, noClick = null;
	private AlertDialog dialog = null;

	public DialogBuilder(Context context, int style) {
		this.m_context = context;
		this.style = style;
	}

	public DialogBuilder setMessage(String message) {
		this.message = message;
		return this;
	}

	public DialogBuilder setYesClick(String text, View.OnClickListener listener) {
		yesText = text;
		yesClick = listener;
		return this;
	}

	public DialogBuilder setNoClick(String text, View.OnClickListener listener) {
		noText = text;
		noClick = listener;
		return this;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context, style);
		builder.setMessage(message);
		if (yesText != null) {
			builder.setPositiveButton(yesText, new ButtonClick(yesClick));
		}
		if (noText != null) {
			builder.setNegativeButton(noText, new ButtonClick(noClick));
		}
		dialog = builder.create();
		dialog.show();
	}

	public void dismiss() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// the window may already be gone with its activity
		}
	}

	private class ButtonClick implements DialogInterface.OnClickListener {
		View.OnClickListener listener;

		ButtonClick(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			if (listener != null) {
				listener.onClick(((AlertDialog) d).getButton(which));
			}
		}
	}
}
