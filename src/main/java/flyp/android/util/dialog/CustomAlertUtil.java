/*
 * Shows two app-specific prompts through one lazily created shared instance. showExpirationAlert
 * takes its title and message from string resources, switches to a text carrying the stored
 * monthly price when Build.isFlyp() is true, and passes them to a GenericDialogFragment with
 * subscribe and not-now labels and the caller's ExpirationAlertListener.
 * showRegisterConfirmationAlert inflates a layout that shows the country and number, then reports
 * the user's yes or edit choice, together with those same two values, through
 * RegisterConfirmationListener.
 */
package flyp.android.util.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.listeners.ExpirationAlertListener;
import flyp.android.storage.PreferenceManager;
import flyp.android.util.feature.SkuUtil;

public class CustomAlertUtil {
    public static final String TAG = CustomAlertUtil.class.getSimpleName();

    private static CustomAlertUtil instance;

    public static CustomAlertUtil getInstance() {
        if (instance == null) {
            instance = new CustomAlertUtil();
        }
        return instance;
    }

    private CustomAlertUtil() {
    }


    /**
     * The price comes from the preference that SkuUtil.setSkus writes. If nothing has been stored
     * yet, getPriceInfo returns "", so the message becomes the pre-currency text, two spaces, and
     * then the post-currency text.
     */
    public void showExpirationAlert(final Context context, FragmentManager manager, ExpirationAlertListener listener) {
        final Resources resources = context.getResources();
        String title = resources.getString(R.string.expiration_title);
        String message = resources.getString(R.string.expiration_text);
        if (Build.isFlyp()) {
            title = resources.getString(R.string.title_thanks_for_using_flyp);
            message = resources.getString(R.string.expiration_alert_pre_currency)
                    + " " + SkuUtil.getInstance(PreferenceManager.getInstance()).getPriceInfo(SkuUtil.MONTHLY_PRICE) + " "
                    + resources.getString(R.string.expiration_alert_post_currency);
        }
        GenericDialogFragment genericDialogFragment = GenericDialogFragment.newInstance(title, message,
                resources.getString(R.string.subscribe_text), resources.getString(R.string.not_now_text), listener);
        // The fragment is shown under an empty tag, so any other fragment shown the same way
        // shares that tag.
        genericDialogFragment.show(manager, "");
    }

    /**
     * Displays confirmation dialog
     *
     * @param context
     * @param inflater
     * @param mdn
     * @param countryName
     * @param resources
     * @param listener    callback
     */
    public void showRegisterConfirmationAlert(final Context context, LayoutInflater inflater, final String mdn,
                                              final String countryName, final Resources resources, final RegisterConfirmationListener listener) {
        View dialog = inflater.inflate(R.layout.mdn_validation_dialog_layout, null);

        // build dialog window
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatDialog);
        // The views are looked up in the inflated layout, not in the dialog, because the dialog
        // does not exist until create is called further down.
        TextView countryTextView = dialog.findViewById(R.id.countryText);
        TextView mdnTextView = dialog.findViewById(R.id.mdnText);
        builder.setTitle(context.getString(R.string.is_this_information_correct));
        countryTextView.setText(countryName);
        mdnTextView.setText(mdn);

        // Both buttons dismiss the dialog before calling the listener, and both pass back the same
        // mdn and countryName they were given. Only the boolean distinguishes confirm (true) from
        // edit (false).
        builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                listener.registerConfirmed(true, mdn, countryName);
            }
        });
        // With the dialog cancelable, a back press closes it without either button running, so the
        // listener is not called in that case.
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.edit_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                listener.registerConfirmed(false, mdn, countryName);
            }
        });
        builder.setView(dialog);
        final AlertDialog alert = builder.create();
        // Styling waits for onShow, the point at which getButton can return the dialog's buttons.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.holo_blue_dark));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);

                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.holo_blue_dark));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
            }
        });
        alert.setIcon(R.drawable.ic_launcher);
        // This dialog is shown without first checking whether the activity is finishing, unlike
        // the dialogs in AlertDialogUtil.
        alert.show();
    }

    public interface RegisterConfirmationListener {
        public void registerConfirmed(boolean yes, String mdn, String country);
    }

}
