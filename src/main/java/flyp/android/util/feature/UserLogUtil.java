package flyp.android.util.feature;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import flyp.android.tasks.GenerateLogTask;

import java.io.File;

/**
 * Generates the problem-report log for a screen: if it takes longer than the time-out, the
 * listener gets null and the report goes without a log.
 */
public class UserLogUtil implements GenerateLogTask.GenerateLogListener, CountDownTimer.TimerListener {
    private static final int LOG_GENERATOR_TIMEOUT_MS = 3000;

    private final Activity activity;
    private final UserLogListener listener;
    private GenerateLogTask generateLogTask;

    public interface UserLogListener {
        void logGenerated(@Nullable File log);
    }

    public UserLogUtil(Activity activity, UserLogListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void generateLog() {
        generateLogTask = new GenerateLogTask(activity, this);
        generateLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new CountDownTimer(0, LOG_GENERATOR_TIMEOUT_MS, this).start();
    }

    /** @return true when a running generation was stopped */
    public boolean cancelGenerateLogTask() {
        return generateLogTask != null && generateLogTask.cancel(true);
    }

    @Override
    public void timesUp(int requestCode) {
        if (cancelGenerateLogTask()) {
            generateLogTask.dismiss();
            listener.logGenerated(null);
        }
    }

    @Override
    public void logGenerated(File log) {
        listener.logGenerated(log);
    }
}
