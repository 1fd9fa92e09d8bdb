/*
 * Shows the settings of the persona named by the PERSONA_ID extra and saves name and
 * do-not-disturb edits to the server when the user leaves. The view reports edits through
 * changeMade. Both back and the toolbar home button go through save, which either finishes at once
 * or runs UpdatePersonaRoutine and finishes in onPersonaUpdated. Other callbacks open the color,
 * greeting, share and subscription screens. The toolbar and view colors are reapplied from the
 * persona's color index on restart and resume.
 */
package flyp.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.config.PurchaseType;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.feature.ShareUtil;
import flyp.android.util.file.FileUtil;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.util.view.DndManager;
import flyp.android.views.activities.NumberSettingsView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.persona.UpdatePersonaRoutine;

import java.util.Arrays;

/**
 * Number settings activity where the user can set change their name, dnd, or color
 */

public class NumberSettingsActivity extends FlypActivity implements NumberSettingsView.ViewListener,
                                                                    GenericDialogFragment.GenericDialogListener,
                                                                    UpdatePersonaRoutine.PersonaListener {
    private static final String TAG = "NumberSettingsActivity";

    private Persona persona;
    private DateTimeUtil dateTimeUtil;
    private MDNUtil mdnUtil;

    /**
     * Set by the view's changeMade callback and never cleared. It decides whether save writes to
     * the server.
     */
    private boolean changeMade;

    private NumberSettingsView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_settings);

        init();
    }

    private void init() {
        // initialize other utils
        dateTimeUtil = DateTimeUtil.getInstance();
        mdnUtil = MDNUtil.getInstance();

        Bundle bundle = getIntent().getExtras();
        // Without extras the lookup uses an empty id.
        String personaId = bundle != null ? bundle.getString("PERSONA_ID") : "";
        persona = personaDAO.getPersonaforId(personaId);

        // if we can't find the persona, then we shouldn't be here
        if(persona == null) {
            finish();
        } else {
            // PurchasePassportActivity sets SUB_SUCCEEDED after an upgrade, which shows the
            // success dialog here.
            boolean subscribed = bundle != null && bundle.getBoolean("SUB_SUCCEEDED", false);
            if(subscribed) {
                showSubscriptionSucceeded();
            }

            view = findViewById(R.id.ns_root);
            view.setListener(this);

            String expiration = "";
            // Paid subscriptions keep an empty string. Trials get the prefixed, formatted
            // timestamp, or null when the persona has no expiration.
            if(persona.getSubscriptionId() == null || persona.getSubscriptionId().equals("trial")) {
                expiration = persona.getExpiration(); // if trial or system trial, display trial duration
                if (expiration != null) {
                    expiration = getString(R.string.call_trial_expires) + " " + dateTimeUtil.formatTrialTimestamp(expiration);
                }
            }
            int color = assetManager.getPersonaColor(persona.getColorIndex());
            initToolbar(getString(R.string.title_activity_persona_details), color, true); // set toolbar settings
            // The DND toggle starts on for any status other than "available".
            view.setup(mdnUtil.formatInternational(persona.getName(), persona.getCountryCode()),
                    TextUtil.getInitials(persona.getName()),
                    !persona.getStatus().equals("available"),
                    color,
                    expiration);
        }
    }

    private void showSubscriptionSucceeded() {
        GenericDialogFragment gdf = GenericDialogFragment.newInstance(
                getString(R.string.title_subscription_purchased),
                getString(R.string.message_subscription_purchased),
                getString(R.string.button_share_flyp),
                getString(R.string.not_now_text),
                this
        );
        // Both the share and not-now answers arrive in positivePressed.
        gdf.show(getSupportFragmentManager(), "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                save();
                break;
        }

        // Every item is reported as handled, but only home does anything.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; save finishes either right away or once the update
        // completes.
        save();
    }

    private void save() {
        // Without a reported change nothing is sent and the screen just closes.
        if(changeMade) {
            Editable nameEd = view.getName();
            if(nameEd != null) {
                // The name is trimmed, and a null editable leaves the name unchanged.
                persona.setName(nameEd.toString().trim());
            }

            // Status is always rewritten from the toggle on save and tracked as enable or disable,
            // even if the toggle was not touched.
            if(view.getDndEnabled()) {
                persona.setStatus("donotdisturb");
                statTracker.onDndEnable(TAG, "settings");
            } else {
                persona.setStatus("available");
                statTracker.onDndDisable(TAG, "settings");
            }
            // Success arrives in onPersonaUpdated, which finishes. Failure arrives in
            // connectionError, which keeps the screen open.
            new UpdatePersonaRoutine(this, backend, personaDAO, Arrays.asList(persona), planDAO, FileUtil.getInstance(), true, this).run();
        } else {
            finish();
        }
    }

    /**
     * Opens the purchase setup, or the store listing for non-Flyp builds
     */
    @Override
    public void subscribePressed() {
        if(Build.isFlyp()) {
            Intent purchaseIntent = new Intent(this, PurchaseSetupActivity.class);

            // Trial upgrades carry no number, while premium upgrades pass both the number and the
            // country code.
            if(persona.isTrial()) {
                purchaseIntent.putExtra("purchase_type", PurchaseType.TRIAL_UPGRADE);
            } else {
                purchaseIntent.putExtra("purchase_type", PurchaseType.PREMIUM_UPGRADE);
                purchaseIntent.putExtra("number", persona.getNumber());
                purchaseIntent.putExtra("countryCode", persona.getCountryCode());
            }

            purchaseIntent.putExtra("SOURCE_TAG", TAG);
            startActivity(purchaseIntent);
        } else {
            // Non-Flyp builds open the store listing through ACTION_VIEW in a new task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=solo.android"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        // Both branches close this screen after launching the next one.
        finish();
    }

    @Override
    public void changeMade() {
        changeMade = true;
    }

    @Override
    public void changeColor() {
        Intent i = new Intent(this, ChangeColorActivity.class);
        // The color picker starts at the current index, and onRestart reads the color back when
        // the user returns.
        i.putExtra("COLOR_INDEX", persona.getColorIndex());
        startActivity(i);
    }

    @Override
    public void greetingPressed() {
        statTracker.onViewGreeting(TAG);

        Intent intent = new Intent(this, VoicemailActivity.class);
        intent.putExtra("PERSONA_ID", persona.getId());
        startActivity(intent);
    }

    @Override
    public void sharePressed() {
        statTracker.onShareNumber(TAG);

        ShareUtil.shareNumber(this, persona.getNumber(), persona.getCountryCode(), TAG);
    }

    @Override
    public void positivePressed(boolean positive) {
        // Either answer opens settings; SHOW_SHARE records which one was chosen.
        Intent intent = new Intent(this, SettingsActivity.class);
        if(positive)  {
            intent.putExtra("SHOW_SHARE", true);
        } else {
            intent.putExtra("SHOW_SHARE", false);
        }
        startActivity(intent);
    }

    @Override
    public void onPersonaUpdated(int success) {
        // The success code is not checked. Listeners are told of the DND change and the screen
        // closes.
        DndManager.getInstance().notifyListeners(); // notify listeners of dnd changes
        finish();
    }

    @Override
    public void connectionError(Call call, String message) {
        // The screen stays open, so pressing back runs save again.
        alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.could_not_register_with_server) + message, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log.d(TAG, "onRestart");
        // Re-reads the color from the persona's color index when returning here, for example from
        // ChangeColorActivity.
        view.refreshColor(assetManager.getPersonaColor(persona.getColorIndex()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d(TAG, "onResume");
        refreshColor(assetManager.getPersonaColor(persona.getColorIndex()));
    }
}
