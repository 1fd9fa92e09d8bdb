/*
 * Drives a voicemail greeting screen: choosing between the default and a custom greeting, and
 * recording, playing, pausing, stopping and deleting the custom one. Taps go through onClick;
 * record, play and stop update an AudioState field, the chronometer, the seek bar and which
 * buttons are clickable, and report each action to a ViewListener. Delete and the custom radio are
 * only handed to the hosting context as a ConfirmationListener. A SeekBarThread advances the seek
 * bar and reads the state back through getAudioState. setupPlayback picks the starting mode and on
 * its default branch already calls the ViewListener, so setViewListener must come before it.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import flyp.android.R;
import flyp.android.util.audio.AudioState;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;
import flyp.android.views.components.SeekBarThread;

public class VoicemailView extends LinearLayout implements View.OnClickListener, SeekBarThread.AudioStateRetriever {
    //==============================================================================================
    // Fields
    //==============================================================================================
    // ----- UI -----
    private Button personaBadge;
    private Chronometer chronometer;
    private TextView tRec, tPersonaName, tSeekbarCounter, tSeekbarMax;
    private SeekBar seekBar;
    private RadioButton rDefault, rCustom;
    private ImageButton bRec, bStop, bPlay, bDelete;
    private LinearLayout personaLayout, buttonsLayout;

    // ----- State -----
    private SeekBarThread threadSeekBar;
    /**
     * Null until the first setupPlayback, record or stop; play then neither resets nor resumes
     * progress.
     */
    private AudioState state;
    /**
     * Seconds shown on the seek bar; set only by resetProgress and resumeProgress.
     */
    private int progress;
    /**
     * Stored as chronometer base minus the current time, so it holds a negative count of
     * milliseconds played.
     */
    private long timeWhenPaused; // to compensate the length of time passed between pause and resume
    public boolean getIsDefaultChecked() { return rDefault.isChecked(); }

    // ----- Utility -----
    private Context context;
    private Resources resources;
    private int colorRed, colorBlack;
    private MDNUtil mdnUtil;

    // ----- Listeners -----
    private ConfirmationListener confirmationListener;
    private ViewListener viewListener;
    public void setViewListener(ViewListener viewListener) { this.viewListener = viewListener; }

    //==============================================================================================
    // Constructors and inflation
    //==============================================================================================
    public VoicemailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The hosting context must implement ConfirmationListener, or this cast throws
        // ClassCastException while the view is inflated.
        confirmationListener = (ConfirmationListener) context;
        resources = context.getResources();
        colorRed = resources.getColor(R.color.flyp_red_dark);
        colorBlack = resources.getColor(R.color.black);
        mdnUtil = MDNUtil.getInstance();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        personaBadge = findViewById(R.id.vm_persona_badge);
        chronometer = findViewById(R.id.vm_chronometer);
        tRec = findViewById(R.id.vm_chronometer_rec);
        tPersonaName = findViewById(R.id.vm_persona_name);
        tSeekbarCounter = findViewById(R.id.vm_seekbar_counter);
        tSeekbarMax = findViewById(R.id.vm_seekbar_max);
        seekBar = findViewById(R.id.vm_seekbar);
        rDefault = findViewById(R.id.vm_rbutton_default);
        rCustom = findViewById(R.id.vm_rbutton_custom);
        bRec = findViewById(R.id.vm_button_record);
        bStop = findViewById(R.id.vm_button_stop);
        bPlay = findViewById(R.id.vm_button_play);
        bDelete = findViewById(R.id.vm_button_delete);
        personaLayout = findViewById(R.id.vm_persona_layout);
        buttonsLayout = findViewById(R.id.vm_buttons_layout);

        rDefault.setOnClickListener(this);
        rCustom.setOnClickListener(this);
        bRec.setOnClickListener(this);
        bStop.setOnClickListener(this);
        bPlay.setOnClickListener(this);
        bDelete.setOnClickListener(this);
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // disable onTouch for seek bar so user cannot modify progress
            }
        });
    }

    //==============================================================================================
    // Initialization
    //==============================================================================================
    public void setup(String personaName, String countryCode, int color) {
        // ----- Persona background -----
        personaLayout.setBackgroundColor(color);

        // ----- Persona badge -----
        personaBadge.setTextColor(color);

        // ----- Seek bar -----
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The tint is applied only from Jelly Bean up; older devices keep the stock seek bar
            // colors.
            seekBar.getProgressDrawable().setColorFilter(
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            seekBar.getThumb().setColorFilter(
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }

        // ----- Persona data -----
        if (personaName != null && personaName.length() > 0) {
            // Skipped for a null or empty name, leaving both texts as the layout set them;
            // otherwise the name goes through mdnUtil.formatInternational with the country code
            // and the badge shows its initials.
            tPersonaName.setText(mdnUtil.formatInternational(personaName, countryCode));
            personaBadge.setText(TextUtil.getInitials(personaName));
        }
    }

    //==============================================================================================
    // Button listeners
    //==============================================================================================
    @Override public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.vm_button_delete:
                // Delete and the custom radio are only passed to the host; this view changes none
                // of its own state for them.
                confirmationListener.pressedDelete();
                break;
            case R.id.vm_button_play:
                play();
                break;
            case R.id.vm_button_record:
                record();
                break;
            case R.id.vm_button_stop:
                stop(false);
                break;
            case R.id.vm_rbutton_custom:
                confirmationListener.pressedCustom();
                break;
            case R.id.vm_rbutton_default:
                // Choosing the default greeting calls stop(false) and hides the playback controls.
                disablePlaybackUI();
                break;
        }
    }

    //==============================================================================================
    // Functions to control UI
    //==============================================================================================
    public void setupPlayback(boolean hasCustom, String duration, boolean hasTranscript, int maxSeconds) {
        // Playback controls show when a custom greeting or a transcript exists; with a transcript
        // but no custom recording, only the record button is enabled.
        if (!hasCustom && !hasTranscript) {
            // No custom has been saved
            disablePlaybackUI();
            rDefault.setChecked(true);
        } else {
            // Custom has already been saved
            enablePlaybackUI(hasCustom);
            rCustom.setChecked(true);
        }
        // Both branches end with black text, the given duration string and the seek bar maximum in
        // seconds.
        chronometer.setTextColor(colorBlack);
        chronometer.setText(duration);
        setSeekbarMax(maxSeconds);
    }

    //===== Record =====
    private void record() {
        // pressedRecord returns an error message, or an empty string when recording may start; it
        // must not return null, since length() is read.
        String error = viewListener.pressedRecord();
        if (error.length() > 0) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        } else {
            // While recording, only stop stays clickable, so play, delete and record cannot
            // interrupt it; the REC label and red chronometer mark the mode.
            state = AudioState.RECORDING;
            resetProgress();
            chronometer.setTextColor(colorRed);
            chronometer.start();
            tRec.setVisibility(VISIBLE);
            enableStop();
            disableRecord();
            disablePlay();
            disableDelete();
            startIncrementingSeekbar();
        }
    }

    //===== Play =====
    public void play() {
        // One button toggles: a tap while PLAYING pauses, and any other state starts playback.
        if (state == AudioState.PLAYING) {
            state = AudioState.PAUSED;
            viewListener.pressedPause();
            // Saved before the chronometer stops so resumeProgress can rebuild the base: with the
            // base 5300 ms before now, this stores -5300.
            timeWhenPaused = chronometer.getBase() - SystemClock.elapsedRealtime();
            chronometer.stop();
            // enablePlay swaps the pause icon back to play on the shared button.
            enablePlay();
            enableDelete();
        } else {
            // Paused playback continues from the saved position and stopped playback restarts at
            // zero; from any other state progress is left as it is.
            if (state == AudioState.PAUSED) {
                resumeProgress();
            } else if (state == AudioState.STOPPED) {
                resetProgress();
            }
            state = AudioState.PLAYING;
            viewListener.pressedPlay();
            chronometer.start();
            enablePause();
            // Delete stays disabled while playing and comes back on pause or stop.
            disableDelete();
            startIncrementingSeekbar();
        }
    }

    //===== Stop =====
    public void stop(boolean hitMaxLimit) {
        // After a recording the play button shows replay, and a toast reports whether the maximum
        // length was reached.
        if (state == AudioState.RECORDING) {
            chronometer.setTextColor(colorBlack);
            tRec.setVisibility(INVISIBLE);
            Toast.makeText(context, determineToast(hitMaxLimit), Toast.LENGTH_SHORT).show();
            enableReplay();
        } else if (hitMaxLimit) {
            enableReplay();
            seekBar.setProgress(seekBar.getMax());
        } else {
            resetProgress();
            enablePlay();
        }
        // Every branch reports the stop, halts the chronometer, re-enables delete and ends in
        // STOPPED, which the seek bar thread reads through getAudioState.
        viewListener.pressedStop();
        chronometer.stop();
        enableDelete();
        state = AudioState.STOPPED;
    }

    private String determineToast(boolean hitMaxLimit) {
        String toastText;
        if (hitMaxLimit) {
            toastText = getContext().getString(R.string.voicemail_max_limit);
        } else {
            toastText = getContext().getString(R.string.voicemail_custom_recorded);
        }
        return toastText;
    }

    //===== Enable/disable UI =====
    private void enablePlaybackUI(boolean hasCustom) {
        buttonsLayout.setVisibility(VISIBLE);
        chronometer.setVisibility(VISIBLE);
        tRec.setVisibility(INVISIBLE);
        enableSeekBar();
        // The state is set to STOPPED so the next play starts from zero.
        state = AudioState.STOPPED;
        // With a saved custom greeting, play, delete and stop are enabled and record is not;
        // without one, record is the only enabled button.
        if (hasCustom) {
            enablePlay();
            enableDelete();
            enableStop();
            disableRecord();
        } else {
            disablePlay();
            disableDelete();
            disableStop();
            enableRecord();
        }
    }

        // Enable buttons
        private void enableRecord() {
            bRec.setClickable(true);
            bRec.setImageResource(R.drawable.ic_fiber_manual_record_black_24px);
        }
        private void enableStop() {
            bStop.setClickable(true);
            bStop.setImageResource(R.drawable.ic_stop_black_24px);
        }
        private void enablePlay() {
            bPlay.setClickable(true);
            bPlay.setImageResource(R.drawable.ic_play_arrow_black_24px);
        }
        private void enableDelete() {
            bDelete.setClickable(true);
            bDelete.setImageResource(R.drawable.ic_delete_black_24px);
        }
        /**
         * Replay, play and pause all use bPlay and differ only in icon; a tap always goes to
         * play(), which acts on the state.
         */
        private void enableReplay() {
            bPlay.setClickable(true);
            bPlay.setImageResource(R.drawable.ic_replay_black_24px);
        }
        private void enablePause() {
            bPlay.setClickable(true);
            bPlay.setImageResource(R.drawable.ic_pause_black_24px);
        }
        private void enableSeekBar() {
            tSeekbarMax.setVisibility(VISIBLE);
            tSeekbarCounter.setVisibility(VISIBLE);
            seekBar.setVisibility(VISIBLE);
        }

        // Hide buttons
        private void disablePlaybackUI() {
            // stop(false) runs first, so any recording or playback ends and the ViewListener gets
            // pressedStop even when nothing was active.
            stop(false);
            buttonsLayout.setVisibility(INVISIBLE);
            chronometer.setVisibility(INVISIBLE);
            tRec.setVisibility(INVISIBLE);
            disableSeekBar();
        }
        private void disableRecord() {
            // Disabled buttons become unclickable and switch to their disabled_ icon variants.
            bRec.setClickable(false);
            bRec.setImageResource(R.drawable.disabled_ic_fiber_manual_record_black_24px);
        }
        private void disableStop() {
            bStop.setClickable(false);
            bStop.setImageResource(R.drawable.disabled_ic_stop_black_24px);
        }
        private void disablePlay() {
            bPlay.setClickable(false);
            bPlay.setImageResource(R.drawable.disabled_ic_play_arrow_black_24px);
        }
        private void disableDelete() {
            bDelete.setClickable(false);
            bDelete.setImageResource(R.drawable.disabled_ic_delete_black_24px);
        }
        private void disableSeekBar() {
            tSeekbarMax.setVisibility(INVISIBLE);
            tSeekbarCounter.setVisibility(INVISIBLE);
            seekBar.setVisibility(INVISIBLE);
        }

    //==============================================================================================
    // Progress functions
    //==============================================================================================
    private void startIncrementingSeekbar() {
        // Any running thread is stopped first so only one thread advances the seek bar.
        stopIncrementingSeekbar();
        threadSeekBar = null;
        // Passing this lets the thread read the current state through getAudioState.
        threadSeekBar = new SeekBarThread(seekBar, this);
        threadSeekBar.start();
    }

    private void stopIncrementingSeekbar() {
        if (threadSeekBar != null) {
            threadSeekBar.stopThread();
        }
    }

    private void resetProgress() {
        progress = 0;
        seekBar.setProgress(progress);
        // Setting the base to now makes the chronometer count from zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    private void resumeProgress() {
        // Adding the negative saved offset moves the base into the past, so the chronometer
        // resumes at the paused time; e.g. -5300 sets the base 5.3 s before now.
        long passedTime =  SystemClock.elapsedRealtime() + timeWhenPaused;
        chronometer.setBase(passedTime);

        // The seek bar moves only if at least a second had passed: -5300 gives progress 5, while
        // -600 leaves the bar unchanged.
        if (timeWhenPaused <= -1000) {
            progress = (int) (-timeWhenPaused / 1000);
            seekBar.setProgress(progress);
        }
    }

    private void setSeekbarMax(int seconds) {
        seekBar.setMax(seconds);
        // The label is built as 0:ss, e.g. 7 gives "0:07" and 45 gives "0:45".
        tSeekbarMax.setText(seconds < 10 ? "0:0" + seconds : "0:" + seconds);
    }

    /**
     * Implements SeekBarThread.AudioStateRetriever; returns null before any state is set.
     */
    @Override
    public AudioState getAudioState() { return state; }

    //==============================================================================================
    // Listeners
    //==============================================================================================
    public interface ConfirmationListener {
        /**
         * Implemented by the hosting context, which the constructor casts to this type.
         */
        void pressedCustom();
        void pressedDelete();
    }

    public interface ViewListener {
        /**
         * Returns an error message to show as a toast, or an empty string to start recording.
         */
        String pressedRecord();
        void pressedStop();
        void pressedPlay();
        void pressedPause();
    }

}
