/*
 * Builds the page's native dialogs from one shared builder, which fixes the message, the OK button
 * and the cancel listener. Confirm and prompt add a refusing Cancel button, and prompt also adds a
 * text field.
 */
package com.midaria.baseplatform.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Native dialogs for the page's alert, confirm and prompt. Each reports its outcome once to
 * Result: true with the button that accepts, false with the one that refuses or on cancel.
 */
public class DialogCreater {
	private Activity mActivity;

	public interface Result {
		void gotResult(boolean isSucc, String value);
	}

	public DialogCreater(Activity activity) {
		this.mActivity = activity;
	}

	public void showAlert(String message, Result result) {
		builder(message, result, null).show();
	}

	public void showConfirm(String message, final Result result) {
		builder(message, result, null)
				.setNegativeButton(android.R.string.cancel, refuse(result))
				.show();
	}

	public void showPrompt(String message, String defaultValue, final Result result) {
		EditText input = new EditText(mActivity);
		input.setText(defaultValue);
		builder(message, result, input)
				.setNegativeButton(android.R.string.cancel, refuse(result))
				.setView(input)
				.show();
	}

	/**
	 * input is null for alert and confirm, so their OK reports a null value. For prompt, OK
	 * reports whatever text the field holds at the click: a default of 1 edited to 12 reports
	 * "12".
	 */
	private AlertDialog.Builder builder(String message, final Result result, final EditText input) {
		return new AlertDialog.Builder(mActivity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.gotResult(true, input == null ? null : input.getText().toString());
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.gotResult(false, null);
					}
				});
	}

	/**
	 * A Cancel click gives the same false, null outcome as cancelling with back, so Result cannot
	 * tell the two apart.
	 */
	private DialogInterface.OnClickListener refuse(final Result result) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.gotResult(false, null);
			}
		};
	}
}
