/*
 * Runs the verification-code screen: it starts a countdown from a stored validation time, listens
 * for incoming SMS messages to auto-fill the code, and submits a four-digit code through
 * CreateUserRoutine. On success the routine calls userCreated, which cancels the timer and sends
 * the user to the main screen, a number-selection screen or a persona-creation redirect, depending
 * on build flavor and stored personas. If the countdown ends before that, timesUp plays the
 * default notification sound and opens the resend screen. The SMS receiver is unregistered once a
 * code has been auto-filled, or when the activity is destroyed.
 */
package flyp.android.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import flyp.android.R;
import flyp.android.config.Build;
import flyp.android.pojo.persona.Persona;
import flyp.android.receivers.PINReceiver;
import flyp.android.util.CreatePersonaRedirector;
import flyp.android.util.audio.AudioPlayer;
import flyp.android.util.feature.CountDownTimer;
import flyp.android.util.file.FileManager;
import flyp.android.util.file.FileUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.ValidateView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.DownloadAssetsRoutine;
import flyp.android.volley.routines.startup.CreateUserRoutine;

import java.util.List;

public class ValidateActivity extends FlypActivity implements CreateUserRoutine.CreateUserListener, ValidateView.ValidateViewListener, CountDownTimer.TimerListener, PINReceiver.SMSReceiverListener, CreatePersonaRedirector.RedirectorListener {
    private static final String TAG = "ValidateActivity";
    private CountDownTimer timer;
    /**
     * Once true, timesUp does nothing.
     */
    private boolean isCancelled;
    private PINReceiver smsReceiver;
    private ValidateView view;
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);
        initToolbar(getString(R.string.enter_verification_code), assetManager.getPersonaColor("1"), false);
        view = findViewById(R.id.validate_root);
        view.init();
        startTimerCountdown();
        smsReceiver = new PINReceiver(this);
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        if (dialog != null) {
            dialog.dismiss();
        }
        view.closeKeyboard(getWindow());
    }

    /**
     * The wait ends five minutes after the stored validation time, not five minutes from now. For
     * example, if the validation time is T and now is T+120000 ms, the end is T+300000, so the
     * timer gets 180000 ms. If now is already past the end, the interval becomes 0.
     */
    private void startTimerCountdown() {

        long timerInterval = 300 * 1000; // 5 minutes
        long currentTime = System.currentTimeMillis();
        long timerEndActual = preferences.getValidationTime() + timerInterval;

        if (timerEndActual > currentTime) {
            timerInterval = timerEndActual - currentTime;
            log.d(TAG, "timer set for: " + timerInterval + " in future");
        } else {
            timerInterval = 0;
        }

        timer = new CountDownTimer(0, timerInterval, this);
        timer.start();

    }

    /**
     * Setting the flag makes any timesUp call that still arrives after cancel do nothing, so a
     * verified user is not sent to the resend screen.
     */
    private void cancelTimerCountdown() {
        timer.cancel();

        isCancelled = true;
    }

    @Override
    public void submit(String pin) {
        // A code of any length other than four only shows an alert and records an input error; no
        // routine is started.
        if (pin.length() != 4) {
            alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.please_enter_a_valid_code), false);
            statTracker.onVerificationCodeInputError(TAG);
        } else {

            // The OK button stays disabled while the routine runs; only connectionError turns it
            // back on, which prevents a second submission meanwhile.
            view.closeKeyboard(getWindow());
            view.disableOkButton();
            CreateUserRoutine routine = new CreateUserRoutine(this, this, backend, personaDAO, contactDAO, greetingDAO, prefs, pin, client, MDNUtil.getInstance());
            routine.run();

        }
    }

    @Override
    public void userCreated() {

        cancelTimerCountdown();

        // Flex builds always go to the main screen. Other builds branch on whether any personas
        // are stored locally.
        if (Build.isFlex()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            List<Persona> personaList = personaDAO.getAllPersonas();
            if (personaList.size() == 0) {
                if (Build.isSolo()) {
                    // The plan id comes from the "sys_id" preference. multiPersona stays false
                    // when no plan id is stored, and otherwise takes the plan's number-selection
                    // flag.
                    String planId = prefs.getString("sys_id", null);
                    boolean multiPersona = false;

                    if (planId != null) {
                        multiPersona = planDAO.getPlanforId(planId).getNumberSelection();
                    }
                    CreatePersonaRedirector redirector = new CreatePersonaRedirector(this, client, "", multiPersona, planId, backend, greetingDAO, planDAO, personaDAO, alertDialogUtil, prefs, this);
                    redirector.redirect();
                } else {
                    startActivity(new Intent(this, NumberSelectorActivity.class));
                    finish();
                }
            } else {
                // With existing personas, the asset download routine is run for them before the
                // main screen is opened.
                DownloadAssetsRoutine downloadRoutine = new DownloadAssetsRoutine(backend, personaList, planDAO, FileUtil.getInstance(), FileManager.getInstance());
                downloadRoutine.run();
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public void timesUp(int requestCode) {
        // Ignored once cancelTimerCountdown has run, so a successful verification wins over a late
        // timer callback.
        if (!isCancelled) {
            final AudioPlayer player = AudioPlayer.getInstance();
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player.playAudio(this, notification);
            startActivity(new Intent(this, ResendValidationActivity.class));
            view.resetView();
            finish();
        }
    }

    @Override
    public void connectionError(Call call, String message) {
        // The dialog is kept in a field so onPause can dismiss it. The server message is appended
        // to the generic error text.
        dialog = alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.error_getting_flyp) + message, false);
        view.enableOkButton();
        view.resetView();
    }

    @Override
    public void SMSReceived(final String pin) {
        log.d(TAG, "pin received: " + pin);
        statTracker.onVerificationCodeInput(TAG, "autoFill");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setPin(pin);
                unregister();
            }
        }, 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                submit(pin);
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before its wait ends does not open the resend screen.
        timer.cancel();
        unregister();
    }

    /**
     * Nulling the field makes later calls, such as the one in onDestroy after an auto-fill, do
     * nothing. Any exception from unregisterReceiver is caught and dropped.
     */
    private void unregister() {
        try {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The redirector chooses the next screen; this activity only starts it and closes itself.
     */
    @Override
    public void onCreatePersonaRedirect(Intent intent) {
        startActivity(intent);
        finish();
    }
}
