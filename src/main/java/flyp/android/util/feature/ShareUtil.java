/*
 * Launches share choosers carrying invitation text. onShareClick picks a subject and body
 * depending on whether the client's number is US or the build is Flex. It then looks up apps that
 * accept plain-text sends and adds tailored intents for those whose package name contains one of
 * three substrings, listing them as initial chooser entries. shareNumber shares a message built
 * around the number formatted for international use.
 */
package flyp.android.util.feature;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.pojo.Client;
import flyp.android.util.text.MDNUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

	private static final String TAG = ShareUtil.class.getSimpleName();

    public static void onShareClick(Context c, String number) {
        Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		String body;
		String subject;
		Client client = Client.getInstance();
		// A US number or a Flex build picks the US text. Only non-Flex builds append the link.
		if (client.isNumberUS() || Build.isFlex()) {
			subject = c.getString(R.string.invitation_get_flyp_us_subject);
			body = c.getString(R.string.invitation_get_flyp_us_body);
			if (!Build.isFlex()) {
				body += " http://app-home.example\n";
			}
		} else {
			subject = c.getString(R.string.invitation_get_flyp_intl_subject);
			body = c.getString(R.string.invitation_get_flyp_intl_body) +
                    " http://app-home.example";
		}

		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// With the rfc822 type, the chooser's own list targets mail-capable apps, while the extra
		// intents below cover the chosen text/plain apps.
		intent.setType("message/rfc822");

        Intent chooser = Intent.createChooser(intent, "Share via:");

		// Go through all applications capable of ACTION_SEND and add
		// app-specific intents for Twitter, Facebook and MMS to the chooser.

		PackageManager pm = c.getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Flag 0 means the query applies no extra match filtering.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<>();

		for (int i = 0; i < resInfo.size(); i++) {
			// Extract the label, append it, and repackage it in a LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;

			// allow Twitter, Facebook and MMS
			if (packageName.contains("twitter")
					|| packageName.contains("facebook")
					|| packageName.contains("mms")) {
				Intent searchIntent = new Intent();
				searchIntent.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				searchIntent.setAction(Intent.ACTION_SEND);
				searchIntent.setType("text/plain");

				if (packageName.contains("twitter")) {
					if (client.isNumberUS() || Build.isFlex()) {
						body = c.getString(R.string.twitter_us_body);
						if (!Build.isFlex()) {
							body += " http://app-home.example\n";
						}
                    } else {
						body = c.getString(R.string.twitter_intl_body) +
                                " http://app-home.example\n";
					}
					searchIntent.putExtra(Intent.EXTRA_TEXT, body);
				} else if (packageName.contains("facebook")) {
					body = c.getString(R.string.facebook_text);
					if (!Build.isFlex()) {
						body += " http://app-home.example";
					}
					searchIntent.putExtra(Intent.EXTRA_TEXT, body);
				} else if (packageName.contains("mms")) {
					if (client.isNumberUS() || Build.isFlex()) {
						body = c.getString(R.string.mms_us_body);
						if (!Build.isFlex()) {
							body += " http://app-home.example\n";
						}
                    } else {
						body = c.getString(R.string.mms_intl_body) +
                                " http://app-home.example\n";
					}
					searchIntent.putExtra(Intent.EXTRA_TEXT, body);
				}
				// The package name is used to resolve the label, and the label and icon come from
				// the resolved activity, so each entry looks like the app itself.
				intentList.add(new LabeledIntent(searchIntent, packageName, ri
						.loadLabel(pm), ri.icon));
			}
		}

		// convert intentList to array
		LabeledIntent[] extraIntents = intentList
				.toArray(new LabeledIntent[intentList.size()]);

        // EXTRA_INITIAL_INTENTS lists these targets before the chooser's own targets.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        c.startActivity(chooser);
    }

	/**
	 * Starts a share dialog which sends a personalized message
	 *
	 */
	public static void shareNumber(Context c, String mdn, String countrycode, String name) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");


		// No separators are added, so the resource strings must carry their own spacing around the
		// number. Only non-Flex builds get the link.
		String number = MDNUtil.getInstance().formatInternational(mdn, countrycode);
		String msg = c.getString(R.string.share_text);
		msg += number;
		msg += c.getString(R.string.please_update_my_contact_information);
		if (!Build.isFlex()) {
			msg += "http://app-home.example";
		}

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "You need this\u2026 It\u2019s amazing!");
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

		Intent sendIntentChooser = Intent.createChooser(sendIntent, "Share via");
		c.startActivity(sendIntentChooser);
	}
}
