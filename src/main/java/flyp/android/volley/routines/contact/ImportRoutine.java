/*
 * Uploads device contacts to the backend in batches and saves what comes back, behind a blocking
 * progress dialog. The constructor splits the contact groups into batches, and run shows the
 * dialog and sends the first batch. Each CREATE_CONTACT_GROUP response adds its parsed contacts
 * and triggers the next send, so batches go out one at a time. After the last response,
 * SaveContactsTask stores everything. onContactsSaved closes the dialog and reports the count.
 */
package flyp.android.volley.routines.contact;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.storage.ContactDAO;
import flyp.android.tasks.contact.SaveContactsTask;
import flyp.android.util.feature.ImportUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.ArrayRoutine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ImportRoutine extends ArrayRoutine implements
        SaveContactsTask.SaveContactsListener {

    /**
     * Size limit passed to ImportUtil.getChopped when the constructor builds the batches.
     */
    private static final int MAX_BATCH_IMPORT_SIZE = 15;
    private static final String TAG = "ImportRoutine";

    private FlypActivity activity;

    private VolleyBackend backend;
    private ContactDAO contactDb;
    private ImportListener listener;

    private String personaId;
    private String personaNumber;
    private String countryCode;

    /**
     * Built once in the constructor; batchCounter is the index of the next batch to send.
     */
    List<List<List<NativeContact>>> batches;
    /**
     * Gathers the parsed contacts from every batch response so they can be saved in one task at
     * the end.
     */
    private List<Contact> contacts;
    private int batchCounter = 0;
    private int numImported = 0;

    private ProgressDialog progressDialog;
    private Resources resources;
    private Log log = Log.getInstance();

    public interface ImportListener extends RoutineListener {
        public void onImportFinished(int numContactsImported);
    }

    public ImportRoutine(FlypActivity activity, VolleyBackend backend, ImportUtil importUtil,
                         List<List<NativeContact>> contacts, String personaId, String personaNumber,
                         String countryCode, ContactDAO contactDb, ImportListener listener) {

        super(listener);

        this.activity = activity;
        resources = activity.getResources();
        this.backend = backend;
        this.batches = ImportUtil.getChopped(contacts, MAX_BATCH_IMPORT_SIZE);
        this.personaId = personaId;
        this.personaNumber = personaNumber;
        this.countryCode = countryCode;
        this.contactDb = contactDb;
        this.listener = listener;
        this.contacts = new ArrayList<Contact>();

    }

    public void run() {

        showProgressBar();

        // With no batches, the dialog opens and closes at once and the listener receives zero.
        if (moreBatches()) sendNextBatch();
        else{
            stopProgressBar();
            listener.onImportFinished(numImported);
        }

    }

    private void showProgressBar() {
        progressDialog = ProgressDialog.show(activity, resources
                        .getString(R.string.importing_all_contacts),
                resources.getString(R.string.please_wait));
        progressDialog.setIcon((R.drawable.ic_launcher));
    }

    private void stopProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void sendNextBatch() {

        log.d(TAG, "sending next batch");

        // The post-increment moves batchCounter past the batch being sent. With three batches, run
        // sends index 0, and responses then send 1 and 2. The third response finds moreBatches
        // false and starts saving.
        List<List<NativeContact>> batch = batches.get(batchCounter++);
        backend.importContacts(this, personaId, countryCode, batch);

    }

    private boolean moreBatches() {
        return batchCounter < batches.size();
    }

    @Override
    public void onJsonArrayResponse(Call call, JSONArray response) {
        // Responses for any other call are ignored, so they neither advance the batches nor close
        // the dialog.
        if (call.equals(Call.CREATE_CONTACT_GROUP)) {
            this.contacts.addAll(JsonParser.getContacts(response));
            if (moreBatches()) sendNextBatch();
            else{
                log.d(TAG, "batches sent, now saving response");
                // The count reflects the contacts the backend returned across all batches, not the
                // number sent in.
                numImported = contacts.size();
                new SaveContactsTask(personaId, personaNumber, contactDb, contacts, this)
                        .executeOnExecutor(AsyncTask. THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onContactsSaved(int numSaved) {
        log.d(TAG, "contacts saved, ending routine");
        // The dialog stays up until local saving finishes, not just until the last upload.
        stopProgressBar();
        listener.onImportFinished(numImported);
    }


}
