/*
 * Copies an MMS part's file into the shared Pictures directory, off the UI thread. The copy keeps
 * the part's file name and overwrites any file already there under that name. The media scanner is
 * then told about the new path. The listener gets 1 after the scan request or -1 after any
 * failure, which is logged.
 */
package flyp.android.tasks.mms;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;

import flyp.android.logging.Log;
import flyp.android.pojo.mms.Mms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies an MMS part's file into the shared Pictures folder. Status 1 on success, -1 otherwise.
 */
public class ExportFileTask extends AsyncTask<Void, Void, Integer> {
    private Context ctx;
    private Mms mms;
    private ExportFileListener listener;

    public interface ExportFileListener {
        void fileExported(int statusCode);
    }

    public ExportFileTask(Context ctx, Mms mms, ExportFileListener listener) {
        // The application context is kept, so the running task holds no reference to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.mms = mms;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The result of mkdirs is not checked: a missing directory shows up as an IOException
            // from the copy.
            dir.mkdirs();
            File out = new File(dir, mms.getFile().getName());
            Files.copy(mms.getFile().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Without this scan the copy would not appear in gallery apps until the next system
            // scan. No callback is used.
            MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, null, null);
            return 1;
        } catch (IOException | RuntimeException e) {
            Log.getInstance().e(e);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        listener.fileExported(status);
    }
}
