package flyp.android.util.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays sounds once through; each player is released when it completes. A ringtone loops until
 * stopped.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer ringtone;

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private AudioPlayer() {
    }

    public void playAudio(Context ctx, Uri uri) {
        play(MediaPlayer.create(ctx, uri));
    }

    /**
     * Rings with the raw sound, looping until stopRingtone.
     */
    public void playRingtone(Context ctx, int ringtoneResId) {
        stopRingtone();
        ringtone = MediaPlayer.create(ctx, ringtoneResId);
        if (ringtone != null) {
            ringtone.setLooping(true);
            ringtone.start();
        }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone.release();
            ringtone = null;
        }
    }

    private void play(MediaPlayer player) {
        // null when the sound can't be opened: then nothing plays
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
