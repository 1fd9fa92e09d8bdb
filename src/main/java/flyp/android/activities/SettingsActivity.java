/*
 * Settings screen showing the account number, the app name with build text, and the list of
 * personas, and routing each menu action. Refresh asks for confirmation, then fetches personas,
 * parses them off the main thread and saves them, showing a progress dialog that is closed on
 * success or on any error along that chain. Reporting a problem builds a log in the background
 * while a timer limits the wait, and the support email is sent either with the log or, on timeout,
 * without it. The activity listens to RefreshManager under its tag from onCreate to onDestroy and
 * rebuilds the persona list on each callback.
 */
package flyp.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.adapters.PersonaSettingsAdapter;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.pojo.persona.Persona;
import flyp.android.tasks.GenerateLogTask;
import flyp.android.tasks.persona.ParsePersonasTask;
import flyp.android.tasks.persona.SavePersonasTask;
import flyp.android.util.feature.CountDownTimer;
import flyp.android.util.feature.EmailUtil;
import flyp.android.util.feature.KeyboardUtil;
import flyp.android.util.feature.ShareUtil;
import flyp.android.util.file.FileUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.Refreshable;
import flyp.android.views.activities.SettingsView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.StringHandler;

import java.io.File;
import java.util.List;

public class SettingsActivity extends FlypActivity implements GenerateLogTask.GenerateLogListener, CountDownTimer.TimerListener, 
		StringHandler.StringListener, SavePersonasTask.SavePersonasListener, GenericDialogFragment.GenericDialogListener, PersonaSettingsAdapter.PersonaAdapterListener, ParsePersonasTask.ParsePersonasListener, Refreshable, SettingsView.SettingsViewListener {

	private static final String TAG = "SettingsActivity";
	
	private static final int LOG_GENERATOR_TIMEOUT_MS = 3000;
	
	private MDNUtil mdnUtil;
	private GenerateLogTask generateLogTask;

	private ProgressDialog progressDialog;
	private Resources resources;

	private SettingsView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		view = findViewById(R.id.settings_root);

		// The first letter is capitalized, so "solo" becomes "Solo" before the build text is
		// appended.
		String appName = "solo";
		
		initToolbar(getString(R.string.title_activity_settings), getResources().getColor(R.color.flyp_all_green), true);
		
		statTracker.onViewSettingsScreen(TAG);
		
		mdnUtil = MDNUtil.getInstance();

		resources = getResources();

		Bundle extras = getIntent().getExtras();
		boolean shouldShare = extras != null ? extras.getBoolean("SHOW_SHARE", false) : false;

		// Launching with SHOW_SHARE set to true opens the share flow right away.
		if (shouldShare) shareFlyp();

		view.init(mdnUtil.toNational(client.getNumberCountryCode(), client.getAddress()),
				appName.substring(0, 1).toUpperCase() + appName.substring(1) + " v2.4.6.66" + TextUtil.getBuildText(), this);
		
		initPersonasList();

		RefreshManager.getInstance().addListener(TAG, this);
	}

	private void initPersonasList() {

		// A new adapter is built from all personas read at this moment, which is why onRefreshView
		// calls this to show changes.
		PersonaSettingsAdapter adapter = new PersonaSettingsAdapter(this, R.layout.list_item_persona, personaDAO.getAllPersonas(), AssetManager.getInstance(), DateTimeUtil.getInstance(), mdnUtil, this);
		view.setPersonaAdapter(adapter);
	}

	@Override
	public void onResume() {

		super.onResume();

		KeyboardUtil.closeKeyboard(getWindow());
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		
		// Pausing cancels a running log task, and a later timeout then finds nothing to cancel and
		// sends no email.
		cancelGenerateLogTask();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		RefreshManager.getInstance().removeListener(TAG, this);
	}

	private boolean cancelGenerateLogTask() {

		// This is true only when a task exists and this call cancelled it. It is false when no
		// task was started or the task already finished or was cancelled, which lets timesUp tell
		// whether the log beat the timeout.
		if (generateLogTask != null && generateLogTask.cancel(true)) return true;
		
		return false;
	}

	@Override
	public void onStringResponse(Call call, String response) {

		switch (call) {

		case FETCH_PERSONAS:

			// Parsing runs on the thread pool, and the list comes back in onPersonasParsed.
			new ParsePersonasTask(response, planDAO, FileUtil.getInstance(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onErrorResponse(Call call, String errorMessage) {
		
		showCannotReachServer(errorMessage);
	}
	
	@Override
	public void onPersonasSaved(int response) {

		stopProgressBar();

		// The progress dialog is closed first, then only a result of 1 counts as success and any
		// other value shows the server error.
		if (response == 1) {
			Toast.makeText(this, getString(R.string.success), Toast.LENGTH_SHORT).show();
		} else {
			showCannotReachServer("");
		}
	}
	
	private void showCannotReachServer(String errorMessage) {
		
		alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.could_not_register_with_server) + errorMessage, true);
		
		// This also closes the progress dialog and does nothing if none is showing.
		stopProgressBar();
	}

	@Override
	public void positivePressed(boolean ok) {

		// When the user cancels the dialog, nothing is fetched and no progress dialog appears.
		if (ok) {

			showProgressBar();

			backend.fetchPersonas(this);
		}
	}

	@Override
	public void onPersonaSelected(Persona persona) {
		
		statTracker.onPersonaDetail(TAG);

		// The persona is stored app-wide and its id is also passed in the intent.
		FlypApp.setSelectedPersona(persona);

		Intent intent = new Intent(getApplicationContext(), NumberSettingsActivity.class);
		intent.putExtra("PERSONA_ID", persona.getId());
		startActivity(intent);
	}

	@Override
	public void timesUp(int requestCode) {
		
		// log generation took too long: send the report without a log file
		if (cancelGenerateLogTask()) {
			generateLogTask.dismiss();
			// A null log means the report email goes out without an attachment.
			logGenerated(null);
		}
	}

	@Override
	public void logGenerated(File log) {
		
		EmailUtil.email(app, this, log);
	}

	private void start(Intent intent) {

		startActivity(intent);
	}

	private void shareFlyp() {
		ShareUtil.onShareClick(this, TAG);
	}

	private void report() {
		
		try {
			generateLogTask = new GenerateLogTask(this, this);
			generateLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			// The timer calls timesUp after LOG_GENERATOR_TIMEOUT_MS, three seconds, if the log
			// task can still be cancelled by then.
			new CountDownTimer(0, LOG_GENERATOR_TIMEOUT_MS, this).start();
			
		} catch (Throwable th) {
			// Any failure while starting the task or timer is only logged, so no email is sent in
			// that case.
			log.e(TAG, "caught: " + th, th);
		}
	}
	
	@Override
	public void onPersonasParsed(Integer result, List<Persona> list) {
		
		if (list != null) {
			
			// A null list means parsing failed; otherwise the personas are saved through the DAOs
			// and the result arrives in onPersonasSaved.
			new SavePersonasTask(personaDAO, greetingDAO, contactDAO, list, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
		} else {
			
			showCannotReachServer("");
		}
	}
	
	@Override
	public void onRefreshView() {
		
		initPersonasList();
	}

	@Override
    public void onAbout() {
		
		statTracker.onAboutApp(TAG);
		
		// Opens the about page in whichever app handles ACTION_VIEW for the address.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example")));
	}

	@Override
    public void onTerms() {
		
		statTracker.onViewTos(TAG);
		
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/terms")));
	}

	@Override
	public void onHelp() {
		
		statTracker.onViewFaq(TAG);
		
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpdesk.example")));	
	}

	@Override
	public void onRefresh() {
		
		String resync = getString(R.string.refresh);
		String doYouWantResync = getString(R.string.do_you_want_to_resynch);

		String ok = getString(R.string.ok);
		String cancel = getString(R.string.cancel);

		String tag = "";

		GenericDialogFragment df = GenericDialogFragment.newInstance(resync, doYouWantResync, ok, cancel, this);		
		// The confirmation dialog is shown with an empty tag, and its answer comes back in
		// positivePressed.
		df.show(getSupportFragmentManager(),tag);
	}

	@Override
	public void onRateApp() {
		
		statTracker.onRateApp(TAG);

		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID&hl=en")));
	}

	@Override
	public void onShareApp() {

		statTracker.onShareApp(TAG);

		shareFlyp();
	}

	@Override
	public void onReportApp() {

		statTracker.onReportProblem(TAG);

		report();	
	}

	private void showProgressBar() {

		// The dialog is kept in a field so that stopProgressBar can dismiss it when saving
		// finishes or an error is shown.
		progressDialog = ProgressDialog.show(this, resources.getString(R.string.refreshing_all_data), resources.getString(R.string.please_wait));
	}

	private void stopProgressBar() {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
