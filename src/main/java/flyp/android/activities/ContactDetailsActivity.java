/*
 * Shows one contact's numbers for a persona in read or write mode, and saves or deletes them
 * through server routines. The launch extras pick the persona, the contact or group to load, an
 * optional number to add and the starting Operation. The Operation also chooses which toolbar menu
 * is inflated, and the view updates it through operationChanged. Saving validates the entries
 * collected from the view, first deletes any entries removed there, then creates or updates the
 * rest, and on success redraws in read mode. On solo builds, calling and texting are blocked with
 * a dialog when the persona's plan lacks that feature. Each exit path goes through endActivity to
 * MainActivity.
 */
package flyp.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import flyp.android.R;
import flyp.android.adapters.ContactDetailsAdapter;
import flyp.android.config.Build;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.enums.Operation;
import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.contact.ContactUtil;
import flyp.android.util.contact.ContactValidator;
import flyp.android.util.feature.DialerUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.ContactDetailsView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.contact.CreateUpdateContactRoutine;
import flyp.android.volley.routines.contact.DeleteContactsRoutine;
import flyp.android.volley.routines.contact.DeleteEntireContactRoutine;

import java.util.List;

public class ContactDetailsActivity extends FlypActivity implements ContactDetailsAdapter.ContactDetailsAdapterListener,
        ContactDetailsView.ContactDetailsViewListener, GenericDialogFragment.GenericDialogListener,
        DeleteEntireContactRoutine.DeleteContactListener, CreateUpdateContactRoutine.CreateContactListener,
        DeleteContactsRoutine.DeleteContactsListener
{
    private static final String TAG = ContactDetailsActivity.class.getSimpleName();

    private String personaId;
    private String groupId;
    private String contactId;
    private String numberToAdd;
    private Operation operation;
    private Persona persona;
    private ContactDetailsView view;
    private DialerUtil dialerUtil;
    private Log log = Log.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
        {
            finish();
            return;
        }

        personaId = bundle.getString("PERSONA_ID");
        contactId = bundle.getString("CONTACT_ID");
        groupId = bundle.getString("GROUP_ID");
        // valueOf needs OPERATION to hold an exact Operation name; AddToContactActivity sends
        // WRITE in this form.
        operation = Operation.valueOf(bundle.getString("OPERATION"));
        persona = personaDAO.getPersonaforId(personaId);
        numberToAdd = bundle.getString("NUMBER_TO_ADD");

        dialerUtil = new DialerUtil(ctx);

        // The list shown is built from the stored group or contact, plus numberToAdd when one was
        // passed in.
        List<Contact> contacts = ContactUtil.generateContactsForDetails(contactDAO, groupId, contactId, numberToAdd);

        int color = assetManager.getPersonaColor(persona.getColorIndex());

        view = findViewById(R.id.cd_root);
        view.setup(color, persona.getCountryCode(), contacts, operation, this);

        initToolbar("Contact Details", color, true);

        statTracker.onContactDetailView(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // READ inflates the menu that holds the edit action, and any other operation inflates the
        // one that holds save. operationChanged calls invalidateOptionsMenu, so this runs again
        // whenever the mode switches.
        if (operation.equals(Operation.READ))
        {
            inflater.inflate(R.menu.contact_details_edit_actions, menu);
        }
        else
        {
            inflater.inflate(R.menu.contact_details_activity_actions, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.save)
        {
            ContactValidator contactValidator = new ContactValidator(this, view, contactDAO, personaId);
            List<Contact> contacts = view.collectContacts();
            // Nothing is sent to the server unless validateContacts accepts the collected entries
            // for the persona's country code.
            if (contactValidator.validateContacts(contacts, persona.getCountryCode()))
            {
                List<Contact> deletedContacts = view.getContactsDeleted();
                // Entries removed in the view are deleted on the server first.
                // DeleteContactsRoutine then calls onContactsDeleted, which passes its list on to
                // createSaveContacts, so a save happens in both branches.
                if (deletedContacts.size() > 0)
                {
                    DeleteContactsRoutine deleteContactsRoutine = new DeleteContactsRoutine(backend, contacts, deletedContacts, contactDAO,
                            personaId, persona.getCountryCode(), MDNUtil.getInstance(), this);
                    deleteContactsRoutine.run();
                }
                else
                {
                    createSaveContacts(contacts);
                }
            }
        }
        else if (id == R.id.edit)
        {
            statTracker.onContactDetailEdit(TAG);
            view.setWriteMode();
        }
        else if (id == android.R.id.home)
        {
            log.d(TAG, "back pressed");
            endActivity();
            return true;
        }

        // Save and edit fall through to the superclass after being handled; only home returns true
        // directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void pressedCallNumber(Contact contact)
    {
        // Only on solo builds does the persona's plan decide whether voice is allowed; other
        // builds skip the plan lookup entirely.
        if (Build.isSolo() && !planDAO.getPlanforId(persona.getPlanId()).isVoiceEnabled())
        {
            GenericDialogFragment
                    .newInstance(getString(R.string.disabled_call_title), getString(R.string.disabled_call_text), getString(R.string.ok), null, null)
                    .show(getSupportFragmentManager(), TAG);
        }
        else
        {
            // The dial happens only after validateNumber accepts the number for the persona's
            // country code.
            if (dialerUtil.validateNumber(contact.getNumber(), persona.getCountryCode(), this))
            {
                dialerUtil.dial(contact.getNumber(), contact.getBridgeNumber(), contact.getPhoneType(), persona, getSupportFragmentManager(),
                        "contact");
            }
        }
    }

    @Override
    public void pressedTextNumber(Contact contact)
    {
        if (Build.isSolo() && !planDAO.getPlanforId(persona.getPlanId()).isSmsEnabled())
        {
            GenericDialogFragment
                    .newInstance(getString(R.string.disabled_sms_title), getString(R.string.disabled_sms_text), getString(R.string.ok), null, null)
                    .show(getSupportFragmentManager(), TAG);
        }
        else
        {
            if (verify(contact.getNumber()))
            {
                Intent intent = new Intent(this, ContactFeedActivity.class);
                intent.putExtra("CONTACT_ID", contact.getId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void pressedDeleteContactFromAdapter(Contact contact)
    {
        log.d(TAG, "pressedDelete");
        view.deleteContact(contact);
    }

    private boolean verify(String number)
    {
        // Texting needs a number of at least 10 characters and a non-null name in the view; for
        // example, a 7-digit number is refused with the user-error alert.
        if (number == null || number.length() < 10 || view.getNameText() == null)
        {
            alertDialogUtil.showAlert(this, getString(R.string.error_user_title), getString(R.string.error_user_text), false);
            return false;
        }
        return true;
    }

    @Override
    public void pressedDeleteContact(Contact contact)
    {
        // The id is kept in the field because positivePressed receives only the yes or no answer
        // and needs to know which contact to delete.
        contactId = contact.getId();
        GenericDialogFragment.newInstance(getString(R.string.confirm_delete), getString(R.string.delete) + " " + contact.getName() + "?",
                getString(R.string.ok), getString(R.string.appbar_cancel), this).show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void positivePressed(boolean ok)
    {
        // Pressing OK with no contact id set does nothing; a successful delete reports back
        // through onContactDeleted.
        if (ok && contactId != null)
        {
            DeleteEntireContactRoutine deleteEntireContactRoutine =
                    new DeleteEntireContactRoutine(VolleyBackend.getInstance(), contactDAO, contactId, persona.getCountryCode(),
                            MDNUtil.getInstance(), this);
            deleteEntireContactRoutine.run();
        }
    }

    @Override
    public void onContactDeleted()
    {
        statTracker.onContactDelete(TAG);
        endActivity();
    }

    @Override
    public void connectionError(Call type, String error)
    {
        // The server's error text is appended directly after the unable-to-delete message.
        alertDialogUtil.showAlert(this, getString(R.string.server_error), getString(R.string.unable_to_delete_contact) + error, true);
    }

    @Override
    public void endActivity()
    {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity and drops the
        // screens above it, instead of stacking a new copy; the attached bundle is empty.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void operationChanged(Operation operation)
    {
        this.operation = operation;
        invalidateOptionsMenu();
    }

    private void createSaveContacts(List<Contact> contacts)
    {
        // The view's entries become the records to submit. massageContacts's return value is not
        // used, so any adjustment it makes is to this list itself before the routine sends it.
        List<Contact> contactsToSubmit = ContactUtil.generateContactsToSave(contactDAO, contacts, personaId, persona.getCountryCode(), MDNUtil.getInstance());

        ContactUtil.massageContacts(contactsToSubmit);

        CreateUpdateContactRoutine createUpdateContactRoutine =
                new CreateUpdateContactRoutine(backend, contactsToSubmit, contactDAO, personaId, persona.getNumber(), persona.getCountryCode(), this);
        createUpdateContactRoutine.run();
    }

    @Override
    public void onContactCreatedUpdated(int type, String groupId, String contactId)
    {
        // After a save, the details are reloaded from the store using the group and contact ids
        // the routine reports, with no pending number, and the view returns to read mode.
        view.setReadMode(ContactUtil.generateContactsForDetails(contactDAO, groupId, contactId, null));
        closeKeyboard();
    }

    @Override
    public void onCreateUpdateContactError()
    {
        alertDialogUtil.showAlert(this, ctx.getString(R.string.server_error), ctx.getString(R.string.unable_to_create_contact), false);
    }

    @Override
    public void onContactsDeleted(List<Contact> contacts)
    {
        createSaveContacts(contacts);
    }

    @Override
    public void closeKeyboard()
    {
        // With nothing focused there is no window token to hide the keyboard from, so nothing is
        // done.
        View v = this.getCurrentFocus();
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back skips the normal pop and goes to MainActivity the same way as up and a completed
        // delete.
        endActivity();
    }
}
