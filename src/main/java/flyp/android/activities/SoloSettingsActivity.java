/*
 * Top-level settings screen that lists every stored persona and handles app-wide actions. onCreate
 * builds a plan label for each persona and passes the list and labels to the adapter; tapping a
 * persona opens SoloNumberSettingsActivity for it. Buttons open external pages, share the app,
 * email a problem log, change the email address, resync personas after a confirmation dialog, or
 * clear the MMS cache. Each of these actions ends in a listener callback on this activity: a toast
 * on success, or the shared cannot-reach-server alert when a call fails.
 */
package flyp.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.adapters.SoloPersonaSettingsAdapter;
import flyp.android.dialogs.ChangeEmailDialog;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.pojo.persona.Persona;
import flyp.android.tasks.mms.PruneMmsCacheTask;
import flyp.android.util.feature.EmailUtil;
import flyp.android.util.feature.ShareUtil;
import flyp.android.util.feature.UserLogUtil;
import flyp.android.util.file.FileManager;
import flyp.android.util.file.FileUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.SoloSettingsView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.StringHandler;
import flyp.android.volley.routines.persona.FetchPersonasRoutine;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoloSettingsActivity extends FlypActivity implements SoloSettingsView.SoloSettingsListener, UserLogUtil.UserLogListener, GenericDialogFragment.GenericDialogListener, FetchPersonasRoutine.FetchPersonaListener, PruneMmsCacheTask.DeleteAllMmsListener, SoloPersonaSettingsAdapter.SoloPersonaListListener, ChangeEmailDialog.ChangeEmailListener, StringHandler.StringListener {

    private static final String TAG = "SoloSettingsActivity";

    private SoloSettingsView view;

    private UserLogUtil logUtil;

    /* *********************************************************************************************
     * Lifecycle
     ***********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solo_settings);

        // The log utility reports back through logGenerated, and onPause cancels it.
        logUtil =  new UserLogUtil(this, this);

        view = findViewById(R.id.solo_settings_root);

        List<Persona> personaList = personaDAO.getAllPersonas();

        // The map has one entry per persona, keyed by persona id, holding the label of the plan
        // that the persona's plan id resolves to. It is passed to the adapter with the persona
        // list.
        Map<String, String> planLabelMap = new HashMap<>();
        for (Persona persona : personaList) {
            planLabelMap.put(persona.getId(), planDAO.getPlanforId(persona.getPlanId()).getLabel());
        }


        SoloPersonaSettingsAdapter soloSettingsAdapter = new SoloPersonaSettingsAdapter(this, personaList, planLabelMap, MDNUtil.getInstance(), this);
        view.init(soloSettingsAdapter, this);

        // The toolbar color comes from the selected persona; with none selected, getColorIndex
        // passes null to getPersonaColor.
        initToolbar(getString(R.string.settings), assetManager.getPersonaColor(getColorIndex()), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.d(TAG, "onResume");
        // The color is read again on every resume, so a change made on another screen shows when
        // the user returns.
        refreshColor(assetManager.getPersonaColor(getColorIndex()));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the log generation that onReportPressed starts, so it only runs while this
        // screen is in the foreground.
        logUtil.cancelGenerateLogTask();
    }

    /* *********************************************************************************************
     * SoloSettingsView.SoloSettingsListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onAboutPressed() {
        statTracker.onAboutApp(TAG);
        Intent about = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example"));
        startActivity(about);
    }

    @Override
    public void onFaqPressed() {
        statTracker.onViewFaq(TAG);
        Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.app-vendor.example"));
        startActivity(faq);
    }

    @Override
    public void onTermsPressed() {
        statTracker.onViewTos(TAG);
        Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/terms"));
        startActivity(terms);
    }

    @Override
    public void onRatePressed() {
        statTracker.onRateApp(TAG);
        // Opens the app's store page for rating.
        Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=solo.android&hl=en"));
        startActivity(rate);
    }

    @Override
    public void onSharePressed() {
        // Shares the app itself, unlike the number settings screen, which shares one persona's
        // number.
        ShareUtil.onShareClick(this, TAG);
    }

    @Override
    public void onReportPressed() {
        statTracker.onReportProblem(TAG);
        logUtil.generateLog();
    }

    @Override
    public void onEmailPressed() {
        // The dialog is filled with the address stored in prefs and reports the new one through
        // emailChanged.
        ChangeEmailDialog.newInstance(prefs.getString("emailAddress"), this).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onRefreshPressed() {
        // Asks before a resync; positivePressed starts the fetch only when OK is chosen, and
        // cancel does nothing.
        GenericDialogFragment.newInstance(getString(R.string.refresh), getString(R.string.do_you_want_to_resynch), getString(R.string.ok),
                getString(R.string.cancel), this).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onClearPressed() {
        // Runs on the thread pool executor so the cache cleanup does not wait behind other
        // AsyncTasks on the default serial executor; the result arrives in onMmsCacheDeleted.
        new PruneMmsCacheTask(FileManager.getInstance(), System.currentTimeMillis(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* *********************************************************************************************
     * SoloPersonaSettingsAdapter.SoloPersonaListListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onPersonaPressed(Persona persona) {
        Intent msgIntent = new Intent(this, SoloNumberSettingsActivity.class);
        // Uses the same PERSONA_ID extra key that SoloNumberSettingsActivity reads in onCreate.
        msgIntent.putExtra("PERSONA_ID", persona.getId());
        startActivity(msgIntent);
    }

    /* *********************************************************************************************
     * UserLogUtil.UserLogListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void logGenerated(@Nullable File logFile) {
        EmailUtil.email(app, this, logFile);
    }


    /* *********************************************************************************************
     * ChangeEmailDialog.ChangeEmailListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void emailChanged(String newEmail) {
        log.d(TAG, "email changed: " + newEmail);
        // The new address is stored locally before the server call; neither error callback puts
        // back the old one.
        prefs.putString("emailAddress", newEmail);
        backend.submitEmail(newEmail, false, this);
    }

    /* *********************************************************************************************
     * GenericDialogFragment.GenericDialogListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void positivePressed(boolean ok) {
        if (ok) {
            // The fetch routine gets the plan, persona, greeting and contact DAOs and reports
            // through onPersonasFetched or connectionError.
            new FetchPersonasRoutine(backend, planDAO, personaDAO, greetingDAO, contactDAO, FileUtil.getInstance(), this).run();
        }
    }


    /* *********************************************************************************************
    * FetchPersonasRoutine.FetchPersonaListener Interface Methods
    ***********************************************************************************************/

    @Override
    public void onPersonasFetched(boolean success) {
        // A failed fetch shows nothing here; only connection errors raise an alert, through
        // connectionError.
        if (success) {
            Toast.makeText(this, getString(R.string.success), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void connectionError(Call call, String errorMessage) {
        showCannotReachServer(errorMessage);
    }


    /* *********************************************************************************************
     * Helper Methods
     ***********************************************************************************************/

    private void showCannotReachServer(String errorMessage) {
        // Routine connection errors and email-update errors share this alert, with the error text
        // appended.
        alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.could_not_reach_server) + errorMessage, true);
    }

    /* *********************************************************************************************
     * PruneMmsCacheTask.DeleteAllMmsListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onMmsCacheDeleted(int status, int count) {
        if (status == 1) {
            // Plural unless exactly one: a count of 0 gives "0 items", 1 gives "1 item" and 5
            // gives "5 items". A status other than 1 shows nothing.
            Toast.makeText(this, "Cache cleared - " +  count + " item" + (count > 1 || count == 0 ? "s" : "") + " removed" , Toast.LENGTH_SHORT).show();
        }
    }

    private String getColorIndex() {
        Persona selectedPersona = FlypApp.getSelectedPersona();
        return selectedPersona != null ? selectedPersona.getColorIndex() : null;
    }


    /* *********************************************************************************************
     * StringHandler.StringListener Interface Methods
     ***********************************************************************************************/

    @Override
    public void onStringResponse(Call call, String response) {
        // Only an UPDATE_USER response, as sent by submitEmail, shows the address-updated toast;
        // other calls are only ignored.
        if(call == Call.UPDATE_USER) {
            log.d(TAG, "user updated - response: " + response);
            Toast.makeText(this, getString(R.string.email_address_updated), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onErrorResponse(Call call, String error) {
        showCannotReachServer(error);
    }
}
