package flyp.android.util.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays sounds once through; each player is released when it completes. A ringtone loops until
 * stopped. The feed's clip has a player of its own, so it can be stopped.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer ringtone;
    private MediaPlayer clip; // the feed's voicemail or voice clip
    private AudioManager audioManager;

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

    public void playAudio(Context ctx, int rawResId) {
        play(MediaPlayer.create(ctx, rawResId));
    }

    /**
     * Plays a clip (on the music stream) in place of the one playing; the listener hears when it
     * ends, or at once when the clip can't be opened.
     */
    public void playAudio(Context ctx, Uri uri, final MediaPlayer.OnCompletionListener listener) {
        stopPlaying();
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        clip = MediaPlayer.create(ctx, uri);
        if (clip == null) {
            listener.onCompletion(null);
            return;
        }
        clip.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
                listener.onCompletion(mp);
            }
        });
        clip.start();
    }

    public void stopPlaying() {
        if (clip != null) {
            clip.release();
            clip = null;
        }
    }

    /**
     * Null until a clip has been played.
     */
    public AudioManager getAudioManager() {
        return audioManager;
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
