/*
 * Deletes cached MMS parts older than a cut-off time, off the UI thread, and passes the count
 * removed to the listener.
 */
package flyp.android.tasks.mms;

import android.os.AsyncTask;

import flyp.android.storage.MmsCacheDAO;
import flyp.android.util.file.FileManager;

/**
 * Removes the MMS parts cached before the cut-off (all of them when it is now).
 */
public class PruneMmsCacheTask extends AsyncTask<Void, Void, Integer> {

    private FileManager fileManager;
    private long cutoffMillis;
    private DeleteAllMmsListener listener;

    public PruneMmsCacheTask(FileManager fileManager, long cutoffMillis, DeleteAllMmsListener listener) {
        this.fileManager = fileManager;
        this.cutoffMillis = cutoffMillis;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // A fresh MmsCacheDAO is built from the FileManager on the background thread for each run.
        return new MmsCacheDAO(fileManager).prune(cutoffMillis);
    }

    @Override
    protected void onPostExecute(Integer numDeleted) {
        // The status is always 1; only the count varies.
        listener.onMmsCacheDeleted(1, numDeleted);
    }

    public interface DeleteAllMmsListener {
        void onMmsCacheDeleted(int status, int numDeleted);
    }
}
