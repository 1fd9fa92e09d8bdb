/*
 * Shows the contacts of the selected persona and turns list actions into activities or server
 * routines. refreshView starts GetContactItemsTask, whose callback onContactItemsLoaded builds a
 * fresh adapter; the refresh flag marks a reload still owed at the next onResume. Actions that
 * need a persona while none is selected store a State, show PersonaSelectorDialog, and
 * onPersonaSelected resumes that action before resetting to NOTHING. Import, block and delete
 * results return through routine callbacks that refresh the list or show an alert.
 */
package flyp.android.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.activities.ContactDetailsActivity;
import flyp.android.activities.ContactFeedActivity;
import flyp.android.activities.FlypActivity;
import flyp.android.activities.ImportActivity;
import flyp.android.adapters.ContactListAdapter;
import flyp.android.config.Build;
import flyp.android.dialogs.PersonaSelectorDialog;
import flyp.android.enums.CapType;
import flyp.android.enums.Operation;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlanItem;
import flyp.android.tasks.contact.GetContactItemsTask;
import flyp.android.tasks.native_contacts.GetNativeContactsForImportsTask;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.feature.DNDBannerUtil;
import flyp.android.util.feature.DialerUtil;
import flyp.android.util.feature.ImportUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.util.image.BannerUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.Refreshable;
import flyp.android.views.fragments.ContactListView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.contact.CreateUpdateContactRoutine;
import flyp.android.volley.routines.contact.DeleteEntireContactRoutine;
import flyp.android.volley.routines.contact.ImportRoutine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment that displays and handles the main contact list.
 */
