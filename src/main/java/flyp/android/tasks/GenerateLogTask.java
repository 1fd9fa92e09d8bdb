/*
 * Runs as an AsyncTask in three steps. onPreExecute shows the dialog on the UI thread,
 * doInBackground writes the file off it, and onPostExecute closes the dialog and passes the file,
 * or null, to the listener. A cancelled task only closes the dialog, and the listener is not
 * called.
 */
package flyp.android.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import flyp.android.R;
import flyp.android.pojo.Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Writes a problem-report log (device, app and user, then the app's recent logcat) to a file
 * the mail app can attach, showing a progress dialog meanwhile. The listener gets null when the
 * file could not be written.
 */
public class GenerateLogTask extends AsyncTask<Void, Void, File> {
    private final Activity activity;
    private final GenerateLogListener listener;
    private ProgressDialog progressDialog;

    public interface GenerateLogListener {
        void logGenerated(File log);
    }

    public GenerateLogTask(Activity activity, GenerateLogListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
    }

    @Override
    protected File doInBackground(Void... voids) {
        // Falls back to the internal cache when external storage gives no directory.
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        // A fixed name, so each run overwrites the previous log.
        File file = new File(dir, "log.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            String head = "TIME: " + new Date() + "\nPACKAGE: " + activity.getPackageName()
                    + "\nANDROID VERSION: " + Build.VERSION.SDK_INT + "\nDEVICE: " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nUSER: " + Client.getInstance().getUserId() + "\n\n";
            out.write(head.getBytes("UTF-8"));
            try {
                // -d dumps the buffer and exits, so the read loop below ends; -v time adds a
                // timestamp to each line.
                Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                InputStream in = logcat.getInputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // If logcat can't be run or read, a note goes in its place, and the file with its
                // header is still returned.
                out.write(("logcat unavailable: " + e.getMessage() + "\n").getBytes("UTF-8"));
            }
            return file;
        } catch (IOException e) {
            // Any failure to open or write the file gives null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        dismiss();
        listener.logGenerated(file);
    }

    @Override
    protected void onCancelled() {
        dismiss();
    }

    public void dismiss() {
        // Guarded, so calling dismiss again, or before the dialog exists, does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
