/*
 * Reads, off the UI thread, how many comms are stored for a persona and when the newest was last
 * updated, then hands both to the listener. The AsyncTask result carries only the timestamp, so
 * the count travels in a field. doInBackground writes that field and onPostExecute reads it
 * afterwards.
 */
package flyp.android.tasks.comm;

import android.os.AsyncTask;

import flyp.android.storage.CommDAO;
import flyp.android.util.text.DateTimeUtil;

import java.util.Date;

/**
 * Counts the stored comms of a persona (of all when null) and finds the newest one's time, 0 if none.
 */
public class GetMostRecentComm extends AsyncTask<Void, Void, Long> {

    private CommDAO commDAO;
    private String personaId;
    private DateTimeUtil dateTimeUtil;
    private GetMostRecentCommListener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
     */
    private int totalCount;

    public GetMostRecentComm(CommDAO commDAO, String personaId, DateTimeUtil dateTimeUtil, GetMostRecentCommListener listener) {
        this.commDAO = commDAO;
        this.personaId = personaId;
        this.dateTimeUtil = dateTimeUtil;
        this.listener = listener;
    }

    @Override
    protected Long doInBackground(Void... voids) {
        totalCount = commDAO.getCount(personaId);
        Date newest = dateTimeUtil.parse(commDAO.fetchMostRecentUpdatedAt(personaId));
        // A missing or unparsable date gives 0 rather than null, so the listener always gets a
        // long.
        return newest == null ? 0L : newest.getTime();
    }

    @Override
    protected void onPostExecute(Long mostRecentTimestamp) {
        listener.onMostRecent(totalCount, mostRecentTimestamp);
    }

    public interface GetMostRecentCommListener {
        void onMostRecent(int totalCount, long mostRecentTimestamp);
    }
}
