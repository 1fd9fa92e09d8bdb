/*
 * Records one microphone clip at a time into a WAV file under the app's files directory, and plays
 * that file back. record starts an AudioRecord and a writer thread that streams PCM into the file
 * and writes the real header once recording ends. Recording ends either through stop, which clears
 * the volatile flag and waits for the writer, or at the 60-second limit. The writer thread calls
 * the listener when it is done. Playback uses one MediaPlayer, which is kept while paused and
 * released on completion, stop, failure or a new recording.
 */
package flyp.android.util.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records one clip from the microphone into a WAV file of the app's files (16-bit mono PCM) and
 * plays it back. Recording stops by itself at the length limit.
 */
public class AudioController {
    /**
     * 8000 samples per second of 16-bit mono gives 16000 bytes per second. The 60-second limit is
     * therefore 960000 data bytes after the 44-byte header.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int MAX_SECONDS = 60;
    private static final int HEADER = 44;

    private final File file;
    private final AudioListener listener;
    private AudioRecord recorder;
    private Thread writer;
    /**
     * The stopping thread clears this flag and the writer thread reads it, so volatile makes the
     * change visible to the loop.
     */
    private volatile boolean recording;
    private MediaPlayer player;

    public interface AudioListener {
        void recordingLimitHit();

        void recordingComplete(boolean success);

        void playbackFinished();
    }

    public AudioController(Context ctx, String fileName, AudioListener listener) {
        this.file = new File(ctx.getFilesDir(), fileName);
        this.listener = listener;
    }

    /**
     * @return true when there is a recording to play
     */
    public boolean setup() {
        // The file must hold at least one byte beyond the header to count as a recording.
        return file.length() > HEADER;
    }

    /**
     * @return the recording's length in seconds
     */
    public int getDuration() {
        // Whole seconds, rounded down: a 32044-byte file gives (32044 - 44) / 16000 = 2.
        return (int) (Math.max(0, file.length() - HEADER) / BYTES_PER_SECOND);
    }

    public String getHms() {
        int s = getDuration();
        // Minutes and zero-padded seconds: 75 s becomes "1:15".
        return s / 60 + ":" + String.format("%02d", s % 60);
    }

    public File getFile() {
        return file;
    }

    /**
     * @return "" once recording has started, else what went wrong
     */
    public String record() {
        stopPlayer();
        try {
            // getMinBufferSize returns a negative code on error, so taking the max with one second
            // of bytes also keeps the size positive.
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BYTES_PER_SECOND);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
        } catch (RuntimeException e) {
            return "Unable to record: " + e.getMessage();
        }
        // The recorder can fail to start without throwing, for example when the microphone is
        // busy. In that case it is released and an error is returned.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            return "Unable to use the microphone";
        }
        recording = true;
        // Reads block, so the writer runs on its own thread to keep the caller free.
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                writeWav();
            }
        });
        writer.start();
        return "";
    }

    private void writeWav() {
        boolean ok = true, limitHit = false;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates any earlier recording, then reserves the header with zeros. The real
            // header is written once the data size is known.
            out.setLength(0);
            out.write(new byte[HEADER]);
            // 1600 bytes, a tenth of a second per read.
            byte[] buf = new byte[BYTES_PER_SECOND / 10];
            long bytes = 0;
            while (recording) {
                int n = recorder.read(buf, 0, buf.length);
                if (n > 0) {
                    out.write(buf, 0, n);
                    bytes += n;
                }
                // The check follows each read, so the limit stops the loop within one buffer of
                // 960000 bytes.
                if (bytes >= (long) MAX_SECONDS * BYTES_PER_SECOND) {
                    limitHit = true;
                    break;
                }
            }
            // The header is rewritten after the data because its size fields depend on the final
            // byte count.
            out.seek(0);
            out.write(header(bytes));
        } catch (IOException e) {
            ok = false;
        }
        // Clearing the flag here matters when the limit ended the loop, so a later stop() does not
        // wait for a thread that has finished.
        recording = false;
        recorder.stop();
        recorder.release();
        // Listener calls run on the writer thread, not the UI thread. A limit stop reports
        // recordingLimitHit before recordingComplete.
        if (limitHit) {
            listener.recordingLimitHit();
        }
        listener.recordingComplete(ok);
    }

    private static byte[] header(long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: one second of data gives 36 + 16000 = 16036.
        b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
        // This is a 16-byte fmt chunk for PCM (format 1), mono, 8000 Hz and 16000 bytes per
        // second. The block align is 2 and the sample size is 16 bits, matching the recorder
        // settings.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }

    public void play() {
        // A kept player is resumed instead of reloading the file.
        if (player != null) { // paused
            player.start();
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing the player on completion makes the next play() start again from
                    // the beginning.
                    stopPlayer();
                    listener.playbackFinished();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // A failed load still reports playbackFinished, so the listener is told playback is
            // over.
            stopPlayer();
            listener.playbackFinished();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Ends the recording (its file is complete on return) or the playback.
     */
    public void stop() {
        if (recording) {
            recording = false;
            // The writer may call stop from a listener callback, and a thread cannot join itself.
            // Otherwise join returns only after the header is written.
            if (writer != Thread.currentThread()) {
                try {
                    writer.join();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        stopPlayer();
    }

    public void delete() {
        // Stopping first ends the writer and releases the player before the file is removed.
        stop();
        file.delete();
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