public class ContactListFragment extends FlypFragment implements Refreshable,
        PersonaSelectorDialog.PersonaSelectorListener,
        GetNativeContactsForImportsTask.GetNativeContactsListener,
        ImportRoutine.ImportListener, GetContactItemsTask.GetContactItemsListener,
        ContactListAdapter.ContactItemListener,
        DeleteEntireContactRoutine.DeleteContactListener,
        CreateUpdateContactRoutine.CreateContactListener,
        ContactListView.ContactListViewListener
{

    /**
     * Used as the log tag and also as the key under which this fragment registers with
     * RefreshManager and DNDBannerUtil.
     */
    private static final String TAG = "ContactListFragment";
    /**
     * Fragment manager tag under which the persona picker is shown.
     */
    private static final String TAG_PERSONA_SELECTOR = "TAG_PERSONA_SELECTOR";

    /**
     * Records which action waits for a persona choice; NOTHING means no pending action.
     */
    private enum State {
        NOTHING,
        ADD_CONTACT,
        IMPORT_CONTACTS,
        IMPORT_ALL
    }

    /**
     * The {@link ContactListView} subclass that represents the contact list view.
     */
    private ContactListView view;

    /**
     * True when the list must be reloaded at the next onResume; set by onCreateView,
     * importContacts and onRefreshView, cleared by refreshView.
     */
    private boolean refresh;
    /**
     * Kept so onPersonaSelected can dismiss the picker it opened; only showPicker assigns it.
     */
    private PersonaSelectorDialog personaSelectorDialog;
    private State state;
    private AlertDialogUtil alertDialogUtil;
    private AssetManager assetManager;
    private MDNUtil mdnUtil;
    private DialerUtil dialerUtil;
    private DNDBannerUtil dndBannerUtil;

    /**
     * The {@link ContactListFragmentListener} instance that will allow this fragment to talk to the parent activity.
     */
    private ContactListFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d(TAG, "onCreate");
        // Registration lets RefreshManager call onRefreshView on this fragment.
        RefreshManager.getInstance().addListener(TAG, this);
        mdnUtil = MDNUtil.getInstance();
        alertDialogUtil = AlertDialogUtil.getInstance();
        dialerUtil = new DialerUtil(ctx);
        assetManager = AssetManager.getInstance();
        dndBannerUtil = DNDBannerUtil.getInstance(getActivity());

        state = State.NOTHING;
        // The host activity must implement ContactListFragmentListener, or this cast throws
        // ClassCastException.
        listener = (ContactListFragmentListener) getActivity();

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d(TAG, "onCreateView");
        // Each newly created view starts owing a refresh, so the following onResume loads the
        // list.
        refresh = true;

        View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        this.view = rootView.findViewById(R.id.contact_list_root);
        dndBannerUtil.init(view, TAG);
        boolean upgradeBannerDrawn = false;
        // With the literals fixed in Build, isFlyp is false and isSolo true, so the banner is
        // disabled and the FAB alignment below is skipped.
        if (Build.isFlyp()) {
            upgradeBannerDrawn = BannerUtil.getInstance(getActivity()).drawUpgradeBanner(rootView, personaDAO.getTrialPersona(), AssetManager.getInstance());
        } else {
            BannerUtil.getInstance(getActivity()).disableUpgradeBanner(rootView);
        }
        if (!Build.isSolo()) {
            view.handleFABalignment(upgradeBannerDrawn);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_activity_actions, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        statTracker.onViewContacts(TAG);
        if (refresh) {
            refreshView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // items titled with the app name are not handled here
        if (item.getTitle().equals(getResources().getString(R.string.app_name))){
            // Returning false leaves the item to other handlers.
            return false;
        }

        switch (item.getItemId()) {
            case R.id.import_contacts:
                // No persona yet: remember the action and ask; onPersonaSelected then calls
                // importContacts.
                if (FlypApp.getSelectedPersona() == null) {
                    state = State.IMPORT_CONTACTS;
                    showPicker();
                } else {
                    importContacts();
                }
                break;
            case R.id.import_all:
                Persona persona = FlypApp.getSelectedPersona();
                if (persona == null) {
                    state = State.IMPORT_ALL;
                    showPicker();
                } else {
                    importAll(persona.getId(), persona.getNumber(), persona.getCountryCode());
                }
                break;
            case R.id.add_contact:
                onAddContactPressed();
                break;

        }
        // Any other item id, even one not listed, is reported as handled.
        return true;
    }

    private void showPicker() {
        // The picker lists every persona from personaDAO and reports the choice back to this
        // fragment.
        personaSelectorDialog = PersonaSelectorDialog.newInstance(
                personaDAO.getAllPersonas(), this);
        personaSelectorDialog.show(((FlypActivity) getActivity()).getSupportFragmentManager(),
                TAG_PERSONA_SELECTOR);
    }

    @Override
    public void onPersonaSelected(Persona persona) {
        // The choice becomes the app-wide selected persona first, so the pending action and later
        // refreshes use it.
        FlypApp.setSelectedPersona(persona);
        personaSelectorDialog.dismiss();
        if (state == State.IMPORT_CONTACTS) {
            importContacts();
        } else if (state == State.ADD_CONTACT) {
            addContact(persona);
        } else if (state == State.IMPORT_ALL) {
            importAll(persona.getId(), persona.getNumber(), persona.getCountryCode());
        }
        // Reset so a later selection without a pending action only changes the persona.
        state = State.NOTHING;
    }

    private void importContacts() {
        // Flagged so the list reloads when the fragment resumes after ImportActivity returns.
        refresh = true;
        Intent intent = new Intent(getActivity(), ImportActivity.class);
        startActivity(intent);
    }

    private void addContact(Persona persona) {
        // A null id takes the WRITE path in startContactDetails, opening an empty contact for this
        // persona.
        startContactDetails(persona, null);
    }

    /**
     * Basic flow to import all native contacts:
     *  1 Run {@link GetNativeContactsForImportsTask}
     *  2 Trigger {@link ImportRoutine} through callback
     *  3 Trigger {@link #refreshView()} through callback
     */
    private void importAll(String personaId, String personaNumber, String countryCode) {
        // start import all the contacts
        GetNativeContactsForImportsTask getNativeContactsForImportsTask = new GetNativeContactsForImportsTask(
                getActivity(),
                getResources(),
                getActivity().getContentResolver(),
                personaId,
                personaNumber,
                countryCode,
                contactDAO,
                this);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them.
        getNativeContactsForImportsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onGetNativeContacts(
            final int requestId,
            final String personaId,
            final String personaNumber,
            final String countryCode,
            final Map<String, List<NativeContact>> contactsGroupByKey,
            final List<NativeContact> nativeContacts) {
        // make it into a list of list
        List<List<NativeContact>> finalContacts = new ArrayList<>();
        // Each map entry is a group of native contacts sharing a key; invalid numbers are dropped
        // and groups left empty are skipped, e.g. a group of two with one invalid number is kept
        // with one contact.
        Iterator<Map.Entry<String, List<NativeContact>>> iterator = contactsGroupByKey.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<NativeContact>> mapEntry = iterator.next();
            List<NativeContact> contacts = mapEntry.getValue();

            // check for valid number
            List<NativeContact> validContacts = new ArrayList<>();
            for (NativeContact contact : contacts) {
                // Numbers are checked against the persona's country code, not the contact's own.
                if (mdnUtil.isValidNumber(countryCode, contact.getNumber())) {
                    validContacts.add(contact);
                }
            }
            if (validContacts.size() > 0) {
                finalContacts.add(validContacts);
            }
        }

        // ImportRoutine reports back through onImportFinished or connectionError.
        ImportRoutine importRoutine = new ImportRoutine(
                (FlypActivity) getActivity(),
                VolleyBackend.getInstance(),
                ImportUtil.getInstance(),
                finalContacts,
                personaId,
                personaNumber,
                countryCode,
                contactDAO,
                this);

        importRoutine.run();
    }

    @Override
    public void onImportFinished(int totalContacts) {
        statTracker.onContactsImportAll(TAG);
        // The count sits between two strings, e.g. 5 imported gives imported_how_many + "5" +
        // number_s.
        Toast.makeText(getActivity(), getString(R.string.imported_how_many) + totalContacts + getString(R.string.number_s), Toast.LENGTH_SHORT).show();
        refreshView();
    }

    /**
     * Method used to update the contact list shown to the user.  It will clear the content of the
     * current list and replace it with a fresh list.
     */
    public void refreshView() {
        // Cleared first so onResume does not start a second load until something flags the list
        // again.
        refresh = false;

        // Both stay null when no persona is selected; null is then passed to the task and to
        // getPersonaColor.
        String selectedPersonaToSearch = null;
        String backgroundImageIndex = null;
        Persona selectedPersona = FlypApp.getSelectedPersona();
        if(selectedPersona != null) {
            selectedPersonaToSearch = selectedPersona.getId();
            backgroundImageIndex = selectedPersona.getColorIndex();

            // Solo builds show a warning banner built from the persona's plan, and remove it when
            // no persona is selected.
            if (Build.isSolo()) {
                SystemPlanItem systemPlanItem = planDAO.getPlanforId(selectedPersona.getPlanId());
                view.drawSoloWarningBanner(selectedPersona, systemPlanItem);
            }
        } else if (Build.isSolo()) {
            view.removeSoloWarningBanner();
        }

        view.colorButton(assetManager.getPersonaColor(backgroundImageIndex));

        // get contact items in AsyncTaks
        log.d(TAG, "running GetContactItemsTask");
        // The task loads contacts off the main thread and hands them to onContactItemsLoaded.
        GetContactItemsTask getContactItemsTask = new GetContactItemsTask(
                selectedPersonaToSearch,
                personaDAO,
                contactDAO,
                mdnUtil,
                this);
        getContactItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Received when contact items are done loaded, and ready to be populated to the view
     * @param contactItems list of contact items to populate to the view
     */
    @Override
    public void onContactItemsLoaded(List<Contact> contactItems) {
        // A new adapter replaces the whole list on each load rather than updating the old one.
        ContactListAdapter adapter = new ContactListAdapter(ctx, contactItems, this);
        view.init(adapter, this);
    }

    @Override
    public void onContactSelected(String id) {
        log.d(TAG, "Contact selected: " + id);
        // Persona null with an id takes the READ path for an existing contact.
        startContactDetails(null, id);
    }

    /**
     * A contact found by id opens as READ with its persona and group; an id whose contact is gone
     * opens nothing. Without an id a WRITE intent is built, which needs a non-null persona.
     */
    private void startContactDetails(Persona persona, String id) {
        Intent intent = new Intent(ctx, ContactDetailsActivity.class);
        Contact contact = null;
        if(id != null) {
            contact = contactDAO.getContactforId(id);
            if (contact == null) return;
        }

        if(contact != null) {
            intent.putExtra("OPERATION", String.valueOf(Operation.READ));
            intent.putExtra("PERSONA_ID", contact.getPersonaId());
            intent.putExtra("GROUP_ID", contact.getGroupId());
            intent.putExtra("CONTACT_ID", id);
        } else {
            intent.putExtra("OPERATION", String.valueOf(Operation.WRITE));
            intent.putExtra("PERSONA_ID", persona.getId());
        }

        // NEW_TASK is set because the intent is built with ctx rather than the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onTextPressed(String id) {
        // Opens the message feed for the pressed contact.
        Intent intent = new Intent(ctx, ContactFeedActivity.class);
        intent.putExtra("CONTACT_ID", id);
        startActivity(intent);
    }

    @Override
    public void onCallPressed(String id) {
        // The persona supplies the country code for validation and the identity to dial from;
        // dialing happens only if validateNumber passes.
        Contact contact = contactDAO.getContactforId(id);
        Persona persona = personaDAO.getPersonaforId(contact.getPersonaId());

        if(dialerUtil.validateNumber(contact.getNumber(), persona.getCountryCode(), (FlypActivity) getActivity())) {
            dialerUtil.dial(contact.getNumber(), contact.getBridgeNumber(), contact.getPhoneType(), persona, ((FlypActivity) getActivity()).getSupportFragmentManager(), "contactList");
        }
    }

    @Override
    public void onBlockPressed(String id) {
        Contact contact = contactDAO.getContactforId(id);
        Persona persona = personaDAO.getPersonaforId(contact.getPersonaId());

        List<Contact> contacts = new ArrayList<>();
        // Grouped contacts are all set to the opposite of the pressed contact's state, so a mixed
        // group becomes uniform: pressing a blocked contact in a group of three unblocks all
        // three.
        if (contact.getGroupId() != null) {
            contacts = contactDAO.getContactsForGid(contact.getGroupId());
            for (Contact c: contacts) {
               c.setBlocked(!contact.isBlocked());
            }
        } else {
            contact.setBlocked(!contact.isBlocked());
            contacts.add(contact);
        }

        // The routine saves the changed contacts and answers through onContactCreatedUpdated or
        // onCreateUpdateContactError.
        CreateUpdateContactRoutine routine = new CreateUpdateContactRoutine(
                VolleyBackend.getInstance(),
                contacts,
                contactDAO,
                persona.getId(),
                persona.getNumber(),
                persona.getCountryCode(),
                this);
        routine.run();
    }

    @Override
    public void onDeletePressed(String id) {
        Contact contact = contactDAO.getContactforId(id);
        Persona persona = personaDAO.getPersonaforId(contact.getPersonaId());
        // The whole contact is deleted by id; the result arrives in onContactDeleted or
        // connectionError.
        DeleteEntireContactRoutine routine = new DeleteEntireContactRoutine(
                VolleyBackend.getInstance(),
                contactDAO,
                id,
                persona.getCountryCode(),
                mdnUtil,
                this);
        routine.run();
    }

    @Override
    public void onAddContactPressed() {
        // Same pending-state flow as the import items: without a persona the picker runs
        // addContact afterwards.
        Persona persona = FlypApp.getSelectedPersona();
        if (persona == null) {
            state = State.ADD_CONTACT;
            showPicker();
        } else {
            addContact(persona);
        }
    }

    /**
     * Listener event used to inform the parent activity when the solo banner is clicked
     */
    @Override
    public void onSoloBannerPressed() {
        // Passes the cap type of the banner currently drawn so the activity can react to it.
        listener.onSoloBannerPressed(view.getSoloBannerCapType());
        FlypApp.getStatTracker().onSubscribeBanner(TAG);
    }

    @Override
    public void onContactDeleted() {
        log.d(TAG, "onContactDeleted: ");
        // The list is reloaded before the activity is told, so other fragments it notifies see the
        // change here as well.
        refreshView();
        listener.onContactDeleted();
    }

    @Override
    public void connectionError(Call call, String message) {
        // Only failed deletes and failed contact creation show an alert, with the server message
        // appended; other calls are ignored.
        if(call == Call.DELETE_CONTACT_GROUP) {
            alertDialogUtil.showAlert((FlypActivity) getActivity(), getString(R.string.server_error), getString(R.string.unable_to_delete_contact) + message, true);
        } else if (call == Call.CREATE_CONTACT_GROUP) {
            alertDialogUtil.showAlert((FlypActivity) getActivity(), getString(R.string.server_error), getString(R.string.problem_importing_contact) + message, true);
        }
    }

    @Override
    public void onContactCreatedUpdated(int responseCode, String primaryKey, String groupId) {
        // Reloads after any create or update, whatever the response code.
        refreshView();
    }

    @Override
    public void onCreateUpdateContactError() {
        alertDialogUtil.showAlert((FlypActivity) getActivity(),
                ctx.getString(R.string.server_error),
                ctx.getString(R.string.unable_to_create_contact),
                false);
    }

    @Override
    public void onRefreshView() {
        // The flag is set even while hidden so the next onResume reloads; a visible fragment
        // reloads at once.
        refresh = true;
        if (isVisible()) {
            refreshView();
        }
    }

    /**
     * Interface used for this fragment to be able to talk to the parent activity
     */
    public interface ContactListFragmentListener {
        /**
         * Called when the solo banner is pressed.
         * @param capType the {@link CapType} instance that explains the context behind the banner
         */
        void onSoloBannerPressed(CapType capType);

        /**
         * Called when a contact is deleted - can be used to notify other fragments that something happened.
         */
        void onContactDeleted();
    }
}
