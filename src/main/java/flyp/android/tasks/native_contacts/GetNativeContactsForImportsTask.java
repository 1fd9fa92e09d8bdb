/*
 * Builds the native-contact data used for importing into a persona and shows a spinner dialog
 * while it works. onPreExecute shows the dialog on the UI thread, and doInBackground fills the map
 * and then builds the flat list from that map. onPostExecute closes the dialog and hands both,
 * with the persona id, number and country code, to GetNativeContactsListener. The map and list are
 * kept in fields because they are produced in the background step but read only in onPostExecute.
 */
package flyp.android.tasks.native_contacts;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import flyp.android.R;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.feature.ImportUtil;

import java.util.List;
import java.util.Map;

public class GetNativeContactsForImportsTask extends AsyncTask<Void, Integer, Integer>
{
    private static final String TAG = "GetNativeContactsForImportsTask";

    private static final int SUCCESS = 1;
    private static final int ERROR = 0;

    private List<NativeContact> cViews;
    private Map<String, List<NativeContact>> map;
    private Context ctx;
    private Resources resources;
    private ContentResolver contentResolver;
    private String personaId;
    private String personaNumber;
    private String countryCode;
    private ContactDAO contactDb;
    private GetNativeContactsListener listener;

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it stays null until the task has
     * been executed.
     */
    private ProgressDialog mProgressDialog;

    public GetNativeContactsForImportsTask(
            final Context ctx, final Resources res, final ContentResolver cr, final String personaId,
            final String personaNumber, final String countryCode, final ContactDAO contactDb,
            final GetNativeContactsListener listener)
    {
        super();
        this.ctx = ctx;
        this.resources = res;
        this.contentResolver = cr;
        this.personaId = personaId;
        this.personaNumber = personaNumber;
        this.countryCode = countryCode;
        this.contactDb = contactDb;
        this.listener = listener;
    }

    protected void onPreExecute()
    {
        super.onPreExecute();

        // Wraps ctx in CustomDialogTheme so the dialog is styled with that theme rather than with
        // ctx's own.
        Context themeContext = new ContextThemeWrapper(ctx, R.style.CustomDialogTheme);
        mProgressDialog = new ProgressDialog(themeContext);
        mProgressDialog.setIcon(R.drawable.ic_launcher);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage("Loading Contacts please wait...");
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    protected Integer doInBackground(Void... voids)
    {
        ImportUtil importUtil = ImportUtil.getInstance();
        map = importUtil.generateNativeContactMap(
                contentResolver,
                resources,
                personaId,
                countryCode,
                contactDb);

        // Must run after generateNativeContactMap, since the list is derived from the map. The
        // localized not_available string is passed in for the utility to use.
        cViews = importUtil.generateNativeContactList(
                map,
                countryCode,
                resources.getString(R.string.not_available));


        // SUCCESS is the only value this method returns, so the listener receives 1 whenever the
        // task finishes normally.
        return SUCCESS;
    }

    protected void onPostExecute(final Integer success)
    {
        super.onPostExecute(success);

        try {
            // Any failure while dismissing the dialog is swallowed so that the listener below is
            // still called.
            mProgressDialog.dismiss();
        } catch (Throwable t) {

        }

        this.listener.onGetNativeContacts(
                success,
                personaId,
                personaNumber,
                countryCode,
                map,
                cViews);
    }

    public interface GetNativeContactsListener
    {
        void onGetNativeContacts(
                final int success,
                final String personaId,
                final String personaNumber,
                final String countryCode,
                final Map<String, List<NativeContact>> map,
                final List<NativeContact> cViews);
    }
}
