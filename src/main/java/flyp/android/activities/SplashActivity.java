/*
 * Shows the launch screen, then, once a short timer ends, asks the server at the same time whether
 * this build must be upgraded and whether the user's country is supported, and acts on the
 * combined answer. onCreate starts a CountDownTimer whose timesUp callback zips the two
 * RemoteRepository checks into one StateResponse. The main-thread subscriber then calls
 * startupFinished, shows a non-cancellable upgrade dialog whose OK opens the store page, or shows
 * the fatal server alert. startMain prunes cached MMS older than thirty days on a thread pool and
 * opens MainActivity only from the pruning callback; the other start methods open their screen and
 * finish this one.
 */
package flyp.android.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import flyp.android.R;
import flyp.android.api.FlypAPI;
import flyp.android.api.StateResponse;
import flyp.android.api.StateType;
import flyp.android.config.Build;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.repository.RemoteRepository;
import flyp.android.splash.SplashViewModel;
import flyp.android.tasks.mms.PruneMmsCacheTask;
import flyp.android.util.Prefs;
import flyp.android.util.feature.CountDownTimer;
import flyp.android.util.file.FileManager;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.views.activities.SplashView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.startup.ExistingUserRoutine;
import flyp.android.volley.routines.startup.StartupRoutine;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.BiFunction;

