/*
 * Runs a store subscription purchase and hands the purchase to PurchaseRoutine for registration
 * with the backend. onCreate reads the number, sku and purchase type and requests the billing
 * client. onClientSuccess then starts the subscription, and the store's answer comes to
 * onPurchaseSuccess or onPurchaseFail. The routine's outcome opens PersonaCompleteActivity for a
 * new number or NumberSettingsActivity for an upgrade, or the activity ends with RESULT_FAILED.
 * The activity result starts as canceled and is what NumberSelectorActivity checks.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.config.PurchaseType;
import flyp.android.logging.Log;
import flyp.android.util.analytics.StatTracker;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.persona.PurchaseRoutine;

/**
 * Runs a subscription purchase for a new number or an upgrade.
 * Launched with an intent containing the sku, the purchase type, and the selected number
 */
public class PurchasePassportActivity extends PurchaseV2Activity implements PurchaseRoutine.PurchaseRoutineListener {
    private static final String TAG = "PurchasePassportActivity";

    private String number;

    private PurchaseType purchaseType;

    /**
     * -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell an error from a
     * cancel.
     */
    private int RESULT_FAILED = -2;

    private StatTracker statTracker;
    private Log log;

    private String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statTracker = FlypApp.getStatTracker();
        log = Log.getInstance();
        getBillingClient();
        setResult(RESULT_CANCELED); // if the user presses back, or we fail in the next few lines, return canceled

        Bundle bundle = getIntent().getExtras();

        // NumberSelectorActivity omits NUMBER when nothing was selected, so this field can be
        // null.
        number = bundle != null ? bundle.getString("NUMBER") : "";
        sku = bundle != null ? bundle.getString("SKU") : "";
        // Without extras the type defaults to NEW_NUMBER; with extras the "purchase_type" value is
        // cast to PurchaseType.
        purchaseType = bundle != null ? (PurchaseType) bundle.get("purchase_type") : PurchaseType.NEW_NUMBER;
    }

    @Override
    public void onClientSuccess() {
        // Called once the billing client is ready. An empty sku falls back to the fixed id
        // "flyp_t2".
        if(sku.length() > 0) {
            getBillingClient().purchaseSubscription(sku);
        } else {
            getBillingClient().purchaseSubscription("flyp_t2");
        }
    }

    @Override
    public void onClientError() {
        // A billing client failure ends the screen with the canceled result set in onCreate.
        alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.sorry_buying_a_passport), false);
        finish();
    }

    @Override
    public void onPurchaseSuccess(Purchase p) {
        statTracker.onConfirmPurchase(TAG);

        log.d(TAG, "purchase success");
        // RESULT_OK is set before server registration. A later routine error replaces it with
        // RESULT_FAILED through displayError.
        setResult(RESULT_OK);

        // The routine reports back through onPurchaseNew, onPurchaseUpgrade, onPurchaseError or
        // connectionError.
        new PurchaseRoutine(p, purchaseType, backend, personaDAO, greetingDAO, planDAO, FileUtil.getInstance(),
                number, sku, client.getNumberCountryCode(), this)
                .run();
    }

    @Override
    public void onPurchaseFail() {
        statTracker.onCancelPurchase(TAG);

        log.d(TAG, "purchase failed");
        setResult(RESULT_CANCELED);
        Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onPurchaseNew(String personaId, String name, String number) {
        log.d(TAG, "purchase new");
        // The completion screen gets id, name and number but no countryCode extra.
        Intent i = new Intent(this, PersonaCompleteActivity.class);
        i.putExtra("PERSONA_ID", personaId);
        i.putExtra("PERSONA_NAME", name);
        i.putExtra("PERSONA_NUMBER", number);
        startActivity(i);
        finish();
    }

    @Override
    public void onPurchaseUpgrade(String personaId) {
        log.d(TAG, "purchase uprgade");
        Intent i = new Intent(this, NumberSettingsActivity.class);
        i.putExtra("PERSONA_ID", personaId);
        // SUB_SUCCEEDED makes the settings screen show the subscription success dialog.
        i.putExtra("SUB_SUCCEEDED", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onPurchaseError() {
        displayError("");
        finish();
    }

    @Override
    public void connectionError(Call call, String message) {
        displayError(message);
        finish();
    }

    private void displayError(String message) {
        String errorStr = "2131624556" + message;
        // Callers that started this for a result then see a non-OK code and treat the purchase as
        // incomplete.
        setResult(RESULT_FAILED);
        Toast.makeText(this, errorStr, Toast.LENGTH_LONG );
    }
}
