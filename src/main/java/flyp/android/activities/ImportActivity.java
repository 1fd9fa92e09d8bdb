package flyp.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.pojo.persona.Persona;
import flyp.android.tasks.native_contacts.GetNativeContactsForImportsTask;
import flyp.android.util.feature.ImportUtil;
import flyp.android.views.activities.ImportView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.contact.ImportRoutine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Import Activity - Lets the user pick native contacts and imports them to the selected persona.
 */
public class ImportActivity extends FlypActivity implements GetNativeContactsForImportsTask.GetNativeContactsListener, ImportRoutine.ImportListener {

    private static final String TAG = "ImportActivity";

    private ImportView view;

    private Persona persona;
    /**
     * Keyed by contact name and null until onGetNativeContacts delivers it. Native entries that
     * share a name share one list.
     */
    private Map<String, List<NativeContact>> map;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import);

        view = findViewById(R.id.import_root);
        view.init();

        // init ui
        persona = FlypApp.getSelectedPersona();
        // The selected persona is used without a null check here and in the import call. The
        // contacts load on the thread pool and arrive in onGetNativeContacts.
        initToolbar(getString(R.string.title_activity_import_contacts), assetManager.getPersonaColor(persona.getColorIndex()), true);

        // get native contacts
        new GetNativeContactsForImportsTask(
                this,
                getResources(),
                getContentResolver(),
                persona.getId(),
                persona.getNumber(),
                persona.getCountryCode(),
                contactDAO,
                this
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.import_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.import_done) {

            // Each selected row adds the whole list stored under its name. All native entries with
            // that name are imported as one group.
            List<List<NativeContact>> contactsToImport = new ArrayList<>();
            for (NativeContact contact : view.getContactViews()) {
                if (contact.isSelected()) {
                    contactsToImport.add(map.get(contact.getName()));
                }
            }

            // With nothing selected, Done closes the screen without any request.
            if (contactsToImport.size() > 0) {
                // The screen stays open until ImportRoutine reports back through onImportFinished
                // or connectionError.
                new ImportRoutine(
                    this,
                    VolleyBackend.getInstance(),
                    ImportUtil.getInstance(),
                    contactsToImport,
                    persona.getId(),
                    persona.getNumber(),
                    persona.getCountryCode(),
                    contactDAO,
                    this
                ).run();
            } else {
                finish();
            }
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item counts as handled, so none reaches super.
        return true;
    }

    @Override
    public void onGetNativeContacts (int success, String personaId, String personaNumber, String countryCode, Map<String, List<NativeContact>> map, List<NativeContact> contacts) {
        // The success flag and the persona id, number and country code are ignored.
        this.map = map;
        view.drawContacts(contacts);
    }

    /**
     * Callback triggered after finishing importing selected contacts
     * @param importCount how many contacts were imported
     */
    @Override
    public void onImportFinished (int importCount) {

        statTracker.onContactImport(TAG);

        // The count is placed between two string resources, for example imported_how_many + 3 +
        // number_s.
        Toast.makeText(this, getString(R.string.imported_how_many) + importCount + getString(R.string.number_s), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void connectionError (Call call, String message) {
        // On error the screen stays open so the user can retry. The server message is appended to
        // the text.
        alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.problem_importing_contact) + message, true);
    }
}
