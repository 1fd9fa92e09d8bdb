/*
 * Shows the conversation between a persona and one contact and handles everything started from it.
 * Loading happens in two steps: LoadContactCommsTask reads stored communications and onCommsLoaded
 * installs a fresh adapter, then LoadContactFeedRoutine fetches from the server and
 * onContactFeedLoaded appends the results and stops the refresh spinner. Texts go through one
 * reused TextMessageRoutine. Camera, gallery and microphone results come back through
 * onActivityResult: images pass through OptimizeImageTask and a confirm dialog before
 * SendMMSRoutine, while recordings are sent directly. The commAction field is shared by every
 * confirm dialog and tells positivePressed what to run, and the static visibility fields let other
 * code ask which contact's feed is on screen.
 */
package flyp.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import flyp.android.R;
import flyp.android.adapters.ContactFeedAdapter;
import flyp.android.adapters.holders.AudioHolder;
import flyp.android.config.Build;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.dialogs.GenericImageDialogFragment;
import flyp.android.enums.CommAction;
import flyp.android.enums.CommState;
import flyp.android.enums.CommType;
import flyp.android.enums.Operation;
import flyp.android.logging.Log;
import flyp.android.network.NetworkManager;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.mms.Audio;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.pojo.persona.Persona;
import flyp.android.receivers.NotificationReceiver;
import flyp.android.receivers.notifications.AbstractNotification;
import flyp.android.receivers.notifications.NotificationType;
import flyp.android.storage.MmsCacheDAO;
import flyp.android.tasks.EncodeURITask;
import flyp.android.tasks.comm.LoadContactCommsTask;
import flyp.android.tasks.mms.OptimizeImageTask;
import flyp.android.tasks.mms.PruneMmsCacheTask;
import flyp.android.util.audio.AudioPlayer;
import flyp.android.util.audio.AudioState;
import flyp.android.util.feature.DialerUtil;
import flyp.android.util.feature.KeyboardUtil;
import flyp.android.util.file.FileManager;
import flyp.android.util.mms.DisplayMetrics;
import flyp.android.util.mms.MimeUtil;
import flyp.android.util.mms.MmsUtil;
import flyp.android.util.mms.PhotoUtil;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.views.activities.ContactFeedView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.comm.DeleteConversationRoutine;
import flyp.android.volley.routines.comm.LoadContactFeedRoutine;
import flyp.android.volley.routines.comm.TextMessageRoutine;
import flyp.android.volley.routines.contact.CreateUpdateContactRoutine;
import flyp.android.volley.routines.mms.GetMMSRoutine;
import flyp.android.volley.routines.mms.SendMMSRoutine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import may.will.emojitextview.EmojiHandler;

/**
 * This activity represents the feed of communication between a persona and a contact. It may include
 * a list of items such as an inbound call, a voicemail, or an sms message.
 */
