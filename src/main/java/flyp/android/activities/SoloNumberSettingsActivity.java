/*
 * Shows and edits the settings of one persona, chosen by the PERSONA_ID extra. onCreate loads the
 * persona from personaDAO and makes it the app-wide selected persona, which getColorIndex reads
 * for the screen color. It then asks the server for a fresh copy. Name and do-not-disturb edits
 * change the in-memory persona first and then push it with UpdatePersonaRoutine. onPersonaUpdated
 * with status 1 redraws the screen; any other status, or a connectionError, restores the stored
 * status and name through takeBackStoredStatusAndName. Recharge fetches the plan before opening
 * plan details, and a problem report builds a log before emailing it.
 */
package flyp.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.dialogs.ChangeNameDialog;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.util.feature.EmailUtil;
import flyp.android.util.feature.ShareUtil;
import flyp.android.util.feature.UserLogUtil;
import flyp.android.util.file.FileUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.view.DndManager;
import flyp.android.util.view.RefreshManager;
import flyp.android.views.activities.SoloNumberSettingsView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.persona.FetchPersonaLightRoutine;
import flyp.android.volley.routines.persona.UpdatePersonaRoutine;
import flyp.android.volley.routines.purchase.GetSystemPlanRoutine;

import java.io.File;
import java.util.Arrays;

public class SoloNumberSettingsActivity extends FlypActivity implements SoloNumberSettingsView.SoloNumberSettingsListener, UserLogUtil.UserLogListener, FetchPersonaLightRoutine.FetchPersonaListener, GetSystemPlanRoutine.GetPlanListener, UpdatePersonaRoutine.PersonaListener, ChangeNameDialog.ChangeNameListener {

    private static final String TAG = "SoloNumberSettingsActivity";

    private SoloNumberSettingsView view;

    private UserLogUtil logUtil;

    private Persona persona;

    /* *********************************************************************************************
     * Lifecycle
     ***********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solo_number_settings);

        view = findViewById(R.id.solo_number_settings_root);

        // If the intent has no extras, the id stays empty and is looked up as it is.
        String personaId = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            personaId = extras.getString("PERSONA_ID");
        }

        // The persona becomes the selected persona before getColorIndex runs below, so the toolbar
        // color comes from this persona.
        persona = personaDAO.getPersonaforId(personaId);
        FlypApp.setSelectedPersona(persona);

        // Refresh listeners are notified right after the selected persona changes.
        RefreshManager.getInstance().notifyListeners();

        MDNUtil mdnUtil = MDNUtil.getInstance();

        logUtil = new UserLogUtil(this, this);

        int color = assetManager.getPersonaColor(getColorIndex());

        // The title is the persona's name followed by the localized word for settings;
        // onPersonaUpdated builds it the same way after a name change.
        initToolbar(persona.getName() + " " +  getString(R.string.settings), color, true);

        // The view gets the persona, the plan found by the persona's plan id, the color and the
        // number formatter, and reports button presses back to this activity.
        view.init(persona, planDAO.getPlanforId(persona.getPlanId()), color, mdnUtil, this);

        // refresh the persona from the server
        new FetchPersonaLightRoutine(backend, personaId, personaDAO, planDAO, FileUtil.getInstance(), this).run();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log.d(TAG, "onRestart");
        // onRestart and onResume both read the selected persona's color again, so a color that
        // changed while the screen was hidden shows on return. onRestart sets it on the view
        // directly, and onResume sets it through refreshColor.
        int color = assetManager.getPersonaColor(getColorIndex());
        view.refreshColor(color);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d(TAG, "onResume");
        int color = assetManager.getPersonaColor(getColorIndex());
        refreshColor(color);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the log generation that onReportPressed starts, so it only runs while this
        // screen is in the foreground.
        logUtil.cancelGenerateLogTask();
    }


    /* *********************************************************************************************
     * SoloNumberSettingsView.SoloNumberSettingsListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onChangeNamePressed() {
        // The dialog is filled with the current name and reports the new one through nameChanged.
        ChangeNameDialog.newInstance(persona.getName(), this).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onGreetingPressed() {
        Intent intent = new Intent(this, VoicemailActivity.class);
        intent.putExtra("PERSONA_ID", persona.getId());
        startActivity(intent);
    }

    @Override
    public void onDNDPressed() {
        // Set persona depending on if it is already dnd
        view.enableDndStatusChange(false);
        // Only "available" switches to "donotdisturb"; any other status, "donotdisturb" included,
        // switches to "available". The toggle stays disabled until onPersonaUpdated or
        // connectionError turns it back on, so a second press cannot start a second update.
        if (persona.getStatus().equals("available")) {
            // Only the in-memory persona changes here; if the server does not accept it,
            // takeBackStoredStatusAndName restores the stored status.
            persona.setStatus("donotdisturb");
            statTracker.onDndEnable(TAG, "numberSettings");
        } else {
            persona.setStatus("available");
            statTracker.onDndDisable(TAG, "numberSettings");
        }
        // Update persona to server
        new UpdatePersonaRoutine(this, backend, personaDAO, Arrays.asList(persona), planDAO, FileUtil.getInstance(), true, this).run();
    }

    @Override
    public void onSharePressed() {
        ShareUtil.shareNumber(this, persona.getNumber(), persona.getCountryCode(), TAG);
    }

    @Override
    public void onRechargePressed() {
        // Fetches the system plan for the persona's plan id; onPlanRetrieved then opens its
        // details in recharge mode.
        new GetSystemPlanRoutine(backend, persona.getPlanId(), planDAO, this).run();
    }

    @Override
    public void onColorPressed() {
        Intent msgIntent = new Intent(this, ChangeColorActivity.class);
        msgIntent.putExtra("COLOR_INDEX", persona.getColorIndex());
        startActivity(msgIntent);
    }

    @Override
    public void onFaqPressed() {
        statTracker.onViewFaq(TAG);
        Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.app-vendor.example"));
        startActivity(faq);
    }

    @Override
    public void onReportPressed() {
        statTracker.onReportProblem(TAG);
        // The log is built by logUtil and handed to logGenerated, which emails it; onPause cancels
        // a generation still in progress.
        logUtil.generateLog();
    }

    /* *********************************************************************************************
     * UserLogUtil.UserLogListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void logGenerated(@Nullable File logFile) {
        // The log file may be null and is passed to EmailUtil as it is.
        EmailUtil.email(app, this, logFile);
    }

    /* *********************************************************************************************
     * Helper Methods
     ***********************************************************************************************/

