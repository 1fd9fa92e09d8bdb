/*
 * Loads one contact's conversation off the UI thread. It reverses the order the DAO returns so the
 * list reads oldest first. For each MMS comm it attaches the parts cached for its id and sets the
 * comm's load state from whether any were found. Non-MMS comms pass through unchanged. The list
 * goes to the listener on the UI thread.
 */
package flyp.android.tasks.comm;

import android.os.AsyncTask;

import flyp.android.enums.CommState;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Mms;
import flyp.android.storage.CommDAO;
import flyp.android.storage.MmsCacheDAO;
import flyp.android.util.mms.MmsUtil;
import flyp.android.util.text.DateTimeUtil;

import java.util.Collections;
import java.util.List;

/**
 * Reads a contact's stored comms, oldest first, each MMS with the parts cached for it.
 */
public class LoadContactCommsTask extends AsyncTask<Void, Void, List<Communication>> {

    private CommDAO commContactDAO;
    private String contactId;
    private MmsCacheDAO cacheDAO;
    private MmsUtil mmsUtil;
    private LoadCommsListener listener;

    public LoadContactCommsTask(CommDAO commContactDAO, String contactId, DateTimeUtil dateTimeUtil,
                                MmsCacheDAO cacheDAO, MmsUtil mmsUtil, LoadCommsListener listener) {
        this.commContactDAO = commContactDAO;
        this.contactId = contactId;
        this.cacheDAO = cacheDAO;
        this.mmsUtil = mmsUtil;
        this.listener = listener;
    }

    @Override
    protected List<Communication> doInBackground(Void... voids) {
        List<Communication> comms = commContactDAO.getCommsForContact(contactId);
        // Reverses the DAO's order in place, which is what makes the list oldest first.
        Collections.reverse(comms);
        for (Communication comm : comms) {
            if (mmsUtil.isMms(comm.getCommType())) {
                List<Mms> parts = cacheDAO.fetchParts(comm.getId());
                // With no cached parts the list becomes null and the state EMPTY rather than an
                // empty list with LOADED. Callers can therefore tell "nothing cached" from "parts
                // ready".
                comm.setMmsList(parts.isEmpty() ? null : parts);
                comm.setCommState(parts.isEmpty() ? CommState.EMPTY : CommState.LOADED);
            }
        }
        return comms;
    }

    @Override
    protected void onPostExecute(List<Communication> comms) {
        listener.onCommsLoaded(comms);
    }

    public interface LoadCommsListener {
        void onCommsLoaded(List<Communication> communications);
    }
}