public class SplashActivity extends FlypActivity
        implements GenericDialogFragment.GenericDialogListener,
        StartupRoutine.StartupListener,
        ExistingUserRoutine.ExistingUserListener,
        PruneMmsCacheTask.DeleteAllMmsListener,
        CountDownTimer.TimerListener{

    /**
     * Log tag, also passed to the stat tracker as the screen name on app launch.
     */
    private String TAG = "SplashActivity";
    private SplashView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        view = findViewById(R.id.splashRoot);
        // Only Build.isFlyp() builds play the splash animation; every other build removes it, so
        // the screen stays static.
        if (Build.isFlyp()) {
            view.animate(this);
        } else {
            view.removeAnimation();
        }

        Log.d("Number","Valid" + MDNUtil.getInstance().isValidNumber("NI", "50555550100"));

        // display version name
        displayVersion();

        // Records how many personas are stored locally before any server check runs.
        statTracker.setSubQuantity(personaDAO.getAllPersonas().size());
        // This activity is the TimerListener, so the startup checks run from timesUp once the
        // timer ends rather than inside onCreate.
        new CountDownTimer(0, 200, this).start();
    }

    private void displayVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label joins versionName, a fixed ".66" segment and the build text; with
            // versionName 3.2 it reads "v3.2.66" followed by TextUtil.getBuildText().
            String version = "v" + info.versionName + ".66" + TextUtil.getBuildText();

            // The label is hidden on isKddi() builds and on release builds of isSolo(); every
            // other combination shows it.
            if (!Build.isKddi() && !(Build.isSolo() && Build.isRelease())) {
                view.setVersion(version);
            }

            // The launch event sits inside the try, so a failure reading package info skips it;
            // any Throwable is only logged and the splash carries on.
            statTracker.onAppLaunch(TAG);
        } catch (Throwable t) {
            log.e(TAG, "caught: " + t, t);
        }
    }

    @Override
    public void timesUp(int requestCode) {
        // A new repository is built on each timer callback, reading preferences through this
        // activity's context.
        final RemoteRepository repository = new RemoteRepository(FlypAPI.Companion.getInstance(), new Prefs(SplashActivity.this));

        // Single.zip waits for both checks and fails as a whole if either one errors, so the
        // BiFunction only ever sees two booleans.
        Single<StateResponse> stateResponseSingle =
                Single.zip(repository.checkMinVersion(),repository.checkSupportedCountry(), new BiFunction<Boolean, Boolean, StateResponse>() {
                    @Override
                    public StateResponse apply(Boolean needUpgrade, Boolean countrySupported) throws Exception {
                        // Upgrade takes priority: a build that needs an upgrade gets NEEDS_UPGRADE
                        // even when the country is also unsupported.
                        if(needUpgrade){
                            return new StateResponse(StateType.ERROR, SplashViewModel.NEEDS_UPGRADE);
                        }
                        if(!countrySupported){
                            // The subscriber below tells the two errors apart by their message.
                            return new StateResponse(StateType.ERROR, SplashViewModel.COUNTRY_NOT_SUPPORTED);
                        }
                        return new StateResponse(StateType.SUCCESS, null);
                    }
                });


        // observeOn moves the result to the main thread, because every branch below shows a dialog
        // or starts an activity.
        stateResponseSingle.observeOn(AndroidSchedulers.mainThread()).subscribe(new BiConsumer<StateResponse, Throwable>() {
            @Override
            public void accept(final StateResponse stateResponse, Throwable throwable) throws Exception {
                // When either check fails, the fatal server alert is shown instead.
                if(throwable == null) {
                    Log.d("State", stateResponse.toString());
                    if (stateResponse.getStateType() == StateType.SUCCESS) {

                        // isNewClient() is read only after both checks have succeeded.
                        startupFinished(repository.isNewClient());

                    }else if (stateResponse.getMessage().equals(SplashViewModel.NEEDS_UPGRADE)) {
                        upgradeRequired();
                    }else if (stateResponse.getMessage().equals(SplashViewModel.COUNTRY_NOT_SUPPORTED)) {
                        // An unsupported country shows the same generic server alert as a network
                        // failure, with no separate message.
                        connectionError();
                    }
                } else {
                    connectionError();
                }
            }
        });

    }

    @Override
    public void startupFinished(boolean isNew) {
    }

    @Override
    public void upgradeRequired() {
        // The message ends with the client's minimum version in parentheses, for example "(2.0).",
        // and this activity receives the OK press.
        GenericDialogFragment fragment = GenericDialogFragment.newInstance(
                getString(R.string.upgrade_alert_title),
                getString(R.string.please_upgrade_to_latest_version) + " (" + client.getMinVersion() + ").",
                getString(R.string.ok),
                null,
                this);
        // Without a cancel option the dialog can only be left through its positive button.
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "");
    }

    @Override
    public void positivePressed(boolean ok) {
        // Only a positive press opens the store page through ACTION_VIEW, letting the system pick
        // the store app or a browser, and then finishes the splash.
        if (ok) {
            // go to playstore in browser or bring up playstore if app is installed
            String url = "https://play.google.com/store/apps/details?id=solo.android&hl=en";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            finish();
        }
    }

    @Override
    public void connectionError(Call call, String error) {
        // Same alert as the overload without arguments, but with the routine's error text appended
        // straight after the startup message.
        alertDialogUtil.showAlert(this,
                getString(R.string.server_error),
                getString(R.string.cannot_startup_app) + error,
                true);
    }

    public void connectionError() {
        alertDialogUtil.showAlert(this,
                getString(R.string.server_error),
                getString(R.string.cannot_startup_app),
                true);
    }

    @Override
    public void startMain() {
        log.d(TAG, "deleting MMS cache");
        // delete 30 day old MMS in cache
        long thirtyDaysAgo = System.currentTimeMillis() - (30L * 24L * 60L * 60L * 1000L);
        // Runs on the shared thread pool rather than AsyncTask's serial executor; MainActivity
        // opens only when onMmsCacheDeleted is called back.
        new PruneMmsCacheTask(FileManager.getInstance(), thirtyDaysAgo, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void startSelectNumber() {
        log.d(TAG, " *********   ************  user country: " + client.getCountry());
        // Each start method finishes the splash, so pressing back never returns to it.
        startActivity(new Intent(this, NumberSelectorActivity.class));
        finish();
    }

    @Override
    public void startSystemPlans() {
        startActivity(new Intent(this, SystemPlansActivity.class));
        finish();
    }

    @Override
    public void startStripePurchase(String personaId) {
        Intent intent = new Intent(this, StripePurchaseActivity.class);
        // StripePurchaseActivity reads the persona id from the PERSONA_ID key in its onCreate.
        intent.putExtra("PERSONA_ID", personaId);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMmsCacheDeleted(int status, int numDeleted) {
        // The status and count are not checked, so Main opens even if the pruning failed.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