    private String getColorIndex() {
        // Returns null when no persona is selected, and assetManager.getPersonaColor receives that
        // null.
        Persona selectedPersona = FlypApp.getSelectedPersona();
        return selectedPersona != null ? selectedPersona.getColorIndex() : null;
    }

    /* *********************************************************************************************
     * ChangeNameDialog.ChangeNameListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void nameChanged(String newName) {
        // Like the DND toggle, the name changes only in memory first; a failed update brings back
        // the stored name.
        persona.setName(newName);
        //Update persona to server
        new UpdatePersonaRoutine(this, backend, personaDAO, Arrays.asList(persona), planDAO, FileUtil.getInstance(), true, this).run();
    }

    /* *********************************************************************************************
     * FetchPersonaLightRoutine.FetchPersonaListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onPersonaFetched(@Nullable Persona persona) {
        // A null result leaves the view as it is. The fetched object is only drawn: it does not
        // replace the persona field that later edits change and send.
        if (persona != null) {
            view.drawPersona(persona, planDAO.getPlanforId(persona.getPlanId()));
        }
    }

    /* *********************************************************************************************
     * Routine Connection Error
     ***********************************************************************************************/

    @Override
    public void connectionError(Call call, String errorMessage) {
        log.d(TAG, "connection error");

        // Connection errors from any routine re-enable the DND toggle, so it cannot stay disabled
        // after a failed update, and take back a status or name that did not reach the server.
        view.enableDndStatusChange(true);
        takeBackStoredStatusAndName();

        // The error message is appended to the cannot-reach-server text.
        alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.cannot_reach_server_limits) + errorMessage, false);
    }

    /* *********************************************************************************************
     * GetPlanListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onPlanRetrieved(int status, SystemPlan plan) {
        // The status is not checked; the plan details open with the recharge flag and the
        // persona's color index and id.
        Intent msgIntent = new Intent(this, SystemPlanDetailsActivity.class);
        msgIntent.putExtra("SystemPlan", plan);
        msgIntent.putExtra("recharge", true);
        msgIntent.putExtra("COLOR_INDEX", persona.getColorIndex());
        msgIntent.putExtra("PERSONA_ID", persona.getId());
        startActivity(msgIntent);
    }

    /* *********************************************************************************************
     * PersonaListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onPersonaUpdated(int status) {
        view.enableDndStatusChange(true);
        // Status 1 is the only one treated as success; any other status re-enables the toggle
        // and takes back the stored status and name.
        if (status == 1) {
            // On success, the refresh and DND listeners are notified, then the DND status and the
            // title are redrawn from the updated persona.
            RefreshManager.getInstance().notifyListeners();
            DndManager.getInstance().notifyListeners();
            view.drawDndStatus(persona);
            refreshTitle(persona.getName() + " "  + getString(R.string.settings));
        } else {
            takeBackStoredStatusAndName();
        }
    }

    /** A status or name that did not reach the server goes back to the stored one. */
    private void takeBackStoredStatusAndName() {
        // Only status and name are copied back from the stored record; any other field of the
        // in-memory persona stays as it is.
        Persona stored = personaDAO.getPersonaforId(persona.getId());
        persona.setStatus(stored.getStatus());
        persona.setName(stored.getName());
    }

}
