/*
 * Lets the user record, play, pause, delete and upload a custom voicemail greeting for one
 * persona, whose id arrives as the PERSONA_ID intent extra. The persona's first greeting supplies
 * the local file name, its id plus .wav, to the AudioController that records and plays audio.
 * VoicemailView forwards button presses here, and AudioController reports back through callbacks
 * that post their view work with runOnUiThread. The newGreetingRecorded flag decides whether Save
 * uploads and whether leaving asks for confirmation. One confirmationDialog field holds whichever
 * dialog was shown last, and positivePressed dispatches on its fragment tag to upload, delete on
 * the server, or drop the local file.
 */
package flyp.android.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import flyp.android.R;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.models.Greetings;
import flyp.android.network.NetworkManager;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.audio.AudioController;
import flyp.android.views.activities.VoicemailView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.greeting.DeleteGreetingRoutine;
import flyp.android.volley.routines.greeting.UploadGreetingRoutine;

import java.io.File;

public class VoicemailActivity extends FlypActivity implements VoicemailView.ConfirmationListener, GenericDialogFragment.GenericDialogListener, DeleteGreetingRoutine.DeleteGreetingListener, UploadGreetingRoutine.UploadGreetingListener, AudioController.AudioListener, VoicemailView.ViewListener {
    private static final String TAG = "VoicemailActivity";
    private static final String FILE_EXT_WAV = ".wav";
    private static final String TAG_SAVE = "Save";
    private static final String TAG_DELETE = "Delete";
    private static final String TAG_DEFAULT = "Default";
    /**
     * Set when recording starts and cleared only after a successful server delete; while true,
     * Save uploads and back or home asks whether to save.
     */
    private boolean newGreetingRecorded;
    private VoicemailView view;
    private AudioController audioController;
    private Greeting greeting;
    private Greetings greetings;
    /**
     * Only the most recently shown dialog is kept. positivePressed reads its tag, so each new
     * dialog replaces the previous one as the source of the action.
     */
    private GenericDialogFragment confirmationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicemail);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is rebuilt on each resume from the controller's current file state, with the
        // custom flag false.
        view.setupPlayback(audioController.setup(), audioController.getHms(), false, audioController.getDuration());
    }

    private void init() {

        String personaId = "";
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // getString can still return null here, which the check below handles.
            personaId = extras.getString("PERSONA_ID");
        }

        // The PERSONA_ID extra is required; a missing or empty id closes the activity.
        if (personaId == null || personaId.length() <= 0) {
            this.finish();
            return;
        }

        this.greetings = Greetings.getInstance();
        Persona persona = personaDAO.getPersonaforId(personaId);
        // Index 0 is the greeting whose id names the local recording file.
        this.greeting = this.greetings.getGreeting(personaId, 0);

        this.audioController = new AudioController(this, this.greeting.getId() + FILE_EXT_WAV, this);

        int color = assetManager.getPersonaColor(persona.getColorIndex());

        initToolbar(getString(R.string.title_activity_wave), color, true);

        this.view = findViewById(R.id.vm_root);
        this.view.setup(persona.getName(), persona.getCountryCode(), color);
        this.view.setViewListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vm_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any playback or recording is stopped before a menu action is handled.
        view.stop(false);

        int id = item.getItemId();

        if (id == R.id.save) {

            // Without a live connection, Save shows an alert and stays on the screen.
            if (!NetworkManager.haveLiveConnection(ctx)) {
                alertDialogUtil.showAlert(this, getString(R.string.no_data_connection), getString(R.string.device_does_not_have_data_connection), false);
                return true;
            }

            // A fresh recording is uploaded directly, with no confirmation dialog.
            if (newGreetingRecorded) {

                upload();
                return true;
            }

            //The default checkbox is checked and they hit save -> confirm resetting to the default greeting
            if (view.getIsDefaultChecked() && audioController.setup()) {

                confirmationDialog = GenericDialogFragment.newInstance(getString(R.string.use_default_greeting_title), getString(R.string.use_default_greeting_text), getString(R.string.yes), getString(R.string.cancel), this);
                confirmationDialog.show(getSupportFragmentManager(), TAG_DEFAULT);
                return true;
            }

            // Nothing new and no reset requested: Save just closes.
            finish();
            return true;
        }

        // The toolbar home button goes through the same save-or-discard check as the back key.
        if (id == android.R.id.home) {
            confirm();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void recordingLimitHit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.stop(true);
            }
        });

    }

    @Override
    public void recordingComplete(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //if they had already recorded one then what to do on an error??
                if (!success) {
                    alertDialogUtil.showAlert((FlypActivity) ctx, getString(R.string.recording_error), getString(R.string.unable_to_save_recording), false);
                }

                resetView(false);
            }
        });

    }

    @Override
    public void playbackFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.stop(true);
            }
        });
    }

    @Override
    public void pressedCustom() {
        resetView(true);
    }

    @Override
    public void positivePressed(boolean proceed) {

        if (proceed) {

            // Example: after recording, back shows the Save dialog, and yes uploads. The Delete
            // dialog's yes asks the server to delete the persona's greeting. The Default dialog's
            // yes removes the local file and closes.
            switch (confirmationDialog.getTag()) {
                case TAG_SAVE:
                    statTracker.onSaveGreeting(TAG);
                    upload();
                    break;
                case TAG_DELETE:
                    new DeleteGreetingRoutine(this, this, backend, greetingDAO, greetings, this.greeting.getPersonaId()).run();
                    break;
                case TAG_DEFAULT:
                    deleteGreetingAndFinish();
                    break;
            }
        } else {
            // Only the Save dialog handles its negative button: Discard removes the local
            // recording and closes. Cancel on the other dialogs does nothing.
            if (confirmationDialog.getTag().equals(TAG_SAVE)) {
                deleteGreetingAndFinish();
            }
        }
    }

    private void deleteGreetingAndFinish() {
        audioController.delete();
        finish();
    }

    @Override
    public void onGreetingDeleted(int result) {
        if (result == 1) {
            newGreetingRecorded = false;
            audioController.delete();
            resetView(false);
            Toast.makeText(this, R.string.custom_voicemail_greeting_deleted, Toast.LENGTH_SHORT).show();
        } else {
            alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.unable_to_delete_greeting), false);
        }
    }

    @Override
    public void pressedPlay() {
        audioController.play();
    }

    @Override
    public void pressedStop() {
        audioController.stop();
    }

    @Override
    public String pressedRecord() {
        statTracker.onRecordGreeting(TAG);
        // The flag is set before recording starts, whether or not the recording later succeeds.
        newGreetingRecorded = true;
        return audioController.record();
    }

    @Override
    public void pressedPause() {
        audioController.pause();
    }

    @Override
    public void pressedDelete() {
        confirmationDialog = GenericDialogFragment.newInstance(getString(R.string.title_delete_voicemail), getString(R.string.pressing_ok_deletes_voicemail_greeting), getString(R.string.voicemail_ok), getString(R.string.voicemail_cancel), this);
        confirmationDialog.show(getSupportFragmentManager(), TAG_DELETE);
    }

    /**
     * Posting to the UI thread lets this run from controller callbacks that may arrive on other
     * threads.
     */
    private void resetView(final boolean custom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setupPlayback(audioController.setup(), audioController.getHms(), custom, audioController.getDuration());
            }
        });
    }

    /**
     * Before the routine sends the file, the greeting is marked as a user greeting, with its path
     * cleared and its text set to null.
     */
    private void upload() {
        File file = this.audioController.getFile();
        this.greeting.setType("user");
        this.greeting.setPath("");
        this.greeting.setText(null);
        new UploadGreetingRoutine(this, VolleyBackend.getInstance(), this.greeting.getPersonaId(), greetingDAO, this.greeting, greetings, file).run();
    }

    @Override
    public void onGreetingUploaded(int result) {
        // After a successful upload, the greeting is read again from Greetings, since its id may
        // have changed, and the local file is renamed to match.
        if (result == 1) {
            this.greeting = greetings.getGreeting(this.greeting.getPersonaId(), 0);
            rename();
            finish();
        } else {
            alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.unable_to_upload_greeting), false);
        }

    }

    private void rename() {
        File file = this.audioController.getFile();
        if (file.exists()) {
            // For example, a refreshed id of g1 gives the file g1.wav in the app's files
            // directory, the name a later AudioController for this greeting would use.
            File newFile = new File(getFilesDir() + "/" + this.greeting.getId() + VoicemailActivity.FILE_EXT_WAV);
            file.renameTo(newFile);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirm() {
        if (newGreetingRecorded) {
            confirmationDialog = GenericDialogFragment.newInstance(getString(R.string.save_voicemail_greeting), getString(R.string.recently_recorded_voicemail_not_saved), getString(R.string.voicemail_save), getString(R.string.voicemail_discard), this);
            confirmationDialog.show(getSupportFragmentManager(), TAG_SAVE);
        } else {
            finish();
        }
    }

    @Override
    public void connectionError(Call call, String errorId) {

    }
}
