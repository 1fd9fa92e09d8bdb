/*
 * Keypad screen that takes a typed number and an action (dial, text or add to contact) and carries
 * it out for the selected persona. A button press from DialerView stores the action and a
 * digits-only number, then routeOperation runs. That run may stop and be re-entered twice: once
 * from the persona selector callback, and once from the contact-creation callback. So operation
 * and number must stay set across those round trips. On resume and on refresh, initView recolours
 * the keypad for the persona and loads device contacts in the background, which arrive in
 * onNativeContactsLoaded.
 */
package flyp.android.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.activities.AddToContactActivity;
import flyp.android.activities.ContactFeedActivity;
import flyp.android.activities.FlypActivity;
import flyp.android.config.Build;
import flyp.android.dialogs.GenericDialogFragment;
import flyp.android.dialogs.PersonaSelectorDialog;
import flyp.android.enums.Operation;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlanItem;
import flyp.android.tasks.native_contacts.GetNativeContactsForDialerTask;
import flyp.android.util.contact.ContactUtil;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.feature.DNDBannerUtil;
import flyp.android.util.feature.DialerUtil;
import flyp.android.util.feature.ImportUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.Refreshable;
import flyp.android.views.fragments.DialerView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.contact.CreateUpdateContactRoutine;

import java.util.ArrayList;
import java.util.List;

