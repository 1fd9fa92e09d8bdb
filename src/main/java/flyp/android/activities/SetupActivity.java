/*
 * Collects the user's phone number and country, confirms them and registers the device with the
 * backend. onCreate fills SetupView with the client's supported countries and stored number.
 * onVerifyPressed checks the number and opens a confirmation alert, and its registerConfirmed
 * callback saves the client and sends validateUser. The string response then either stores the
 * number and moves on to OnboardActivity, or goes to displayError, whose dialog depends on the
 * build. The client's IP country code is shared state: showConfirmation sets it from the chosen
 * country, and the later E.164 conversions read it.
 */
package flyp.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.pojo.Country;
import flyp.android.storage.ClientDAO;
import flyp.android.util.dialog.CustomAlertUtil;
import flyp.android.util.feature.ValidationUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.SetupView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.StringHandler;

import java.util.Locale;

public class SetupActivity extends FlypActivity implements StringHandler.StringListener, GenericDialogFragment.GenericDialogListener, SetupView.SetupViewListener, CustomAlertUtil.RegisterConfirmationListener {

    private static final String TAG = "SetupActivity";

    private SetupView view;

    private MDNUtil mdnUtil;

    private ClientDAO clientDAO;

    /* *********************************************************************************************
     * Lifecycle
     ***********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        initToolbar(getString(R.string.verify_your_phone_number), assetManager.getPersonaColor("1"), true);

        view = findViewById(R.id.setup_root);

        mdnUtil = MDNUtil.getInstance();

        clientDAO = new ClientDAO();

        // The number shown at first is the client's stored address in national form, formatted
        // with the device locale's country rather than the IP country code.
        view.init(client.getSupportedCountries(), client.getIpCountryCode(), mdnUtil.toNational(Locale.getDefault().getCountry(), client.getAddress()), getWindow(), prefs, this);

        // Logs an analytics content event marking the phone-entry step; registerConfirmed logs the
        // matching confirm-step event.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("fb_content_id", "EnterPhone");
        logger.logEvent("fb_content", params);
    }

    /* *********************************************************************************************
     * StringHandler.StringListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onStringResponse(Call call, String response) {
        // Only VALIDATE_USER responses are handled here; a response for any other call is ignored.
        if(call.equals(Call.VALIDATE_USER)){
            // A result of -1 counts as failure and shows the build-specific error with nothing
            // appended; any other result is treated as success.
            if (ValidationUtil.handleValidationCode(response, client, clientDAO) == -1) {
                displayError("");
            } else {
                // The number is read again from the view and stored in E.164 form, using the IP
                // country code that showConfirmation set from the chosen country.
                prefs.putString("MDN", mdnUtil.toE164(client.getIpCountryCode(), view.getMdnText()));
                preferences.setValidationTime(System.currentTimeMillis());
                // FLAG_ACTIVITY_CLEAR_TOP together with finish() leaves OnboardActivity on top
                // without this setup screen behind it; the intent also carries an exit flag.
                Intent msgIntent = new Intent(this, OnboardActivity.class);
                msgIntent.putExtra("exit", true);
                msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(msgIntent);
                finish();
            }
        }
    }

    @Override
    public void onErrorResponse(Call call, String errorMessage) {
        // The server's message is appended to the error text that displayError shows.
        displayError(errorMessage);
    }

    /* *********************************************************************************************
    * SetupView.SetupViewListener Interface Methods
    ***********************************************************************************************/

    @Override
    public void onTerms() {
        Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/terms"));
        startActivity(terms);
    }

    @Override
    public void onVerifyPressed(Country selectedNumberCountry, String mdn) {
        // The number is checked against the client's number country code, which
        // onSetNumberCountryCode stores. A null number, a null country or a number that fails the
        // check shows the invalid-number alert instead.
        if(mdn != null && selectedNumberCountry != null && mdnUtil.isValidNumber(client.getNumberCountryCode(), mdn)) {
            try {
                showConfirmation(selectedNumberCountry, mdnUtil.toNational(client.getNumberCountryCode(), mdn));
            } catch(Throwable ex) {
                log.e(TAG, "caught: " + ex, ex);
            }
        } else {
            alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.please_enter_a_valid_phone_number_including), false);
        }
    }

    @Override
    public void onSetNumberCountryCode(String countryCode) {
        // A null country code opens NoCountryActivity on top of this screen; otherwise the code is
        // stored on the client for the validity check in onVerifyPressed.
        if (countryCode == null) {
            startActivity(new Intent(this, NoCountryActivity.class));
        } else {
            client.setNumberCountryCode(countryCode);
        }
    }

    /* *********************************************************************************************
    * Helper Methods
    ***********************************************************************************************/

    private void showConfirmation(Country selectedNumberCountry, String mdn) {

        // This must run before validateUser: the chosen country's ISO2 code becomes the IP country
        // code used for the E.164 conversions in validateUser and onStringResponse.
        client.setIpCountryCode(selectedNumberCountry.getIso2());
        String countryName = selectedNumberCountry.getName();

        // The alert gets the number in national form and answers through registerConfirmed on this
        // activity.
        CustomAlertUtil.getInstance().showRegisterConfirmationAlert(this, getLayoutInflater(), mdn, countryName, getResources(), this);
    }

    @Override
    public void registerConfirmed(boolean confirmed, String mdn, String cc) {
        // A declined confirmation does nothing, so the user stays on the entry screen and can edit
        // the number.
        if (confirmed) {
            clientDAO.updateClient(client); // persist the country code with the client
            // if confirmed, begin request flow to create account
            validateUser(mdn);
            statTracker.onMdnSubmit(TAG);

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            Bundle params = new Bundle();
            params.putString("fb_content_id", "ConfirmPhone");
            logger.logEvent("fb_content", params);

        }
    }

    private void validateUser(String mdn) {
        // Sends the number in E.164 form together with both country codes; the answer comes back
        // through onStringResponse or onErrorResponse.
        backend.validateUser(this, mdnUtil.toE164(client.getIpCountryCode(), mdn), client.getIpCountryCode(), client.getNumberCountryCode());
    }

    private void displayError(String errorMessage) {
        // The first two build checks show a plain alert. The flex check shows a two-button dialog
        // whose answer arrives in positivePressed. If no check matches, nothing is shown.
        if (flyp.android.config.Build.isFlyp() || flyp.android.config.Build.isIzzi()) {
            alertDialogUtil.showAlert(this, getString(R.string.new_account_error), getString(R.string.error_registering_your_device) + errorMessage, true);
        } else if (flyp.android.config.Build.isFlex()) {
            GenericDialogFragment.newInstance(getString(R.string.setup_title), getString(R.string.setup_text) + errorMessage, getString(R.string.setup_ok), getString(R.string.setup_not_now), this).show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void positivePressed(boolean ok) {
        // The OK button opens a store listing through registerFlex; the other button closes this
        // screen.
        if (ok) {
            registerFlex();
        } else {
            finish();
        }
    }

    private void registerFlex() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=solo.android"));
        // FLAG_ACTIVITY_NEW_TASK opens the store listing in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
