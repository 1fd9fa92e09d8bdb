/*
 * Opens mail compose screens addressed to a support address and records email-list signups.
 * getPrimaryEmail reads the name of the first Google-type account. The email methods build
 * ACTION_SENDTO mailto intents with subjects taken from resources and launch them through a
 * chooser. email also assembles a diagnostic body and, when given a file, turns the intent into a
 * send intent that shares the file through a FileProvider. joinEmailList saves an object in the
 * background with the Parse SDK.
 */
package flyp.android.util.feature;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.parse.ParseObject;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.enums.CapType;
import flyp.android.logging.Log;
import flyp.android.pojo.Client;

import java.io.File;

public class EmailUtil {
	private static final String TAG = EmailUtil.class.getSimpleName();

	private static Log log = Log.getInstance();

	/**
	 * When there are no Google accounts, indexing [0] throws; that error, or any other failure, is
	 * logged and "" is returned.
	 */
	public static String getPrimaryEmail(Context context) {
		try {
			return AccountManager.get(context).getAccountsByType("com.google")[0].name;
		} catch (Throwable e) {
			log.e(TAG, e.getMessage());
		}
		return "";
	}

	public static void emailForMinutes(Context c) {
		Intent i = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", "support@helpdesk.example", null));
		i.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.email_minute_cap_title));
		c.startActivity(Intent.createChooser(i, "Send email..."));
	}

	/**
	 * Any cap type without a case of its own leaves the subject as "".
	 */
	public static void emailForSoloCapReached(Context c, CapType type) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
		String title = "";
		switch (type) {
			case UNLIMITED_MINUTES:
				title = c.getString(R.string.email_minute_cap_title);
				break;

			case UNLIMITED_SMS_MINUTES:
				title = c.getString(R.string.email_sms_minute_cap_title);
				break;

			case UNLIMITED_SMS:
				title = c.getString(R.string.email_sms_cap_title);
				break;

			default:
				break;
		}
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		c.startActivity(Intent.createChooser(i, "Send email..."));
	}


	public static void email(FlypApp app, Context c, @Nullable File f) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
		i.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.feedback_subject));
		String body = "";
		// Each try block stands alone, so a failure reading the MDN does not drop the version
		// lines. If getPackageInfo throws, the body keeps only the MDN line, and the USER FEEDBACK
		// header is missing too.
		try {
			body = "MDN: " + Client.getInstance().getAddress() + "\n";
		} catch (Throwable e) {
            Log.getInstance().e(TAG, "caught: " + e, e);
		}
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			body += "APP VERSION: " + info.versionName + "\n";
			body += "ANDROID VERSION: " + Build.VERSION.SDK_INT + "\n";
			body += "COUNTRY: " + Client.getInstance().getNumberCountryCode() + "\n\n";
			body += "USER FEEDBACK:\n\n";
		} catch (Throwable e) {
			Log.getInstance().e(TAG, "caught" + e, e);
		}
		i.putExtra(Intent.EXTRA_TEXT, body);
		// The attachment is optional; with no file, only subject and body are sent. Mail apps take
		// an attachment only from a send intent, as a content URI they are allowed to read.
		if (f != null) {
			// setType clears the intent's data, which removes the mailto recipient, so the address
			// is set again through EXTRA_EMAIL.
			i.setAction(Intent.ACTION_SEND).setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
			// The authority is the package name plus ".fileprovider". getUriForFile throws
			// IllegalArgumentException for a file outside the provider's configured paths.
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", f));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		c.startActivity(Intent.createChooser(i, "Send email..."));
	}

	/**
	 * Each call creates a new object, so calling again with the same email saves a duplicate
	 * entry. saveInBackground returns at once and reports no result here.
	 */
	public static void joinEmailList(String email, String country) {
		ParseObject emailListEntry = new ParseObject("FlypObject");
		emailListEntry.put("email", email);
		emailListEntry.put("country", country);
		emailListEntry.saveInBackground();
	}
}
