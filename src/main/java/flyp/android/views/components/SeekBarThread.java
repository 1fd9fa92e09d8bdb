package flyp.android.views.components;

import android.widget.SeekBar;

import flyp.android.util.audio.AudioState;

/**
 * Moves a seek bar on by one (a second) each second while its audio plays or records; ends when
 * the audio stops, playback reaches the end, or stopThread is called.
 */
public class SeekBarThread extends Thread {
    private final SeekBar seekBar;
    private final AudioStateRetriever retriever;
    private volatile boolean running = true;

    public interface AudioStateRetriever {
        AudioState getAudioState();
    }

    public SeekBarThread(SeekBar seekBar, AudioStateRetriever retriever) {
        this.seekBar = seekBar;
        this.retriever = retriever;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            AudioState state = retriever.getAudioState();
            if (!running || (state != AudioState.PLAYING && state != AudioState.RECORDING)) {
                return;
            }
            if (state == AudioState.RECORDING && seekBar.getProgress() >= seekBar.getMax()) {
                seekBar.setMax(seekBar.getProgress() + 1);
            }
            seekBar.incrementProgressBy(1);
            if (state == AudioState.PLAYING && seekBar.getProgress() >= seekBar.getMax()) {
                return;
            }
        }
    }

    public void stopThread() {
        running = false;
        interrupt();
    }
}
