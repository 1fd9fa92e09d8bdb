/*
 * Builds and shows AppCompat alert dialogs for an activity through one lazily created shared
 * instance. The first showAlert shows an HTML message with a single OK button that can also finish
 * the activity, styles the buttons once the dialog appears, and returns the dialog. The second
 * shows plain text with optional yes and cancel buttons that report back through
 * AlertDialogListener with a caller-chosen result code. Neither shows anything when the activity
 * is already finishing.
 */
package flyp.android.util.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import flyp.android.R;
import flyp.android.activities.FlypActivity;

public class AlertDialogUtil {
	private static final String TAG = AlertDialogUtil.class.getSimpleName();

	private static AlertDialogUtil instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AlertDialogUtil getInstance() {
		if (instance == null) {
			instance = new AlertDialogUtil();
		}
		return instance;
	}

	private AlertDialogUtil() {
	}

	public interface AlertDialogListener {
		public void onPositivePressed(boolean positive, int resultCode);
	}

	/**
	 * Because the dialog is not cancelable, OK is its only way out; with fatal set, OK also
	 * finishes the activity. The dialog is returned even when it was never shown.
	 */
	public AlertDialog showAlert(final FlypActivity a, String title, String message, final boolean fatal) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a, R.style.AppCompatDialog)
				.setMessage(Html.fromHtml(message)).setTitle(title)
				.setCancelable(false)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (fatal) {
							a.finish();
						}
					}
				});
		final AlertDialog ad = builder.create();
		// Button styling waits for onShow, when the dialog's buttons exist and can be fetched with
		// getButton.
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(a.getResources().getColor(R.color.holo_blue_dark));
				ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);

				ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(a.getResources().getColor(R.color.holo_blue_dark));
				ad.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
			}
		});
		// Skipping show for a finishing activity avoids attaching a dialog window to an activity
		// that is going away.
		if (!a.isFinishing()) {
			ad.show();
		}
		return ad;
	}

	/**
	 * A null yes or cancel label leaves that button out, so passing both as null gives a
	 * non-cancelable dialog with no buttons. Both buttons call the listener with the same
	 * resultCode and differ only in the boolean, which lets one listener tell several dialogs
	 * apart.
	 */
	public void showAlert(final FlypActivity a, String title, String message,
			String yes, String cancel, final int resultCode,
			final AlertDialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a, R.style.AppCompatDialog)
				.setMessage(message).setTitle(title).setCancelable(false);
		if (yes != null) {
			builder.setPositiveButton(yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							listener.onPositivePressed(true, resultCode);
						}
					});
		}
		if (cancel != null) {
			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							listener.onPositivePressed(false, resultCode);
						}
					});
		}
		if (!a.isFinishing()) {
			builder.show();
		}
	}
}
