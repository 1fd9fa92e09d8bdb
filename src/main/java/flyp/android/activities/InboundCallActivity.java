package flyp.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import flyp.android.R;
import flyp.android.dialogs.QuickReplyDialog;
import flyp.android.logging.Log;
import flyp.android.models.Greetings;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.pojo.persona.Persona;
import flyp.android.receivers.NotificationReceiver;
import flyp.android.receivers.notifications.AbstractNotification;
import flyp.android.receivers.notifications.NotificationType;
import flyp.android.util.audio.AudioPlayer;
import flyp.android.util.feature.CountDownTimer;
import flyp.android.util.image.AssetManager;
import flyp.android.util.view.WakeLockUtil;
import flyp.android.views.activities.InboundCallView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.StringHandler;

import java.util.List;

/**
 * InboundCallActivity - For handling inbound calls.
 */
public class InboundCallActivity extends FlypActivity implements InboundCallView.InboundCallViewListener, NotificationReceiver.NotificationListener, CountDownTimer.TimerListener, StringHandler.StringListener, QuickReplyDialog.QuickReplyListener {

    private static final String TAG = "InboundCallActivity";

    /**
     * Static so other classes can read it through isPrimaryCallRinging. It is set on every
     * onResume and cleared only in finishActivity.
     */
    private static boolean primaryCallIsRinging;

    /**
     * This shadows the inherited static log. Both come from Log.getInstance().
     */
    private Log log = Log.getInstance();

    private InboundCallView view;
    private AudioPlayer audioPlayer;
    private AssetManager assetManager;
    private Greetings greetings;

    private Persona persona;
    private Contact contact;

    private String switchIp;
    private String parkedCallId;

    private QuickReplyDialog quickReplyDialog;

    /** Closes an unanswered call; cancelled when the call is done, so it can't end a later one. */
    private CountDownTimer timer;

    public static boolean isPrimaryCallRinging() {
        return primaryCallIsRinging;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.d(TAG, "onCreate");

        /**
         * FLAG_TURN_SCREEN_ON = 0x00200000; // force screen on
         * FLAG_SHOW_WHEN_LOCKED = 0x00080000; // show over lockscreen
         * FLAG_DISMISS_KEYGUARD = 0x00400000; // dismiss the lock screen
         * FLAG_KEEP_SCREEN_ON = 0x00000080; // keep screen on
         */
        getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // register to listen for notifications
        NotificationReceiver.addListener(TAG, this);

        // util
        audioPlayer = AudioPlayer.getInstance();
        assetManager = AssetManager.getInstance();
        greetings = Greetings.getInstance();

        // stats
        statTracker.onInboundCallReceived(TAG);
    }

    @Override
    protected void onResume () {
        super.onResume();
        log.d(TAG, "onResume");

        // The flag is raised before the extras check.
        primaryCallIsRinging = true;

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        String contactId = extras.getString("CONTACT_ID");
        String personaId = extras.getString("PERSONA_ID");
        String ringtone = extras.getString("RINGTONE");
        switchIp = extras.getString("SWITCH_IP");
        parkedCallId = extras.getString("PARKED_CALL_ID");
        boolean buzzer = extras.getBoolean("BUZZER");

        // A resume for the contact already shown returns here, so the layout, dialog and ringing
        // are not started a second time. CONTACT_ID must be present once a contact is set.
        if (contact != null && contactId.equals(contact.getId())) {
            return;
        }

        // Both lookups are used below without a null check, so the ids in the extras must match
        // stored rows.
        persona = personaDAO.getPersonaforId(personaId);
        contact = contactDAO.getContactforId(contactId);

        log.d(TAG, "Inbound call - contact: " + contact.getNumber() + " switchIP: " + switchIp + " parkedCallId: " + parkedCallId);
        quickReplyDialog = QuickReplyDialog.newInstance(
                assetManager.getPersonaColor(persona.getColorIndex()),
                this
        );

        // The layout is set here, not in onCreate, so it is built only when a new contact arrives.
        setContentView(R.layout.activity_inbound_call);
        view = findViewById(R.id.inbound_call_root);
        view.init(this,
                persona.getName(), persona.getNumber(),
                contact.getName(), contact.getNumber()
        );

        // animate screen
        view.animate(this);

        // A missing BUZZER extra reads as false, which means the phone rings.
        if(!buzzer) {
            startRinging(ringtone);
        } else {
            startBuzzing();
        }
    }

    @Override
    public void onQuickReplyPressed () {
        log.d(TAG, "onQuickReplyPressed");
        quickReplyDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onDeclinePressed () {

        log.d(TAG, "onDeclinePressed");

        Toast.makeText(this, "SENDING CALL TO VOICE MAIL", Toast.LENGTH_LONG).show();

        // Declining sends the persona's first greeting with its text blanked. Without one, the
        // alert is shown as for a missing quick reply.
        List<Greeting> list = greetings.getGreetings(persona.getId());
        if (list == null || list.isEmpty()) {
            alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.unable_to_handle_call), true);
            return;
        }
        Greeting greeting = list.get(0);
        greeting.setText("");

