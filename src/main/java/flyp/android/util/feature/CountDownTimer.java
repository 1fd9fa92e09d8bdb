package flyp.android.util.feature;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot timer: after the given time it calls back its listener on the main thread with its
 * request code, unless cancelled first.
 */
public class CountDownTimer implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int requestCode;
    private final long millis;
    private final TimerListener listener;

    public CountDownTimer(int requestCode, long millis, TimerListener listener) {
        this.requestCode = requestCode;
        this.millis = millis;
        this.listener = listener;
    }

    public void start() {
        handler.postDelayed(this, millis);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        listener.timesUp(requestCode);
    }

    public interface TimerListener {
        void timesUp(int requestCode);
    }
}
