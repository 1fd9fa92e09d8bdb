package flyp.android.util.audio;

/**
 * What an audio view is doing; null before anything was set up.
 */
public enum AudioState {
    RECORDING, PLAYING, PAUSED, STOPPED
}