        sendToVoiceMail(greeting, switchIp, parkedCallId);
    }

    /**
     * Send call to voicemail
     * @param greeting greeting audio to play
     * @param switchIp the switch IP
     * @param parkedCallId the parked call ID
     */
    private void sendToVoiceMail (Greeting greeting, String switchIp, String parkedCallId) {
        backend.callAction(this, greeting, switchIp, parkedCallId);
        finishActivity();
    }

    @Override
    public void onAcceptPressed () {

        log.d(TAG, "onAcceptPressed");

        Toast.makeText(this, "ACCEPTING CALL", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials the contact's bridge number directly and needs the CALL_PHONE
        // permission.
        intent.setData(Uri.parse("tel:" + contact.getBridgeNumber()));
        startActivity(intent);

        finishActivity();
    }

    @Override
    public void onNotificationReceived (AbstractNotification notification) {

        if (notification.type == NotificationType.HANGUP) {
            log.d(TAG, "hangup notification received: " + notification);

            // Hangups for any other contact are ignored.
            if (contact != null && notification.contactId.equals(contact.getId())) {
                log.d(TAG, "this is for primary call so hanging up");

                // they hung up on us, so finish ourselves
                finishActivity();
            }
        }
    }

    private void finishActivity () {
        log.d(TAG, "finishActivity");
        // The flag is cleared first. A failure in stopRingtone is only logged, so finish() always
        // runs.
        primaryCallIsRinging = false;
        if (timer != null) timer.cancel();

        try {
            audioPlayer.stopRingtone();
        } catch (Throwable t) {
            log.e(t);
        }

        finish();
    }

    /**
     * Start ringing and set the timer
     */
    private void startRinging (String ringtone) {

        boolean shouldRing = true;

        // check DND mode
        try {
            // Settings.Global exists from API 17. If zen_mode is missing, getInt throws, the error
            // is logged and the ringtone still plays.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                int mode = Settings.Global.getInt(getContentResolver(), "zen_mode");
                // When zen_mode reads 2 or 3, only the ringtone is skipped. The 300 ms vibration
                // below still runs.
                if (mode == 2 || mode == 3) {
                    shouldRing = false;
                }
            }
        } catch (Throwable t) {
            log.e(t);
        }

        // play ringtone
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);

            if (shouldRing) {
                audioPlayer.playRingtone(this, assetManager.getRingtoneId(ringtone));
            }
        } catch (Throwable t) {
            log.e(TAG, "Caught: " + t, t);
        }

        // start countdown
        try {
            // When the timer ends, timesUp finishes the screen, so an unanswered call closes
            // itself. An IllegalStateException is logged by message only, while other errors are
            // also logged in full.
            (timer = new CountDownTimer(1, 30000L, this)).start();
        } catch (Throwable t) {
            log.e(TAG, "caught: " + t);
            if(!(t instanceof IllegalStateException)) {
                log.e(t);
            }
        }
    }

    /**
     * Starts a buzzing action
     */
    private void startBuzzing() {
        // vibrate
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Buzz mode gives a single 500 ms vibration and no ringtone, then starts the same
            // timer as ringing.
            v.vibrate(500);
        } catch (Throwable t) {
            log.e(TAG, "Caught: " + t, t);
        }

        // start countdown
        try {
            (timer = new CountDownTimer(1, 30000L, this)).start();
        } catch (Throwable t) {
            log.e(TAG, "caught: " + t);
            if(!(t instanceof IllegalStateException)) {
                log.e(t);
            }
        }
    }

    @Override
    public void onQuickReplySelected (int quickReplyIndex) {
        log.d(TAG, "Quick Reply Selected: " + quickReplyIndex);

        List<Greeting> list = greetings.getGreetings(persona.getId());
        Greeting greeting = list != null && quickReplyIndex < list.size() ? list.get(quickReplyIndex) : null;
        Toast.makeText(this, "SENDING TO QUICK REPLY", Toast.LENGTH_LONG).show();

        // On a missing greeting, the alert is shown and the call screen stays up until the timer or a
        // hangup closes it.
        if (greeting != null) {
            backend.callAction(this, greeting, switchIp, parkedCallId);
            finishActivity();
        } else {
            alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.unable_to_handle_call), true);
        }
    }

    @Override
    public void onAttachedToWindow () {
        log.d(TAG, "onAttachedToWindow()");

        // keep screen on again at last moment
        WakeLockUtil.getInstance(this).setWindowFlags(getWindow());
    }

    @Override
    public void timesUp (int id) {
        log.d(TAG, "times up");
        finishActivity();
    }

    @Override
    public void onStringResponse (Call call, String result) {
        // A success is only logged, because the screen was already finished when the action was
        // sent.
        log.d(TAG, "response: " + result);
    }

    @Override
    public void onErrorResponse (Call call, String result) {
        // A failed call action closes the screen if it is still open. One already finished is left
        // alone, as a later call may be ringing by now.
        if (!isFinishing()) finishActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d(TAG, "onDestroy()");
        NotificationReceiver.removeListener(TAG, this);
    }
}
