package flyp.android.views.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import flyp.android.R;
import flyp.android.util.audio.AudioState;
import flyp.android.views.components.SeekBarThread;

/**
 *
 * This class is visual view of the audio player/recorder
 * 
 */
public class AudioRecordView extends RelativeLayout implements View.OnClickListener,
        SeekBarThread.AudioStateRetriever {
    private static final String TAG = "AudioRecordView";

    private LinearLayout buttonsLayout;
    private ImageButton bRecord;
    private ImageButton bStop;
    private ImageButton bPlay;
    private ImageButton bDelete;
    private AudioState state;
    private Chronometer chronometer;
    private TextView chronometerRecText;
    private SeekBar seekBar;
    private TextView seekBarCounter;
    private TextView seekBarMax;
    private int progress;
    private long timeWhenPaused;
    private SeekBarThread threadSeekBar;
    private Context context;
    private ViewListener viewListener;
    private int colorRed;
    private int colorBlack;

    /**
     * Colours are resolved once here and reused for the recording and idle chronometer text.
     */
    public AudioRecordView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        Resources resources = context.getResources();
        colorRed = resources.getColor(R.color.flyp_red_dark);
        colorBlack = resources.getColor(R.color.black);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so init() and setupPlayback() must be called after
        // this.
        chronometer = findViewById(R.id.ar_chronometer);
        chronometerRecText = findViewById(R.id.ar_chronometer_rec);
        seekBar = findViewById(R.id.ar_seekbar);
        seekBarCounter = findViewById(R.id.ar_seekbar_counter);
        seekBarMax = findViewById(R.id.ar_seekbar_max);

        buttonsLayout = findViewById(R.id.ar_buttons_layout);
        bRecord = findViewById(R.id.ar_button_record);
        bStop = findViewById(R.id.ar_button_stop);
        bPlay = findViewById(R.id.ar_button_play);
        bDelete = findViewById(R.id.ar_button_delete);

        bRecord.setOnClickListener(this);
        bStop.setOnClickListener(this);
        bPlay.setOnClickListener(this);
        bDelete.setOnClickListener(this);

        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so the user cannot drag the seek bar. Only code moves its
                // progress.
                return true;
            }
        });

    }

    /**
     * Initializes the view and audio view listener
     * 
     * @param audioViewListener the listener notified of button presses
     */
    public void init(ViewListener audioViewListener) {
        // Must be called before any button is pressed, because onClick and the handlers use
        // viewListener directly.
        this.viewListener = audioViewListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ar_button_record:
                record();
                break;
            case R.id.ar_button_stop:
                stop(false);
                break;
            case R.id.ar_button_play:
                play();
                break;
            case R.id.ar_button_delete:
                // Deleting is left entirely to the listener, and no button or state change happens
                // here.
                viewListener.pressedDelete();
                break;
        }
    }

    /**
     * Configure the view for any scenario (audioButton = true/false)
     *
     * @param audioButton whether or not user wants to play/delete a voicemail
     * @param fileLength length of audio file as text shown on the chronometer
     * @param seekBarLength length of audio file in seconds
     */
    public void setupPlayback(boolean audioButton, String fileLength, int seekBarLength) {
        enablePlaybackUI(audioButton);
        chronometer.setTextColor(colorBlack);
        chronometer.setText(fileLength);
        setSeekbarMax(seekBarLength);
    }

    /**
     * Handle when user wants to record a voicemail
     */
    private void record() {
        // An empty string means recording started. Any other text is an error shown as a toast,
        // and state and buttons stay as they were.
        String recordStatus = viewListener.pressedRecord();

        if (recordStatus.length() > 0) {
            Toast.makeText(context, recordStatus, Toast.LENGTH_LONG).show();
        } else {
            state = AudioState.RECORDING;

            resetProgress();
            chronometer.setTextColor(colorRed);
            chronometer.start();
            chronometerRecText.setVisibility(VISIBLE);

            enableStop();
            disableRecord();
            disablePlay();
            disableDelete();

            startIncrementingSeekbar();
        }

    }

    /**
     * Handle when user wants to play/replay/pause a voicemail
     */
    public void play() {
        // The play button toggles: PLAYING goes to PAUSED, and every other state starts or resumes
        // playback.
        if (state == AudioState.PLAYING) {

            state = AudioState.PAUSED;
            viewListener.pressedPause();

            // Stores the negative elapsed time. With base 10000 and now 13500 this gives -3500.
            timeWhenPaused = chronometer.getBase() - SystemClock.elapsedRealtime();
            chronometer.stop();
            enablePlay();
            enableDelete();

        } else {
            // From PAUSED, playback continues where it stopped. From STOPPED, it restarts at zero.
            // Any other state, including null before setupPlayback, leaves the chronometer and
            // seek bar as they are.
            if (state == AudioState.PAUSED) {
                resumeProgress();
            } else if (state == AudioState.STOPPED) {
                resetProgress();
            }

            // State is set before pressedPlay and before the seek bar thread starts, so both see
            // PLAYING through getAudioState().
            state = AudioState.PLAYING;
            viewListener.pressedPlay();

            chronometer.start();
            enablePause();
            disableDelete();

            startIncrementingSeekbar();
        }
    }

    /**
     * Handle when user wants to stop recording/playing a voicemail
     *
     * @param maxRecordingLength if the voicemail length reaches the max recording length
     */
    public void stop(boolean maxRecordingLength) {
        // When a recording ends, the play button becomes replay and a toast reports either normal
        // completion or the length limit.
        if (state == AudioState.RECORDING) {
            chronometer.setTextColor(colorBlack);
            chronometerRecText.setVisibility(View.INVISIBLE);
            String toastText = determineToast(maxRecordingLength);
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            enableReplay();
        } else {
            // When playback reaches the limit, the seek bar is pinned to its end so it shows as
            // complete. A manual stop rewinds it to zero.
            if (maxRecordingLength) {
                enableReplay();
                seekBar.setProgress(seekBar.getMax());
            } else {
                resetProgress();
                enablePlay();
            }
        }

        // The listener runs after the UI updates but before state becomes STOPPED, so
        // getAudioState() still returns the old state inside pressedStop.
        viewListener.pressedStop();
        chronometer.stop();
        enableDelete();
        state = AudioState.STOPPED;
    }

    /**
     * Determine the toast text shown when a recording stops
     *
     * @param maxRecordingLength if the voicemail length reaches the max recording length
     * @return the toast text
     */
    private String determineToast(boolean maxRecordingLength) {
        if (maxRecordingLength) {
            return getContext().getString(R.string.voicemail_max_limit);
        } else {
            return getContext().getString(R.string.audio_recorded);
        }

    }

    /**
     * configures the UI based on whether or not it is going to be a playback or a recording
     *
     * @param audioButton play/delete options if there's an existing voicemail
     */
    private void enablePlaybackUI(boolean audioButton) {
        buttonsLayout.setVisibility(View.VISIBLE);

        chronometer.setVisibility(View.VISIBLE);
        chronometerRecText.setVisibility(View.INVISIBLE);
        enableSeekBar();

        // Every setup starts from STOPPED, so the first play press resets progress to zero.
        state = AudioState.STOPPED;

        // true means an existing voicemail: play, delete and stop are enabled and recording is
        // blocked. false is the reverse.
        if (audioButton) {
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

    /**
     * make sure user can record
     */
    private void enableRecord() {
        bRecord.setClickable(true);
        bRecord.setImageResource(R.drawable.ic_fiber_manual_record_black_24px);
    }

    /**
     * make sure user can stop the recording/playback
     */
    private void enableStop() {
        bStop.setClickable(true);
        bStop.setImageResource(R.drawable.ic_stop_black_24px);
    }

    /**
     * make sure user can play
     */
    private void enablePlay() {
        bPlay.setClickable(true);
        bPlay.setImageResource(R.drawable.ic_play_arrow_black_24px);
    }

    /**
     * make sure user can delete
     */
    private void enableDelete() {
        bDelete.setClickable(true);
        bDelete.setImageResource(R.drawable.ic_delete_black_24px);
    }

    /**
     * make sure user can replay
     */
    private void enableReplay() {
        bPlay.setClickable(true);
        bPlay.setImageResource(R.drawable.ic_replay_black_24px);
    }

    /**
     * make sure user can pause
     */
    private void enablePause() {
        bPlay.setClickable(true);
        bPlay.setImageResource(R.drawable.ic_pause_black_24px);
    }

    /**
     * display seek bar
     */
    private void enableSeekBar() {
        seekBarMax.setVisibility(View.VISIBLE);
        seekBarCounter.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
    }

    /**
     * make sure user cannot record
     */
    private void disableRecord() {
        bRecord.setClickable(false);
        bRecord.setImageResource(R.drawable.disabled_ic_fiber_manual_record_black_24px);
    }

    /**
     * make sure user cannot stop
     */
    private void disableStop() {
        bStop.setClickable(false);
        bStop.setImageResource(R.drawable.disabled_ic_stop_black_24px);
    }

    /**
     * make sure user cannot play/pause/replay
     */
    private void disablePlay() {
        bPlay.setClickable(false);
        bPlay.setImageResource(R.drawable.disabled_ic_play_arrow_black_24px);
    }

    /**
     * make sure user cannot delete
     */
    private void disableDelete() {
        bDelete.setClickable(false);
        bDelete.setImageResource(R.drawable.disabled_ic_delete_black_24px);
    }

    /**
     * Starts a new thread advancing the seekBar
     */
    private void startIncrementingSeekbar() {
        // Any running thread is stopped first so only one thread ever advances the seek bar.
        stopIncrementingSeekbar();
        threadSeekBar = null;

        threadSeekBar = new SeekBarThread(seekBar, this);
        threadSeekBar.start();

    }

    /**
     * stops the thread implementing the seekBar
     */
    private void stopIncrementingSeekbar() {
        if (threadSeekBar != null) threadSeekBar.stopThread();
    }

    /**
     * resets the seekBar
     */
    private void resetProgress() {
        progress = 0;
        seekBar.setProgress(progress);
        // A base of now makes the chronometer read zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * resumes the seekBar at the location where it was stopped
     */
    private void resumeProgress() {
        // Adding the negative pause offset moves the base back by the elapsed time. With -3500 the
        // chronometer continues from 3.5 seconds.
        chronometer.setBase(SystemClock.elapsedRealtime() + timeWhenPaused);
        if (timeWhenPaused >= 1000) {
            progress = (int) (timeWhenPaused / 1000);
            seekBar.setProgress(progress);
        }
    }

    /**
     * Sets the maximum value of the seekBar
     */
    private void setSeekbarMax(int seekbarLength) {
        seekBar.setMax(seekbarLength);
        // Formats seconds as minutes and seconds with the minute fixed at 0. For example, 7 gives
        // "0:07" and 42 gives "0:42".
        seekBarMax.setText(seekbarLength < 10 ? "0:0" + seekbarLength : "0:" + seekbarLength);
    }

    @Override
    public AudioState getAudioState() {
        // Exposed to SeekBarThread through AudioStateRetriever. The thread receives this view in
        // startIncrementingSeekbar.
        return state;
    }

    /**
     * View-to-container interface
     */
    public interface ViewListener {

        /**
         * @return an error message to show, or an empty string if recording started
         */
        String pressedRecord();

        /**
         * plays the record in audio view
         */
        void pressedPlay();

        /**
         * pauses the record in audio view
         */
        void pressedPause();

        /**
         * stops the record in audio view
         */
        void pressedStop();

        /**
         * removes the record in audio view
         */
        void pressedDelete();

    }
}
