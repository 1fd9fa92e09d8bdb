/*
 * Lets the user enter a three-digit area code, fetches the numbers available for it through
 * GetNumbersRoutine, and turns the chosen number into a new persona or a number swap. The user
 * confirms a pick in a dialog, and the positive answer calls processSelectedNumber, which takes
 * one of three paths. In swap mode the number and persona id go back to the caller with RESULT_OK.
 * Flyp builds either buy the number through PurchasePassportActivity or create it for free. Other
 * builds always create it for free through CreatePersonaRedirector. The fields sku, swapMode,
 * areaCode, personaId and selectedNumber are set in init or on selection and are read when the
 * path is taken.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.config.PurchaseType;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.pojo.Duo;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.CreatePersonaRedirector;
import flyp.android.util.feature.SkuUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.NumberSelectorView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.persona.GetNumbersRoutine;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of numbers given a specific area code
 */
public class NumberSelectorActivity extends FlypActivity implements NumberSelectorView.ViewListener,
                                                                    GenericDialogFragment.GenericDialogListener,
                                                                    GetNumbersRoutine.GetNumbersListener,
                                                                    CreatePersonaRedirector.RedirectorListener {
    private static final String TAG             = "NumberSelectorActivity";
    private static final String TAG_CONFIRM     = "Confirm";

    /**
     * Request code that ties the PurchasePassportActivity launch to its answer in
     * onActivityResult.
     */
    private static final int PURCHASE_INTENT_CODE = 44332;

    /**
     * Extra key a caller sets to true to run this screen in swap mode, where the pick is returned
     * instead of creating a persona.
     */
    public  static final String SWAP_MODE       = "swap_mode";
    public  static final int SWAP_REQUEST_CODE  = 1001;

    private NumberSelectorView view;
    private SkuUtil skuUtil;

    /**
     * Raw number kept from the chosen pair, or empty when the view reports no selection. It is
     * read by processSelectedNumber and the purchase and creation helpers.
     */
    private String selectedNumber   = "";

    /**
     * Taken from the "SKU" extra. For a first persona in a Flyp build it may be replaced by the
     * stored trial sku before the purchase.
     */
    private String sku;             // persona type to create
    // SWAP ONLY variables
    private boolean swapMode;
    private String areaCode;
    private String personaId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_selector);

        skuUtil = SkuUtil.getInstance(prefs);

        init();

        // facebook analytics
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("fb_content_id", "EnterAreaCode");
        logger.logEvent("fb_content", params);
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, sku is empty and swap mode is off.
        sku = bundle != null ? bundle.getString("SKU") : "";
        swapMode = bundle != null && bundle.getBoolean(SWAP_MODE, false);

        List<Persona> personas = personaDAO.getAllPersonas();
        // A new persona gets the color of the next index. For example, with two existing personas
        // the index "3" is used.
        int color = assetManager.getPersonaColor(String.valueOf(personas.size() + 1));
        if(swapMode){
            // The bundle is non-null here, because swapMode can only be true when extras exist.
            personaId = bundle.getString("PERSONA_ID");
            String number = personaDAO.getPersonaforId(personaId).getNumber();
            // The area code is the three characters after the first two. For a stored number
            // "+15551234567" this gives "555", which is then prefilled in the view.
            areaCode = number.substring(2,5);
            color = assetManager.getPersonaColor(personaDAO.getPersonaforId(personaId).getColorIndex()); // logic for swap number
        }

        // set toolbar settings
        initToolbar(getString(R.string.choose_your_number), color, false);

        view = findViewById(R.id.ns_root);
        view.setup(color);
        if(swapMode) {
            view.setAreaCode(areaCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* keyboard needs a little delay or else it doesn't show */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.openKeyboard();
            }
        }, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // close the keyboard here
        view.closeKeyboard();
    }

    @Override
    public void onAreaCodeEntered(String areaCode) {
        statTracker.onAreaCodeSelect(TAG);
        // Only exactly three characters pass. Input like "55" or "5551" gets an alert and no
        // request is sent.
        if(areaCode.length() != 3) {
            alertDialogUtil.showAlert(this, getString(R.string.user_error),
                    getString(R.string.specify_valid_area_code), false);
            return;
        }
        // Results arrive in onNumbersRetrieved and failures in connectionError.
        new GetNumbersRoutine(areaCode, backend, MDNUtil.getInstance(), this).run();
    }

    @Override
    public void onNumbersRetrieved(Call call, ArrayList<Duo<String, String>> numbers) {
        // A null or empty result shows the no-numbers alert and leaves the current list unchanged.
        if(numbers == null || numbers.size() == 0) {
            alertDialogUtil.showAlert(this, getString(R.string.fetch_numbers_product_error),
                                        getString(R.string.no_available_numbers), false);
            return;
        }

        view.populateList(numbers);
    }

    @Override
    public void onNumberSelected(Duo<String, String> numberPair) {
        if(numberPair != null){
            // val1 is shown in bold in the confirmation text, while val2 is the value stored and
            // later submitted.
            selectedNumber = numberPair.val2;
            log.d(TAG, "number selected: " + selectedNumber);
            // The dialog's positive button calls positivePressed with true, which continues to
            // processSelectedNumber.
            GenericDialogFragment confirm = GenericDialogFragment.newInstance(
                    getString(R.string.choose_this_flyp_number_title),
                    getString(R.string.please_confirm) + "<b>" + numberPair.val1 + "</b>" + getString(R.string.as_your_new),
                    getString(R.string.ns_confirm),
                    getString(R.string.ns_cancel),
                    this);
            confirm.show(getSupportFragmentManager(), TAG_CONFIRM);
        } else {
            // A null pair skips confirmation and goes on with an empty number. On the purchase
            // path this means NUMBER is omitted and the payload uses the placeholder.
            selectedNumber = "";
            processSelectedNumber();
        }
    }

    @Override
    public void positivePressed(boolean ok) {
        // Only the confirming answer proceeds. Cancelling keeps selectedNumber but does nothing
        // further.
        if(ok) {
            processSelectedNumber();
        }
    }

    private void processSelectedNumber() {
        statTracker.onNumberSelected(TAG, selectedNumber);

        // Facebook analytics
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("fb_content_id", "SelectNewNumber");
        logger.logEvent("fb_content", params);

        if(swapMode) {
            Intent intent = new Intent();
            intent.putExtra("number", selectedNumber);
            intent.putExtra("PERSONA_ID", personaId);
            // The caller receives the number and the persona being swapped.
            setResult(RESULT_OK, intent);
            finish();
        } else if(Build.isFlyp()){
            // passport purchase
            if(personaDAO.getAllPersonas().size() > 0) { // there is at least one passport already created
                purchaseNewPersona(selectedNumber);
            } else { // there aren't any passports created
                // For a first persona the stored sku decides the path. A sku containing "iaptrial"
                // is bought through the store with that sku, and any other creates a free persona
                // on the server.
                String sku = skuUtil.getSku("mSku");
                log.d(TAG, "sku: " + sku);
                if(sku.contains("iaptrial")) { // google-play trial skus still go through google play
                    log.d(TAG, "sku: " + sku + " is google-play trial! send to google play for purchase");
                    // Overwriting the field makes purchaseNewPersona send this sku in the SKU
                    // extra.
                    this.sku = sku;
                    purchaseNewPersona(selectedNumber);
                } else {
                    log.d(TAG, "sku not google-play trial so creating free persona on server");
                    createFreePersona(selectedNumber);
                }
            }
        } else {
            createFreePersona(selectedNumber);
        }
    }

    private void createFreePersona(String selectedNumber) {
        // The redirector creates the persona on the server and reports back through
        // onCreatePersonaRedirect.
        CreatePersonaRedirector cpr = new CreatePersonaRedirector(this, client, selectedNumber, true/*shouldShowConfirmation*/, prefs.getString("sys_id", null),
                                                                  backend, greetingDAO, planDAO, personaDAO, alertDialogUtil, prefs, this);
        cpr.runCreatePersonaRoutine();
    }

    private void purchaseNewPersona(String selectedNumber) {
        Intent purchaseIntent = new Intent(this, PurchasePassportActivity.class);
        // failsafe for no number selected
        String payloadNum   = selectedNumber.length() == 0 ? "xxx-xxx-xxxx" : MDNUtil.removeNonNumerics(selectedNumber);
        if(selectedNumber.length() != 0) {
            purchaseIntent.putExtra("NUMBER", selectedNumber);
        }
        // The payload is the digits and the user id joined by a dot. For example, "5551234567" and
        // user id "42" give "5551234567.42".
        String payloadData  = payloadNum + "." + client.getUserId();
        purchaseIntent.putExtra("PAYLOAD_DATA", payloadData);
        purchaseIntent.putExtra("SKU", sku);
        purchaseIntent.putExtra("purchase_type", PurchaseType.NEW_NUMBER);

        // facebook analytics
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("fb_content_id", "ConfirmPayment");
        logger.logEvent("fb_content", params);

        // The result code comes back to onActivityResult under PURCHASE_INTENT_CODE.
        startActivityForResult(purchaseIntent, PURCHASE_INTENT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PURCHASE_INTENT_CODE) {
            // PurchasePassportActivity starts as RESULT_CANCELED, sets RESULT_OK on a store
            // purchase and RESULT_FAILED (-2) on errors. So anything except RESULT_OK is reported
            // as an incomplete purchase.
            if(resultCode != RESULT_OK) {
                alertDialogUtil.showAlert(this,
                        getString(R.string.incomplete_purchase),
                        getString(R.string.purchase_not_completed), true);
            } else {
                Toast.makeText(this, R.string.purchase_successful, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void connectionError(Call call, String message) {
        // Only failures of the number fetch are shown here; failures of other calls are ignored.
        if(call.equals(Call.GET_NUMBERS)) {
            alertDialogUtil.showAlert(this, getString(R.string.create_persona_error), getString(R.string.error_getting_flyp) + message, false);
        }
    }

    @Override
    public void onCreatePersonaRedirect(Intent i) {
        // Finishing takes the selector off the back stack, so leaving the next screen does not
        // return here.
        startActivity(i);
        finish();
    }
}
