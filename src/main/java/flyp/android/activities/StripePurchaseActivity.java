/*
 * Collects billing details and a payment method for one persona's plan and submits the purchase.
 * onCreate reads PERSONA_ID and the optional recharge flag from the extras, loads the persona and
 * its plan, sets up the view and fetches the payment methods; the card can also be filled in by
 * scanning it with card.io. The purchase routine reports back through onPurchaseComplete,
 * onCardInvalid, onPurchaseError or onNetworkError, and each failure path re-enables the purchase
 * button. On success the persona's assets are downloaded, and the OK of the success or
 * network-error dialog leads to the plan list when no persona remains, or to MainActivity
 * otherwise.
 */
package flyp.android.activities;

import android.content.Intent;
import android.os.Bundle;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.BillingInfo;
import flyp.android.pojo.purchase.PaymentMethod;
import flyp.android.pojo.purchase.SystemPlanItem;
import flyp.android.util.feature.CreditCardUtil;
import flyp.android.util.file.FileManager;
import flyp.android.util.file.FileUtil;
import flyp.android.views.activities.StripePurchaseView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.DownloadAssetsRoutine;
import flyp.android.volley.routines.purchase.GetPaymentMethodsRoutine;
import flyp.android.volley.routines.purchase.StripePurchaseRoutine;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Arrays;
import java.util.List;

public class StripePurchaseActivity extends FlypActivity implements
        StripePurchaseView.StripeViewListener,
        GenericDialogFragment.GenericDialogListener,
        GetPaymentMethodsRoutine.GetPaymentMethodsListener,
        StripePurchaseRoutine.StripePurchaseListener {
    private static final String TAG = "StripePurchaseActivity";
    private StripePurchaseView view;
    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    private static final int CARD_IO_REQUEST_CODE = 666;
    private Persona persona;
    /**
     * True when the screen was opened to recharge an existing persona; it only changes the wording
     * of the success dialog.
     */
    private boolean isRecharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_purchase);

        view = findViewById(R.id.stripe_purchase_root);
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras: PERSONA_ID selects the persona, and that persona's plan id
        // then selects the plan.
        String personaId = bundle.getString("PERSONA_ID");
        isRecharge = bundle.getBoolean("recharge", false);
        persona = personaDAO.getPersonaforId(personaId);
        SystemPlanItem plan = planDAO.getPlanforId(persona.getPlanId());
        int color = assetManager.getPersonaColor(persona.getColorIndex());
        initToolbar(getString(R.string.enter_billing_information), color, false);
        view.init(color, client.getSupportedCountries(), plan.isKycRequired(), this);
        // Payment methods are requested only after the view is initialised, so onPaymentMethodsGot
        // can draw into it.
        new GetPaymentMethodsRoutine(backend, this).run();
    }

    @Override
    public void onPaymentMethodsGot(List<PaymentMethod> paymentMethods) {
        log.d(TAG, "payment methods received: " + paymentMethods.size());
        view.drawPaymentMethods(paymentMethods);
    }

    @Override
    public void onScanPressed() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        // The scanner must capture expiry and CVV but not the postal code, which matches the four
        // values setCreditCardDetails takes.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        startActivityForResult(scanIntent, CARD_IO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CARD_IO_REQUEST_CODE) {
            // The default text is kept when the scanner returns no data or no scan result; the
            // result dialog is shown in both cases.
            String resultDisplayStr = "Scan was cancelled.";
            if (data != null
                    && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                resultDisplayStr = CreditCardUtil.getInstance().getSummary(scanResult);
                // Scanned values go straight into the form, while the dialog only shows
                // CreditCardUtil's summary of the card.
                view.setCreditCardDetails(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear, scanResult.cvv);
            }

            // With a null listener, closing this dialog leads to no navigation.
            GenericDialogFragment.newInstance("Results from card", resultDisplayStr, "Close", null, null).show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onPurchasePressed(PaymentMethod paymentMethod, BillingInfo billingInfo) {
        // The attempt is counted before the routine runs, so failed purchases are counted as well.
        statTracker.onMakePurchase(TAG);
        new StripePurchaseRoutine(this, backend, persona.getId(), billingInfo, personaDAO, planDAO, paymentMethod, this, statTracker).run();
    }

    @Override
    public void onPurchaseComplete(int code, Persona persona) {
        FlypApp.setSelectedPersona(persona);

        // Clears the system plan id that SystemPlanDetailsActivity stores when its purchase button
        // is pressed.
        prefs.putString("sys_id", null);

        String title = getString(R.string.credit_card_purchase_success_title);
        String message = getString(R.string.credit_card_purchase_success_text);
        // A recharge swaps both the title and the message.
        if (isRecharge) {
            title = getString(R.string.credit_card_purchase_recharge_title);
            message = getString(R.string.credit_card_purchase_recharge_text);
        }

        GenericDialogFragment.newInstance(
                title,
                message,
                getString(R.string.ok),
                null,
                this)
                .show(getSupportFragmentManager(), "");

        // purchase successful, download assets
        Persona[] personasArray = new Persona[]{persona};
        // Arrays.asList wraps the one-element array into the List that DownloadAssetsRoutine
        // takes.
        List<Persona> personas = Arrays.asList(personasArray);
        new DownloadAssetsRoutine(backend, personas, planDAO, FileUtil.getInstance(), FileManager.getInstance()).run();
    }

    @Override
    public void positivePressed(boolean ok) {
        // With no personas stored the user goes back to choosing a plan, otherwise to Main;
        // NEW_TASK with CLEAR_TOP clears any activities above an existing instance of the target.
        if (personaDAO.getAllPersonas().size() == 0) {
            Intent i = new Intent(this, SystemPlanListActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onCardInvalid() {
        log.d(TAG, "card invalid");
        // A null listener keeps the user on this screen to correct the card.
        GenericDialogFragment.newInstance(
                getString(R.string.credit_card_invalid_title),
                getString(R.string.credit_card_invalid_text),
                getString(R.string.ok),
                null,
                null)
                .show(getSupportFragmentManager(), "");

        view.enablePurchaseButton();
    }

    @Override
    public void onPurchaseError(Exception e) {
        GenericDialogFragment.newInstance(
                getString(R.string.purchase_error),
                e.getLocalizedMessage(),
                getString(R.string.ok),
                null,
                null).show(getSupportFragmentManager(), "");

        view.enablePurchaseButton();
    }

    @Override
    public void onNetworkError(String error) {
        view.enablePurchaseButton();

        String msg = getString(R.string.cannot_make_purchase) + error;
        // A 404 in the error text is taken to mean the persona is gone on the server: its local
        // copy is deleted and the abandoned-persona message replaces the generic one; OK then runs
        // positivePressed, which opens the plan list if that was the last persona.
        if (error.contains("404")) {
            personaDAO.delete(persona.getId());
            msg = getString(R.string.abandoned_persona);
        }

        GenericDialogFragment.newInstance(
                getString(R.string.server_error),
                msg,
                getString(R.string.ok),
                null,
                this)
                .show(getSupportFragmentManager(), "");
    }

    @Override
    public void connectionError(Call call, String error) {
        // Routine connection errors share the network-error path, including the 404 handling.
        onNetworkError(error);
    }
}
