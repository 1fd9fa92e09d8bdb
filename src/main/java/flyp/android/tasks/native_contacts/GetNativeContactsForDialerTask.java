/*
 * Loads the phone's native contacts for the dialer off the UI thread and hands the result to a
 * listener. doInBackground passes the persona id, country code, resources, resolver and DAO to
 * ImportUtil.generateAndFilterContactList. onPostExecute then gives whatever list came back to
 * GetNativeContactsListener on the UI thread.
 */
package flyp.android.tasks.native_contacts;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.AsyncTask;

import flyp.android.logging.Log;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.feature.ImportUtil;

import java.util.ArrayList;
import java.util.List;

public class GetNativeContactsForDialerTask extends AsyncTask<Void, Integer, List<NativeContact>>
{
    private static final String TAG = "GetNativeContactsForDialerTask";

    private String personaId;
    private String countryCode;
    private Resources resources;
    private ContentResolver contentResolver;
    private ContactDAO contactDAO;
    private ImportUtil importUtil;
    private GetNativeContactsListener listener;

    private Log log;

    public GetNativeContactsForDialerTask(
            final String personaId, final String countryCode, final Resources res, final ContentResolver cr,
            final ContactDAO contactDao, final ImportUtil importUtil, final GetNativeContactsListener listener)
    {
        this.personaId = personaId;
        this.countryCode = countryCode;
        this.resources = res;
        this.contentResolver = cr;
        this.contactDAO = contactDao;
        this.importUtil = importUtil;
        this.listener = listener;
        log = Log.getInstance();
    }

    protected List<NativeContact> doInBackground(Void... params)
    {
        log.d(TAG, "running for personaId: " + personaId);
        // Starts as an empty list so that, if the import call throws, the listener still receives
        // an empty list.
        List<NativeContact> nativeContactList = new ArrayList<NativeContact>();

        try
        {
            nativeContactList = importUtil.generateAndFilterContactList(
                    personaId,
                    contactDAO,
                    contentResolver,
                    resources,
                    countryCode);
        } catch (Throwable e) {
            // Catching Throwable means errors as well as exceptions end here. They are only
            // logged, and the task still completes with the empty default.
            log.e(e);
        }

        return nativeContactList;
    }

    @Override
    protected void onPostExecute(final List<NativeContact> contactList) {
        super.onPostExecute(contactList);
        // Runs on the UI thread once doInBackground returns, so the listener may update views
        // directly.
        listener.onNativeContactsLoaded(contactList);
    }

    public interface GetNativeContactsListener
    {
        void onNativeContactsLoaded(
                final List<NativeContact> nativeContactList);
    }
}