public class ContactFeedActivity extends FlypActivity implements ContactFeedView.ContactFeedViewListener, LoadContactFeedRoutine.LoadContactFeedRoutineListener,
    TextMessageRoutine.TextMessageRoutineListener, NotificationReceiver.NotificationListener, GenericDialogFragment.GenericDialogListener,
    DeleteConversationRoutine.DeleteConversationListener, MediaPlayer.OnCompletionListener, EncodeURITask.EncodeURIListener,
    OptimizeImageTask.OptimizeImageListener, SendMMSRoutine.SendMMSListener, GetMMSRoutine.RetrieveMMSListener, LoadContactCommsTask.LoadCommsListener,
    ContactFeedView.PopupMenuListener, PruneMmsCacheTask.DeleteAllMmsListener, GenericImageDialogFragment.GenericImageDialogListener,
    CreateUpdateContactRoutine.CreateContactListener {

    /**
     * Request codes for the camera, recorder and gallery activities. onActivityResult tells the
     * results apart by these values, so each must stay distinct.
     */
    private static final int REQUEST_CODE_CAMERA = 10;
    private static final int REQUEST_CODE_MICROPHONE = 20;
    private static final int REQUEST_CODE_ATTACH_IMAGE = 40;

    /**
     * Also used as the key for registering and removing the NotificationReceiver listener, as a
     * dialog fragment tag and as the label passed to statTracker.
     */
    private static final String TAG = "ContactFeedActivity";

    /**
     * Static, so it is shared by all instances: onResume sets it to true and onPause sets it to
     * false.
     */
    private static boolean isVisible; // this allows us to know if this is the visible activity
    /**
     * Written in onResume and never cleared on pause, so it can hold a stale contact;
     * ifVisibleGetContactId only trusts it while isVisible is true.
     */
    private static Contact visibleContact; // the contact of the feed that resumed last
    private AudioPlayer audioPlayer; // class responsible for playing audio
    private TextMessageRoutine textRoutine; // routine used to send new text messages
    private ProgressDialog progressDialog; // the progress dialog
    /**
     * A single slot shared by the delete, retry and send-image dialogs. Each dialog overwrites it
     * just before it is shown, so the most recently shown dialog decides what positivePressed
     * does.
     */
    private CommAction commAction; // the action to run when the choice dialog is confirmed
    /**
     * Created with temporary files before the camera or gallery is launched, replaced by the
     * optimized image in onImageOptimized, and set to null when the user declines the image or
     * after onMMSSent.
     */
    private Image image; // used when picking images or taking pictures
    private ContactFeedView view;
    /**
     * Holds the most recent send, so that a RETRY_SEND confirmation can call retryUpload on that
     * same routine.
     */
    private SendMMSRoutine sendMMSRoutine;
    /**
     * Holds the most recent download, so that a RETRY_GET confirmation can call retry on that same
     * routine.
     */
    private GetMMSRoutine getMMSRoutine;
    private MmsUtil mmsUtil;
    private FileManager fileManager;
    private MmsCacheDAO cacheDAO;
    private Log log;
    private DialerUtil dialerUtil;
    private Contact contact;
    private Persona persona;
    private GenericDialogFragment choiceDialog;
    private GenericImageDialogFragment confirmSendImageDialog;
    /**
     * Set just before dialing in callPressed. onRestart reads it and then resets it.
     */
    private boolean placedOutboundCall; // used to determine when to refresh the ContactFeed in onRestart()
    private Menu menu;

    public ContactFeedActivity() {
        placedOutboundCall = false;
    }

    /**
     * @return if the {@link ContactFeedActivity} is visible, it returns the contactId that the conversation feed represents.
     *         If the activity is not visible, it will return null.
     */
    public static String ifVisibleGetContactId() {
        // Returns an id only between onResume and onPause, and only once a contact has been
        // loaded. Both fields are static, so any instance's pause or resume changes them.
        if (ContactFeedActivity.isVisible && visibleContact != null) {
            return visibleContact.getId();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_feed);
        // Fills the shared DisplayMetrics instance with this window's display metrics, so other
        // code reading the singleton sees the current screen.
        DisplayMetrics dm = DisplayMetrics.getInstance();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.audioPlayer = AudioPlayer.getInstance();
        this.dialerUtil = new DialerUtil(this.ctx);
        this.mmsUtil = new MmsUtil();
        this.fileManager = FileManager.getInstance();
        this.cacheDAO = new MmsCacheDAO(this.fileManager);
        this.log = Log.getInstance();
        this.view = this.findViewById(R.id.cf_root);
        this.view.setPopupMenuListener(this);

        final Bundle extras = getIntent().getExtras();
        // If there are no extras or no CONTACT_ID, onCreate stops here. contact and persona stay
        // null, no notification listener is registered and no feed is loaded.
        if (extras == null) {
            return;
        }
        String contactId = extras.getString("CONTACT_ID", null);
        if (contactId == null) {
            return;
        }

        // Opening a conversation dismisses the pending notification.
        NotificationReceiver.cancelNotification();
        // The contact and its persona must both exist in the DAOs. The following lines dereference
        // them directly, including the persona's colour index.
        this.contact = this.contactDAO.getContactforId(contactId);
        this.persona = this.personaDAO.getPersonaforId(this.contact.getPersonaId());

        int themeColor = assetManager.getPersonaColor(persona.getColorIndex());

        // Registered under TAG. onDestroy removes it with the same key, which ends the
        // notification callbacks to this instance.
        NotificationReceiver.addListener(TAG, this);

        // The spinner start is posted to the view's message queue, so it runs on a later pass of
        // the UI thread instead of inside onCreate. onContactFeedLoaded turns it off.
        this.view.post(new Runnable() {
            @Override
            public void run() {
                ContactFeedActivity.this.view.setRefreshing(true);
            }
        });

        // The view is given the theme colour and this activity as its listener before the toolbar
        // is set up and any loading starts.
        this.view.init(themeColor, this);


        /*
         * View has been inflated. Proceed to set toolbar and load the conversation.
         */
        super.initToolbar(TextUtil.formatContactTitle(contact, persona.getCountryCode(), MDNUtil.getInstance()), themeColor, true);
        // Starts the local load. Its completion in onCommsLoaded then triggers the server refresh.
        this.loadContactComms(contactId);

        KeyboardUtil.closeKeyboard(getWindow());
        this.statTracker.onConversationView(TAG);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only the flag is cleared. visibleContact keeps its value until the next onResume of any
        // instance.
        ContactFeedActivity.isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContactFeedActivity.isVisible = true;
        // Overwritten by whichever instance resumes last, so with several feeds open the static
        // reflects the newest one.
        ContactFeedActivity.visibleContact = this.contact;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this instance under the same TAG key used in onCreate. The call is made even
        // when onCreate returned early and never registered the listener.
        NotificationReceiver.removeListener(TAG, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        this.log.d(ContactFeedActivity.TAG, "restarting");

        /*
         * Refresh the ContactFeed only if no outbound call was placed from here.
         */
        if (this.placedOutboundCall == false) {
            // callPressed sets placedOutboundCall, and only the first restart after the call
            // skips this reload.
            this.loadContactComms(this.contact.getId());
        }
        // Reset on every restart, so only the first return after placing a call skips the reload.
        this.placedOutboundCall = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that refreshMenu can find the block item again later, for example
        // after onContactCreatedUpdated.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();

        // A visible contact or a group member gets the full action menu. Any other contact gets
        // the add-contact menu, which lets the number be saved.
        if (this.contact != null && (this.contact.isVisible() || contact.getGroupId() != null)) {
            inflater.inflate(R.menu.message_activity_actions, menu);
        } else {
            inflater.inflate(R.menu.message_add_contact_actions, menu);
        }

        // Sets the block item's title and the view's blocked banner to match the contact's current
        // flag.
        this.refreshMenu();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        Intent intent;
        final int id = item.getItemId();
        // Every menu item, including home and clear cache, requires a network connection. Without
        // one, an alert is shown and the event is consumed, so nothing else runs.
        if (!NetworkManager.haveNetworkConnection(this)) {
            this.alertDialogUtil.showAlert(ContactFeedActivity.this, this.getString(R.string.no_data_connection),
                this.getString(R.string.device_does_not_have_data_connection), false);

            return true;
        } else {
            switch (id) {
                /**
                 * Clicking View Contact will launch the contact details Activity.
                 */
                case R.id.view_contact:
                    // Retrieve chosen contact, and move to next activity
                    if (this.contact == null) {
                        return true;
                    }

                    // The details screen opens in READ mode with the persona, contact and group
                    // ids. This activity then finishes, so back does not return to this feed.
                    intent = new Intent(this, ContactDetailsActivity.class);
                    intent.putExtra("PERSONA_ID", this.persona.getId());
                    intent.putExtra("CONTACT_ID", this.contact.getId());
                    intent.putExtra("GROUP_ID", this.contact.getGroupId());
                    intent.putExtra("OPERATION", String.valueOf(Operation.READ));

                    startActivity(intent);

                    finish();
                    return true;

                case android.R.id.home:
                    /* Go back to MainActivity */
                    this.handleBackButton();
                    return true;

                /**
                 * Clicking Save Contact will launch the save contact Activity.
                 */
                case R.id.save_contact:
                    this.log.d(ContactFeedActivity.TAG, "save contact selected with invisible contact: " + this.contact.getId());
                    if (this.contact == null) {
                        return true;
                    }

                    // The same extras as View Contact, but in WRITE mode, so the details screen
                    // opens for editing.
                    intent = new Intent(this, ContactDetailsActivity.class);
                    intent.putExtra("PERSONA_ID", this.persona.getId());
                    intent.putExtra("CONTACT_ID", this.contact.getId());
                    intent.putExtra("GROUP_ID", this.contact.getGroupId());
                    intent.putExtra("OPERATION", String.valueOf(Operation.WRITE));

                    startActivity(intent);

                    this.finish();
                    return true;

                /**
                 * Clicking Add to Contact will launch the choose contact Activity.
                 */
                case R.id.add_to_contact:
                    this.log.d(ContactFeedActivity.TAG, "add to contact selected");

                    if (this.contact == null) {
                        return true;
                    }

                    // AddToContactActivity receives the raw number to attach to an existing
                    // contact, together with the persona id.
                    intent = new Intent(this, AddToContactActivity.class);
                    intent.putExtra("NEW_NUMBER", this.contact.getNumber());
                    intent.putExtra("PERSONA_ID", this.persona.getId());

                    startActivity(intent);

                    this.finish();
                    return true;

                /**
                 * Clicking Delete Thread will delete the entire conversation between this persona and contact.
                 */
                case R.id.delete_thread:
                    this.log.d(ContactFeedActivity.TAG, "delete thread selected");
                    // Deletion always asks first. commAction is set before the dialog is shown, so
                    // a confirmation reaches the DELETE case in positivePressed.
                    this.choiceDialog = GenericDialogFragment.newInstance(this.getString(R.string.delete_conversation),
                        this.getString(R.string.are_you_sure_you_want_to_delete_all_messages), this.getString(R.string.yes),
                        this.getString(R.string.cancel), this);
                    this.commAction = CommAction.DELETE;
                    this.choiceDialog.show(this.getSupportFragmentManager(), "");

                    return true;

                case R.id.block_contact:
                    if (this.contact == null) {
                        return true;
                    }

                    // Starts as an empty list. For a group it is replaced by every member from the
                    // DAO; otherwise it holds just the feed's contact.
                    List<Contact> contactList = new ArrayList<>();

                    // The blocked flag is toggled locally before the server call. Group members
                    // read from the DAO get the same new value, and the toast in
                    // onContactCreatedUpdated reports this toggled state. A failed call toggles
                    // it back.
                    this.contact.setBlocked(!this.contact.isBlocked());

                    if (this.contact.getGroupId() != null) {
                        contactList = this.contactDAO.getContactsForGid(this.contact.getGroupId());
                        // The loop variable shadows the field. Unqualified contact is the group
                        // member here, and this.contact is the feed's contact whose toggled state
                        // is copied.
                        for (Contact contact : contactList) {
                            contact.setBlocked(this.contact.isBlocked());
                        }
                    } else {
                        contactList.add(this.contact);
                    }

                    // One routine updates every listed contact on the server. The outcome arrives
                    // in onContactCreatedUpdated, in onCreateUpdateContactError, or in
                    // connectionError for CREATE_CONTACT_GROUP, and the last two undo the local
                    // toggle.
                    new CreateUpdateContactRoutine(VolleyBackend.getInstance(), contactList, this.contactDAO, this.persona.getId(),
                        this.persona.getNumber(), this.persona.getCountryCode(), this).run();
                    return true;
                case R.id.clear_cache:
                    // The current time is passed to the prune task, which runs on the thread pool
                    // and reports back through onMmsCacheDeleted.
                    new PruneMmsCacheTask(FileManager.getInstance(), System.currentTimeMillis(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Callbacks from the View
     */

    @Override
    public void callPressed() {
        this.log.d(ContactFeedActivity.TAG, "Call Pressed");
        // Calling is allowed by default. Only Solo builds consult the persona's plan, whose voice
        // flag decides.
        Boolean allowed = true;

        if (Build.isSolo()) {
            String planId = this.persona.getPlanId();
            allowed = this.planDAO.getPlanforId(planId).isVoiceEnabled();
        }

        // When the plan disallows calls, an informational dialog with a single OK button is shown
        // and no dial happens.
        if (!allowed) {
            GenericDialogFragment dialog = GenericDialogFragment.newInstance(getString(R.string.disabled_call_title), getString(R.string.disabled_call_text), getString(R.string.ok), null, null);
            dialog.show(getSupportFragmentManager(), ContactFeedActivity.TAG);
            return;
        }

        // Set before dialing, so the onRestart that follows the return from the call skips the
        // feed reload.
        this.placedOutboundCall = true;
        this.dialerUtil.dial(this.contact.getNumber(), this.contact.getBridgeNumber(), this.contact.getPhoneType(), this.persona,
            this.getSupportFragmentManager(), "conversation");
    }

    @Override
    public void sendPressed() {
        this.log.d(ContactFeedActivity.TAG, "Send Pressed");
        Boolean allowed = true;

        if (Build.isSolo()) {
            String planId = this.persona.getPlanId();
            allowed = this.planDAO.getPlanforId(planId).isSmsEnabled();
        }

        if (!allowed) {
            GenericDialogFragment dialog = GenericDialogFragment.newInstance(getString(R.string.disabled_sms_title), getString(R.string.disabled_sms_text), getString(R.string.ok), null, null);
            dialog.show(getSupportFragmentManager(), ContactFeedActivity.TAG);
            return;
        }

        // The message is read from the input box. validateText makes a null or empty string a
        // silent no-op, with no alert shown.
        final String message = this.view.getMessageText();
        this.log.d(ContactFeedActivity.TAG, "message: " + message);

        if (this.validateText(message)) {

            // build text message routine if it hasn't been instantiated yet.
            // if it has, just simply update the message that is in it with new data
            if (this.textRoutine == null) {
                this.textRoutine = new TextMessageRoutine(this.backend, this.persona.getId(), this.contact.getId(), this.contact.getNumber(),
                    this.persona.getNumber(), EmojiHandler.encodeJava(message), this.personaDAO, this.commContactDAO, this.contactDAO, this);
            } else {
                // A reused routine only has its content changed. Its persona, contact and numbers
                // stay fixed from the first send for the life of this activity. In both branches
                // the text is emoji-encoded first.
                this.textRoutine.setContent(EmojiHandler.encodeJava(message));
            }

            this.statTracker.onTextSend(TAG);
            // The input is cleared before the send runs. Success or failure is reported later
            // through onTextSent.
            this.view.clearTextMessage();
            this.textRoutine.run();

        }
    }

    @Override
    public void viewMms(Mms mms) {
        // Any failure while building the intent or starting the viewer is caught and logged, and a
        // short toast is shown instead.
        try {
            Intent intent = new Intent(this, MmsViewerActivity.class);
            intent.putExtra("MMS_THREAD_ID", mms.getThreadId());
            intent.putExtra("MMS_COMMRECORD_ID", mms.getCommRecordId());
            intent.putExtra("MMS_NUM_PART", mms.getNumPart());
            intent.putExtra("COLOR_INDEX", this.persona.getColorIndex());
            intent.putExtra("CONTACT_ID", this.contact.getId());

            startActivity(intent);
        } catch (Throwable t) {
            this.log.e(t);
            Toast.makeText(this, "Cannot view file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void audioPressed(AudioHolder holder, Communication communication) {
        this.log.d(ContactFeedActivity.TAG, "Audio pressed");
        this.statTracker.onVoicemailPlay(TAG);
        // Nothing is played when the tap only stopped the same clip. For the two MMS audio comm
        // types with a non-empty list, the first attachment is played. For other types, such as
        // voicemail, mms stays null and playAudio decides how to play.
        if (this.determinePlayOrStopAudio(holder)) {
            Mms mms = null;
            if ((communication.getCommType() == CommType.INBOUND_MMS_AUDIO || communication.getCommType() == CommType.OUTBOUND_MMS_AUDIO)
                && communication.getMmsList() != null && communication.getMmsList().size() > 0) {
                mms = communication.getMmsList().get(0);
            }
            this.playAudio(holder, communication, mms);
        }
    }

    @Override
    public void audioPressed(AudioHolder holder, Mms mms) {
        this.log.d(ContactFeedActivity.TAG, "mms audio pressed");
        // A standalone attachment is played with a null communication, so playAudio always takes
        // its file-path branch here.
        if (this.determinePlayOrStopAudio(holder)) {
            this.playAudio(holder, null, mms);
        }
    }

    /**
     * Returns false only when audio is playing and the tapped holder is the one already loaded,
     * which makes a second tap a stop toggle. Example: tap A and it plays; tap A again, it stops
     * and false is returned; tap B while A plays, A stops, true is returned and B starts.
     */
    private boolean determinePlayOrStopAudio(AudioHolder holder) {
        if (this.view.getAudioState() == AudioState.PLAYING) { // audio is playing
            this.view.stopAudio(); // stop the audio
            this.audioPlayer.stopPlaying(); // stop the ACTUAL audio

            if (this.view.getAudioView() != null) { // another audio is already loaded
                if (this.view.getAudioView().equals(holder)) { // if the loaded audio is the same as this requester, then return
                    return false;
                }
            }
        }

        return true;
    }

    private void playAudio(AudioHolder holder, Communication communication, Mms mms) {
        // set this holder as the audio now loading
        this.view.loadAudio(holder);

        /*
         * If this is a voicemail, the content has to be turned into a URI by a task before it can be played.
         */
        if (communication != null && communication.getCommType() == CommType.VOICEMAIL) {
            // Voicemail content is encoded asynchronously, and playback starts in onURIEncoded
            // once the task finishes.
            new EncodeURITask(communication.getContent(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else { // otherwise, we can assume this is a native file and can get the path directly.
            // play the audio right here
            boolean played = false;
            this.view.startPlayingAudio();
            // Playback happens only if the attachment has a file path. Otherwise an alert is shown
            // and the view is reset to stopped.
            if (mms != null) {
                String path = mms.getFilePath();
                if (path != null) {
                    // This activity is passed as the completion listener, so onCompletion resets
                    // the view when the clip ends.
                    this.audioPlayer.playAudio(this.ctx, Uri.parse(path), this);
                    played = true;
                }
            }

            if (!played) {
                this.alertDialogUtil.showAlert(this, this.getString(R.string.audio_error), this.getString(R.string.unable_to_playback_audio), false);
                this.view.stopAudio();
            }
        }


    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.log.d(ContactFeedActivity.TAG, "onCompletion called");
        // The player only finishes the clip; the view's audio state returns to stopped here.
        this.view.stopAudio();
    }

    @Override
    public void onURIEncoded(Uri uri) {
        boolean played = false;
        // A null URI from the task, or any throwable from starting playback, leaves played false.
        // In that case the view stops and both a toast and an alert are shown.
        if (uri != null) {
            try {
                this.view.startPlayingAudio();
                this.audioPlayer.playAudio(this.ctx, uri, this);
                played = true;
            } catch (Throwable t) {
                this.log.e(ContactFeedActivity.TAG, "caught: " + t, t);
            }
        }

        if (!played) { // unable to play audio
            this.view.stopAudio();
            Toast.makeText(this, R.string.unable_to_play_audio, Toast.LENGTH_LONG).show();
            this.alertDialogUtil.showAlert(this, this.getString(R.string.audio_error), this.getString(R.string.unable_to_playback_audio), false);

        }
    }

    @Override
    public void loadMmsPressed(Communication communication) {
        // A communication already in RETRIEVING state is ignored, which prevents duplicate
        // downloads from repeated taps. The state is set and drawn before the network call starts.
        if (communication.getCommState() != CommState.RETRIEVING) {
            communication.setCommState(CommState.RETRIEVING);
            this.view.updateItem(communication);
            // A new routine is built for each download and kept in the field, so a later RETRY_GET
            // retries this one.
            this.getMMSRoutine = new GetMMSRoutine(this, communication, this.backend, FileManager.getInstance(), MimeUtil.getInstance(), this.mmsUtil,
                PhotoUtil.getInstance(), this.personaDAO,
                this.contactDAO, this.commContactDAO);
            this.getMMSRoutine.run();
        }
    }

    /**
     * Callbacks from the LoadContactFeedRoutine
     */

    @Override
    public void onContactFeedLoaded(int status, List<Communication> comList) {
        // Server results are appended to the adapter that onCommsLoaded installed. Clearing the
        // refresh state ends the spinner started in onCreate.
        this.view.addItems(comList);
        this.view.setRefreshing(false);
    }


    /**
     * Callbacks from the VolleyRoutines
     */

    @Override
    public void onErrorResponse(Call call, Communication communication) {
        // The failed item is redrawn first. A retry dialog follows only for SEND_MMS or GET_MMS,
        // and it overwrites commAction. Any throwable from building or showing the dialog is
        // logged.
        this.view.updateItem(communication);
        try {
            if (call == Call.SEND_MMS) {
                this.choiceDialog = GenericDialogFragment.newInstance("Upload failed", "Upload failed. Retry?", "Retry", "Cancel", this);
                this.commAction = CommAction.RETRY_SEND;
                this.choiceDialog.show(this.getSupportFragmentManager(), "");
            } else if (call == Call.GET_MMS) {
                this.choiceDialog = GenericDialogFragment.newInstance("Download failed", "Download failed. Retry?", "Retry", "Cancel", this);
                this.commAction = CommAction.RETRY_GET;
                this.choiceDialog.show(this.getSupportFragmentManager(), "");
            }
        } catch (Throwable t) {
            this.log.e(t);
        }
    }

    /**
     * Callbacks from the VolleyBackend.
     */

    @Override
    public void connectionError(Call call, String message) {
        // Any progress dialog is closed. For a failed CREATE_CONTACT_GROUP call, the blocked flag
        // toggled in onOptionsItemSelected is flipped back. The server message is appended to the
        // alert text.
        this.closeProgress();
        if (call == Call.CREATE_CONTACT_GROUP) {
            this.contact.setBlocked(!this.contact.isBlocked());
        }

        this.alertDialogUtil.showAlert(ContactFeedActivity.this, ContactFeedActivity.this.getString(R.string.error_server_title),
            ContactFeedActivity.this.getString(R.string.error_cannot_load_conv) + message, false);
    }

    /**
     * Callbacks from TextMessageRoutine
     */

    /**
     * Validate the text is not null or empty.
     */
    private boolean validateText(String text) {

        // Only null and zero length are rejected. A whitespace-only string such as " " has length
        // 1 and is still sent.
        if (text == null || text.length() == 0) {
            return false;
        }

        return true;
    }

    @Override
    public void onTextSent(int status, Communication comm) {
        // A status of -1 means failure. Any other status plays the outbound sound and appends the
        // returned communication to the feed.
        if (status == -1) {
            this.alertDialogUtil
                .showAlert(ContactFeedActivity.this, this.getString(R.string.server_error), this.getString(R.string.unable_to_send_your_message) + status, false);
        } else {
            this.audioPlayer.playAudio(this, R.raw.outbound_message);
            this.view.add(comm);
        }
    }

    /**
     * Callbacks from Notification Receiver
     */

    @Override
    public void onNotificationReceived(AbstractNotification notification) {
        this.log.d(ContactFeedActivity.TAG, "Notification Received: " + notification.type.name() + " contactID: " + notification.contactId);

        // MESSAGE notifications and notifications for other contacts are ignored. A match triggers
        // a server reload whose results are appended through onContactFeedLoaded. this.contact
        // must be set, so this depends on onCreate having loaded a contact.
        if (notification.type != NotificationType.MESSAGE && notification.contactId != null && notification.contactId.equals(this.contact.getId())) {
            LoadContactFeedRoutine routine = new LoadContactFeedRoutine(this.personaDAO, this.contactDAO, this.commContactDAO, VolleyBackend.getInstance(),
                this.persona.getId(), notification.contactId, this);
            routine.run();
        }
    }

    /**
     * Callbacks from Generic Delete Dialog
     */

    @Override
    public void positivePressed(boolean ok) {
        // Actions run only when ok is true. Otherwise the only cleanup is for a declined
        // image: close the processing dialog and drop the pending image.
        if (ok) {

            // commAction must have been set by the dialog that was shown; a null value makes the
            // enum switch throw a NullPointerException.
            switch (this.commAction) {
                case DELETE:
                    new DeleteConversationRoutine(this.backend, this.persona.getId(), this.contact.getId(), this.commContactDAO, this.commGlobalDAO,
                        this).run();
                    break;
                case RETRY_SEND:
                    try {
                        // Retries the routine kept from the last send. If there is none, or the
                        // retry throws, the error is logged and a cannot-retry alert is shown.
                        this.sendMMSRoutine.retryUpload();
                    } catch (Throwable t) {
                        this.log.e(t);
                        this.alertDialogUtil.showAlert(ContactFeedActivity.this, ContactFeedActivity.this.getString(R.string.server_error),
                            ContactFeedActivity.this.getString(R.string.cannot_retry), false);
                    }
                    break;
                case RETRY_GET:
                    try {
                        this.getMMSRoutine.retry();
                    } catch (Throwable t) {
                        this.log.e(t);
                        this.alertDialogUtil.showAlert(ContactFeedActivity.this, ContactFeedActivity.this.getString(R.string.server_error),
                            ContactFeedActivity.this.getString(R.string.cannot_retry), false);
                    }
                    break;
                case SEND_IMAGE:
                    this.statTracker.onAddMMS(TAG);
                    // Sends the optimized image stored by onImageOptimized. Its progress dialog
                    // closes when onMMSCreated arrives.
                    this.sendMms(this.image);
                    break;
            }

        } else {
            if (this.commAction == CommAction.SEND_IMAGE) {
                this.closeProgress();
                this.image = null;
            }
        }
    }

    @Override
    public void onConversationDeleted(int status) {
        // A status of -1 shows an error and keeps the feed. On success the conversation is gone,
        // so MainActivity is opened and this activity finishes.
        if (status == -1) {
            this.alertDialogUtil.showAlert(ContactFeedActivity.this, ContactFeedActivity.this.getString(R.string.server_error),
                ContactFeedActivity.this.getString(R.string.unable_to_delete_conversation_now), false);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }

    /**
     * Handles camera, images, microphone
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        this.log.d(ContactFeedActivity.TAG, "onActivityResult resultCode: " + resultCode + " requestCode: " + requestCode);
        // Cancelled or failed results are ignored. For the camera, no progress dialog has been
        // opened yet, and the image with its temporary files stays in the field.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CAMERA: // camera result returned

                // The camera wrote the photo to the URI that onCameraPressed passed as
                // EXTRA_OUTPUT. The task therefore gets a null path, unlike the gallery branch.
                this.progressDialog = ProgressDialog.show(this, "Processing image", this.getResources().getString(R.string.please_wait));
                new OptimizeImageTask(this.image, null, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            case REQUEST_CODE_MICROPHONE: // microphone result returned

                // The recorder returns the file location in its FILEPATH extra.
                this.log.d(ContactFeedActivity.TAG, "microphone result returned filePath: " + data.getStringExtra(AudioRecordActivity.FILEPATH) + " all data: " + data.getData());
                // A recording is wrapped in an Audio object and sent right away, with no
                // optimization or confirmation step.
                File file = new File(data.getStringExtra(AudioRecordActivity.FILEPATH));
                this.sendMms(new Audio(file));
                break;
            case REQUEST_CODE_ATTACH_IMAGE: // image from gallery result returned
                this.progressDialog = ProgressDialog.show(this, "Processing image", this.getResources().getString(R.string.please_wait));
                Uri uri = data.getData();

                // The gallery URI is resolved to a file path and passed to the task together with
                // the image whose temporary files were created in onAttachImagePressed.
                String path = FileManager.getInstance().getFilePathFromGallery(uri);

                new OptimizeImageTask(this.image, path, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
        }

    }

    @Override
    public void onImageOptimized(int statusCode, Image image) {
        // Only status 1 leads to the confirm dialog. Otherwise the processing dialog closes.
        if (statusCode == 1) {
            // The optimized image replaces the field, and its thumbnail is shown in the confirm
            // dialog. The processing dialog stays open until the image is sent or declined.
            this.image = image;
            this.confirmSendImageDialog = GenericImageDialogFragment.newInstance(this.getString(R.string.send_image_confirm_title),
                this.getString(R.string.send_image_confirm_text), this.getString(R.string.send), this.getString(R.string.cancel),
                this.image.getThumbBitmap(), this);
            this.commAction = CommAction.SEND_IMAGE;
            this.confirmSendImageDialog.show(this.getSupportFragmentManager(), "");
        } else {
            this.closeProgress();
        }
    }

    private void sendMms(Mms mms) {
        // Each send builds a new routine and keeps it for RETRY_SEND. Progress comes back through
        // onMMSCreated, displayComm, onMMSSent and onErrorResponse.
        this.sendMMSRoutine = new SendMMSRoutine(this, this, this.backend, this.persona.getId(), this.persona.getNumber(), this.contact.getId(),
            this.contact.getNumber(), mms, this.personaDAO, this.contactDAO, this.commContactDAO, this.mmsUtil);
        this.sendMMSRoutine.run();
    }

    private void closeProgress() {
        // Null-checked and cleared after dismissing, so repeated calls, for example from both
        // onMMSCreated and connectionError, are harmless.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public void onMMSCreated(int status, Communication comm) {
        // The progress dialog closes as soon as the record is created, before the upload finishes.
        // onMMSSent later redraws the same item.
        this.closeProgress();
        this.view.add(comm);
    }

    @Override
    public void onMMSSent(int status, Communication comm) {
        this.view.updateItem(comm);
        // The pending image is released only after a successful send, so it stays available until
        // then.
        this.image = null;
    }

    @Override
    public void displayComm(Communication comm) {
        this.view.updateItem(comm);
    }

    @Override
    public void onMMSRetrieved(int status, Communication comm) {
        // A status of 1 marks the download loaded. Any other status marks it failed and reports an
        // invalid MIME type.
        if (status == 1) {
            comm.setCommState(CommState.LOADED);
            this.view.updateItem(comm);
        } else {
            comm.setCommState(CommState.FAILED);
            this.view.updateItem(comm);
            this.alertDialogUtil.showAlert(ContactFeedActivity.this, ContactFeedActivity.this.getString(R.string.mime_error),
                ContactFeedActivity.this.getString(R.string.invalid_mime), false);
        }
    }

    @Override
    public void onCommsLoaded(List<Communication> communications) {
        // Every local load (from onCreate, onRestart or a cache clear) replaces the whole adapter
        // and then starts a server refresh for the same contact.
        this.view.setAdapter(new ContactFeedAdapter(this, communications, this.persona.getColorIndex(), this));
        LoadContactFeedRoutine routine = new LoadContactFeedRoutine(this.personaDAO, this.contactDAO, this.commContactDAO, VolleyBackend.getInstance(), this.persona.getId(),
            this.contact.getId(), this);
        routine.run();
    }

    /**
     * Input events callback
     */

    private boolean isMmsEnabled() {
        // Returns false after showing the disabled-MMS dialog. Only Solo builds with a plan
        // lacking MMS are blocked, and all other builds return true.
        if (Build.isSolo()) {
            String planId = this.persona.getPlanId();
            if (!this.planDAO.getPlanforId(planId).isMmsEnabled()) {
                GenericDialogFragment dialog = GenericDialogFragment.newInstance(getString(R.string.disabled_mms_title), getString(R.string.disabled_mms_text), getString(R.string.ok), null, null);
                dialog.show(getSupportFragmentManager(), ContactFeedActivity.TAG);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onMicrophonePressed() {
        this.log.d(ContactFeedActivity.TAG, "onMicrophone pressed");
        if (this.isMmsEnabled()) {
            Intent intent = new Intent(this, AudioRecordActivity.class); // starts activity for result
            startActivityForResult(intent, REQUEST_CODE_MICROPHONE);
        }
    }

    @Override
    public void onCameraPressed() {
        this.log.d(ContactFeedActivity.TAG, "onCamera pressed");

        if (this.isMmsEnabled()) {
            PackageManager pm = this.getPackageManager();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is used only when the device reports the camera feature and an app
            // resolves the capture intent. Any throwable while preparing files or launching clears
            // safe, which leads to the unsupported toast.
            boolean safe = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (safe && takePictureIntent.resolveActivity(pm) != null) {
                // Create the File where the photo should go
                try {
                    this.image = new Image(PhotoUtil.getInstance(), FileManager.getInstance());
                    this.image.generateTemporaryFiles();
                    // Continue only if the File was successfully created
                    Uri uri = this.image.getImageUri();
                    // The output location is attached only when the image produced a URI. The
                    // capture activity is launched either way.
                    if (uri != null) {
                        this.log.d(ContactFeedActivity.TAG, " image uri: " + uri);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }

                    startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
                } catch (Throwable t) {
                    safe = false;
                    this.log.e(t);
                }
            }

            if (!safe) {
                Toast.makeText(this, "Camera not supported on your device", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttachImagePressed() {
        this.log.d(ContactFeedActivity.TAG, "onAttachImage Pressed");
        if (this.isMmsEnabled()) {
            try {
                // The image and its temporary files are prepared before the gallery opens, because
                // onActivityResult hands this same object to OptimizeImageTask.
                this.image = new Image(PhotoUtil.getInstance(), FileManager.getInstance());
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                this.image.generateTemporaryFiles();
                startActivityForResult(intent, REQUEST_CODE_ATTACH_IMAGE);
            } catch (Throwable t) {
                Toast.makeText(this, "Attach Image not supported on your device", Toast.LENGTH_SHORT).show();
                this.log.e(t);
            }
        }
    }

    @Override
    public void onMmsCacheDeleted(int status, int numDeleted) {
        // Only status 1 reloads the feed and shows a toast. The plural is chosen from the count: 0
        // gives "0 items removed", 1 gives "1 item removed" and 3 gives "3 items removed".
        if (status == 1) {
            this.loadContactComms(this.contact.getId());
            String s = "Cache cleared - " + numDeleted + " item";
            if (numDeleted > 1 || numDeleted == 0) {
                s += "s";
            }
            s += " removed";
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadContactComms(String contactId) {
        // The task runs on the thread pool, so the DAO reads stay off the UI thread, and its
        // result arrives in onCommsLoaded.
        LoadContactCommsTask task = new LoadContactCommsTask(this.commContactDAO, contactId, DateTimeUtil.getInstance(), this.cacheDAO, this.mmsUtil, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust the music stream, the stream used for feed audio, and show the system
        // volume UI. Back is routed like the toolbar home item. Each of these cases returns true,
        // so the system default handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audio = this.audioPlayer.getAudioManager();
            if (audio != null) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager audio = this.audioPlayer.getAudioManager();
            if (audio != null) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.handleBackButton();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private void handleBackButton() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes activities above
        // it instead of stacking a new one. This activity then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onContactCreatedUpdated(int status, String id, String mdn) {
        // The status is not checked. The menu title and blocked banner are refreshed, and the
        // toast reports the flag already toggled in onOptionsItemSelected.
        this.refreshMenu();
        Toast.makeText(this, "Contact " + (contact.isBlocked() ? "Blocked" : "Unblocked"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateUpdateContactError() {
        // Undoes the local toggle made before the request, so the feed's contact shows its
        // previous blocked state again.
        this.contact.setBlocked(!this.contact.isBlocked());
        this.alertDialogUtil
            .showAlert(ContactFeedActivity.this, this.ctx.getString(R.string.server_error), this.ctx.getString(R.string.could_not_reach_server), false);
    }

    private void refreshMenu() {
        // findItem returns null when the inflated menu has no block item, and in that case only
        // the view's banner is updated.
        MenuItem block = this.menu.findItem(R.id.block_contact);
        if (block != null) {
            if (this.contact.isBlocked()) {
                block.setTitle(R.string.unblock_contact);
            } else {
                block.setTitle(R.string.block_contact);
            }
        }

        this.view.showBlocked(this.contact.isBlocked());
    }
}