public class DialerFragment extends FlypFragment implements Refreshable, PersonaSelectorDialog.PersonaSelectorListener,
        CreateUpdateContactRoutine.CreateContactListener, DialerView.DialerViewListener,
        GetNativeContactsForDialerTask.GetNativeContactsListener {

    private static final String TAG = "DialerFragment";
    private PersonaSelectorDialog dialog;
    /**
     * Pending action. It is reset to NONE once an activity or a dial is started, but stays set
     * while a persona is chosen or a contact is created, so the rerun of routeOperation still
     * knows what to do.
     */
    private Operation operation;
    /**
     * Digits only, as stripped in buttonClicked.
     */
    private String number;
    private Persona persona;
    private Resources resources;
    private DialerUtil dialerUtil;
    private ImportUtil importUtil;
    private AlertDialogUtil alertDialogUtil;
    private MDNUtil mdnUtil;
    private DialerView view;
    private AssetManager assetManager;
    private DNDBannerUtil dndBannerUtil;

    @Override
    public void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Registered under this class's TAG so RefreshManager can call onRefreshView on this
        // fragment.
        RefreshManager.getInstance().addListener(TAG, this);
        alertDialogUtil = AlertDialogUtil.getInstance();
        dialerUtil = new DialerUtil(ctx);
        importUtil = ImportUtil.getInstance();
        dndBannerUtil = DNDBannerUtil.getInstance(getActivity());
        mdnUtil = MDNUtil.getInstance();
        assetManager = AssetManager.getInstance();
        resources = getResources();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = (DialerView) inflater.inflate(R.layout.fragment_dialer, container, false);
        dndBannerUtil.init(view, TAG);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        log.d(TAG, "onResume");
        persona = FlypApp.getSelectedPersona();
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        log.d(TAG, "onPause");
        closeKeyboard();
    }

    /**
     * Swallows any Throwable, so a call made before onCreateView sets view, or while no activity
     * is attached, does nothing instead of crashing.
     */
    private void closeKeyboard() {
        try {
            view.closeKeyboard(getActivity().getWindow());
        } catch (Throwable t) {
        }
    }

    public void initView() {
        try {
            // Read again here so a refresh picks up a persona changed elsewhere in the app.
            persona = FlypApp.getSelectedPersona();
            if (persona == null) {
                // With no persona the keypad gets the app green and black and shows no contacts,
                // because contacts are loaded per persona.
                view.init(this, getResources().getColor(R.color.flyp_all_green), Color.BLACK);
                view.clearAdapter();
            } else {
                int color = assetManager.getPersonaColor(persona.getColorIndex());
                view.init(this, color, color);
                if (Build.isSolo()) {
                    SystemPlanItem plan = planDAO.getPlanforId(persona.getPlanId());
                    view.addLabels(plan.getDial(), plan.getLabel());
                }
                // Runs on the shared thread pool rather than the serial AsyncTask queue; the
                // result comes back through onNativeContactsLoaded.
                new GetNativeContactsForDialerTask(persona.getId(),
                        persona.getCountryCode(), resources, getActivity().getContentResolver(), contactDAO,
                        importUtil, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Throwable throwable) {
            // Any failure while setting up the view is only logged, and the screen keeps whatever
            // it showed before.
            log.e(throwable);
        }
    }

    private void routeOperation() {
        persona = FlypApp.getSelectedPersona();
        // With no persona, show the selector instead; onPersonaSelected stores the choice and
        // calls back into this method with operation and number unchanged.
        if (persona == null) {
            showPersonaSelector();
            return;
        }

        // Solo builds block dialing when the persona's plan lacks voice, and texting when it lacks
        // SMS; ADD_TO_CONTACT is not checked here.
        if (Build.isSolo()) {
            SystemPlanItem plan = planDAO.getPlanforId(persona.getPlanId());
            if (operation == Operation.DIAL && !plan.isVoiceEnabled()) {
                GenericDialogFragment gdf = GenericDialogFragment.newInstance(
                        getString(R.string.disabled_call_title), getString(R.string.disabled_call_text), getString(R.string.ok),
                        null, null);
                gdf.show(((FlypActivity) getActivity()).getSupportFragmentManager(), TAG);
                return;
            } else if (operation == Operation.TEXT && !plan.isSmsEnabled()) {
                GenericDialogFragment gdf = GenericDialogFragment.newInstance(
                        getString(R.string.disabled_sms_title), getString(R.string.disabled_sms_text), getString(R.string.ok),
                        null, null);
                gdf.show(((FlypActivity) getActivity()).getSupportFragmentManager(), TAG);
                return;
            }
        }

        // A persona is selected; act on the entered number.
        closeKeyboard();

        // validateNumber checks the digits against the persona's country; when it fails nothing
        // else happens and operation keeps its value.
        if (dialerUtil.validateNumber(number, persona.getCountryCode(), (FlypActivity) getActivity())) {
            if (operation == Operation.ADD_TO_CONTACT) {
                startAddToContact(persona, number);
            } else {
                Contact contact = getContactForNumber(persona.getId(), persona.getCountryCode(), number);
                if (contact == null) {
                    // The number has no contact yet, so a hidden contact is created on the server;
                    // onContactCreatedUpdated then reruns this method, which looks the number up
                    // again.
                    createContact(persona, number);
                } else {
                    if (operation == Operation.DIAL) {
                        dialerUtil.dial(contact.getNumber(), contact.getBridgeNumber(), contact.getPhoneType(), persona,
                                ((FlypActivity) getActivity()).getSupportFragmentManager(), "keypad");
                    } else if (operation == Operation.TEXT) {
                        Intent intent = new Intent(getActivity(), ContactFeedActivity.class);
                        intent.putExtra("CONTACT_ID", contact.getId());
                        startActivity(intent);
                    }
                    // Cleared only after acting on a known contact; the create-contact branch
                    // leaves it set for the rerun.
                    operation = Operation.NONE;
                }
            }
        }
    }

    /**
     * Builds the E.164 key the contact store is searched by. Izzi builds ignore the persona's
     * country: a number valid in Mexico is looked up as MX, and anything else as US. Other builds
     * use the persona's country code.
     */
    private Contact getContactForNumber(final String personaId, final String personaCountryCode, final String number) {
        if (Build.isIzzi()) {
            if (mdnUtil.isValidNumber("MX", number)) {
                return contactDAO.getContactForNumber(personaId, mdnUtil.toE164("MX", number));
            } else {
                return contactDAO.getContactForNumber(personaId, mdnUtil.toE164("US", number));
            }
        }

        return contactDAO.getContactForNumber(personaId, mdnUtil.toE164(personaCountryCode, number));
    }

    private void startAddToContact(final Persona persona, final String input) {
        Intent intent = new Intent(ctx, AddToContactActivity.class);
        intent.putExtra("NEW_NUMBER", input);
        intent.putExtra("PERSONA_ID", persona.getId());
        startActivity(intent);
        operation = Operation.NONE;
    }

    private void createContact(final Persona persona, final String number) {
        final List<Contact> contactList = new ArrayList<>();
        // The contact is built locally from the number and the persona's country, then sent to the
        // server as a one-item list.
        final Contact contact = ContactUtil.createHiddenContact(number, persona.getCountryCode(), mdnUtil);
        contactList.add(contact);

        CreateUpdateContactRoutine routine = new CreateUpdateContactRoutine(VolleyBackend.getInstance(), contactList,
                contactDAO, persona.getId(), persona.getNumber(), persona.getCountryCode(), this);
        routine.run();
    }

    @Override
    public void onContactCreatedUpdated(int statusCode, String contactId, String number) {
        // A -1 status or a null number means creation failed; the alert is shown and the pending
        // operation is not retried.
        if (statusCode == -1 || number == null) {
            alertDialogUtil.showAlert(((FlypActivity) getActivity()), ctx.getString(R.string.server_error),
                    ctx.getString(R.string.unable_to_call_at_this_time), false);
        } else {
            routeOperation();
        }
    }

    private void showPersonaSelector() {
        final List<Persona> personas = personaDAO.getAllPersonas();
        // Kept in a field so onPersonaSelected can dismiss it.
        dialog = PersonaSelectorDialog.newInstance(personas, this);
        dialog.show(((FlypActivity) getActivity()).getSupportFragmentManager(), TAG);
    }

    @Override
    public void onPersonaSelected(final Persona persona) {
        dialog.dismiss();
        // Stored app-wide before routing, because routeOperation reads the persona from FlypApp
        // and not from this argument.
        FlypApp.setSelectedPersona(persona);
        routeOperation();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        log.d(TAG, " visibility: " + isVisibleToUser);
        if (isVisibleToUser) {
            // The keyboard opens 300 ms after the page becomes visible; hiding the page closes it
            // at once.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.openKeyboard();
                }
            }, 300);
        } else {
            closeKeyboard();
        }
    }

    /**
     * DialerViewListener
     */

    @Override
    public void buttonClicked(final Operation newOperation, final String newNumber) {
        operation = newOperation;
        // Removes every non-digit character, including a leading plus. For example, "+1 (555)
        // 123-4567" becomes "15551234567".
        number = newNumber.replaceAll("[\\D.-]", "");
        routeOperation();
    }

    @Override
    public void connectionError(Call call, String errorMsg) {
        // errorMsg is appended straight after the fixed text, with no separator.
        alertDialogUtil.showAlert(((FlypActivity) getActivity()), ctx.getString(R.string.server_error),
                ctx.getString(R.string.unable_to_call_at_this_time) + errorMsg, false);
    }

    @Override
    public void onCreateUpdateContactError() {
        // Passes an empty message, so only the fixed text shows.
        connectionError(Call.CREATE_CONTACT_GROUP, "");
    }

    @Override
    public void onRefreshView() {
        // Only redraws while shown; a hidden fragment is redrawn by initView on its next onResume.
        if (isVisible()) {
            initView();
        }
    }

    @Override
    public void onNativeContactsLoaded(List<NativeContact> nativeContacts) {
        // An empty result clears the contacts of the persona shown before.
        if (nativeContacts.size() > 0) {
            view.setNativeContacts(nativeContacts);
        } else {
            view.clearAdapter();
        }
    }
}
