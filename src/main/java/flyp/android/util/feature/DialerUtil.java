/*
 * Validates numbers and places outbound calls. validateNumber checks a raw number for length and
 * digits and then for country support, showing an alert through AlertDialogUtil and returning
 * false when a check fails. dial stops on a null number or an expired persona; otherwise it starts
 * a CreateNativeContactTask on the thread pool. When that task calls back into
 * onNativeContactCreated, the number is percent-encoded into a tel: URI, an ACTION_CALL activity
 * is started, and the call is recorded with its source. getDialCode maps a country name to its
 * dial code.
 */
package flyp.android.util.feature;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.config.Build;
import flyp.android.listeners.ExpirationAlertListener;
import flyp.android.logging.Log;
import flyp.android.pojo.Country;
import flyp.android.pojo.persona.Persona;
import flyp.android.tasks.native_contacts.CreateNativeContactTask;
import flyp.android.util.analytics.StatTracker;
import flyp.android.util.contact.NativeContactUtil;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.dialog.CustomAlertUtil;
import flyp.android.util.text.MDNUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DialerUtil implements CreateNativeContactTask.CreateNativeContactListener {

    private static final String TAG = DialerUtil.class.getSimpleName();

    private StatTracker statTracker;
    private MDNUtil mdnUtil;
    private AlertDialogUtil alertDialogUtil;
    private NativeContactUtil nativeContactUtil;
    private Context ctx;
    private Log log;

    /**
     * Paired by index with encodeChars, and both arrays hold 28 entries. StringUtils.replaceEach
     * throws if the two arrays differ in length, so entries must be added or removed in pairs.
     */
    private String[] specialChars = {" ", "&", ",", "(", ")", "!", "=", "<", ">", "#", "$", "'", "*", "-", ".", "/",
            ":", ";", "?", "@", "[", "\\", "]", "_", "`", "{", "|", "}"
    };


    /**
     * Percent-encodings for specialChars at the same index. For example, "(555) 123" becomes
     * "%28555%29%20123".
     */
    private String[] encodeChars = {"%20", "%26", "%2c", "%28", "%29", "%21", "%3D", "%3C",
            "%3E", "%23", "%24", "%27", "%2A", "%2D", "%2E", "%2F", "%3A", "%3B", "%3F",
            "%40", "%5B", "%5C", "%5D", "%5F", "%60", "%7B", "%7C", "%7D"
    };

    public DialerUtil(Context context) {
        this.ctx = context;
        this.log = Log.getInstance();
        this.mdnUtil = MDNUtil.getInstance();
        this.alertDialogUtil = AlertDialogUtil.getInstance();
        this.nativeContactUtil = NativeContactUtil.getInstance();
        this.statTracker = FlypApp.getStatTracker();
    }

    /**
     * The length test runs on the raw string, formatting included. "555-1234" (8 characters) is
     * rejected outright, while "555-123-45" (10 characters) passes that test and then has its
     * digits "55512345" checked by isNumber.
     */
    public boolean validateNumber(String number, String countryCode, FlypActivity a) {
        // invalid number
        if (number == null || number.length() < 10
                || !MDNUtil.isNumber(MDNUtil.removeNonNumerics(number))) {
            alertDialogUtil.showAlert(a, ctx.getString(R.string.invalid_number_title),
                    ctx.getString(R.string.please_enter_valid_number_incl_area_code),
                    false);
            return false;
        }

        // When Build.isIzzi() is true, the per-country check is skipped and any number that passed
        // the first test is accepted.
        if ((Build.isIzzi() || mdnUtil.isValidNumber(countryCode, number))) {
            return true;
        }

        alertDialogUtil.showAlert(
                a,
                ctx.getString(R.string.unsupported_number),
                ctx.getString(R.string.calls_and_texts_only_allowed_us) + " "
                        + countryCode + " " + ctx.getString(R.string.numbers),
                false);
        return false;
    }

    public void dial(String name, String number, String label,
                     Persona persona, FragmentManager manager, String source) {
        if (number == null) {
            log.e(TAG, "<dial> null number!");
            return;
        }
        log.d(TAG, "dialing name: " + name + ", number: " + number);
        // An expired persona gets the subscription prompt instead of a call, and no contact task
        // is started.
        if (persona.isExpired()) {
            CustomAlertUtil.getInstance().showExpirationAlert(ctx, manager, new ExpirationAlertListener(ctx, TAG));
            return;
        }

        log.d(TAG, " creating temp contact for name: " + name + ", bridge number: " + number);

        String countryCode = persona.getCountryCode();
        // The contact task runs on the thread pool executor, so it does not queue behind other
        // AsyncTasks on the default serial executor. The call itself is placed only later, in
        // onNativeContactCreated.
        new CreateNativeContactTask(ctx, mdnUtil.formatNumberNational(name, countryCode),
                number, label, nativeContactUtil, source, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the first country whose name matches exactly, or "" when none matches or the list is
     * empty.
     */
    public String getDialCode(List<Country> countries, String countryName) {
        for (Country c : countries) {
            if (c.getName().equals(countryName)) {
                return c.getDialCode();
            }
        }
        return "";
    }

    @Override
    public void onNativeContactCreated(String number, String source) {
        try {
            String encodedNumber = StringUtils.replaceEach(number, specialChars, encodeChars);
            String uri = "tel:" + encodedNumber;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            statTracker.onOutboundCall(TAG, source);
        } catch (Exception e) {
            log.e(TAG, "caught: " + e, e);
        }
    }
}
