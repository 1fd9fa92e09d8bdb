package flyp.android.util.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays sounds once through; each player is released when it completes.
 */
public class AudioPlayer {
    private static AudioPlayer instance;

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
