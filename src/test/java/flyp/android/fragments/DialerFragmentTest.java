/*
 * Hosts DialerFragment in a minimal activity and checks what each dial pad button does with a
 * typed number: call through a bridge number, text, add to contacts, or refuse. One BackendServer
 * serves the class. Before each test a new paid persona is created and PhoneBookProvider is
 * registered under the contacts authority, so phone book writes and lookups go to it. Results are
 * read from the next started intent, from dialogs after idling the main looper, and from the
 * backend's contact list.
 */
package flyp.android.fragments;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.activities.AddToContactActivity;
import flyp.android.activities.ContactFeedActivity;
import flyp.android.activities.FlypActivity;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.volley.backend.JsonParser;
import flyp.backend.BackendServer;
import flyp.phonebook.PhoneBookProvider;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
    private static BackendServer server;
    private Persona persona;

    /** Hosts the dial pad as the main screen's keypad tab does. */
    public static class Host extends FlypActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout tab = new FrameLayout(this);
            tab.setId(R.id.main_keypad);
            setContentView(tab);
            // commitNow attaches the fragment before setupActivity returns, so press can find
            // dv_number right away.
            getFragmentManager().beginTransaction().add(tab.getId(), new DialerFragment()).commitNow();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = PaidNumber.startBackend();
    }

    @Before
    public void paidNumber() throws Exception {
        persona = PaidNumber.create(server, "solo-us-30");
        // The provider is set up again for each test, so each test starts from a freshly created
        // phone book provider.
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
    }

    /** Opens the dial pad, types the number and presses the button. */
    private Host press(String number, int button) {
        Host h = Robolectric.setupActivity(Host.class);
        ((EditText) h.findViewById(R.id.dv_number)).setText(number);
        h.findViewById(button).performClick();
        return h;
    }

    private static Intent started() {
        // Returns and removes the next activity start recorded on the application, or null when
        // none was started.
        return shadowOf(FlypApp.getInstance()).getNextStartedActivity();
    }

    /** The title of the dialog fragment the dial pad shows. */
    private static String dialogTitle(Activity h) {
        shadowOf(Looper.getMainLooper()).idle();
        // The dial pad shows its dialogs through the support fragment manager under the tag
        // DialerFragment, with the title in the arguments.
        Fragment f = ((FragmentActivity) h).getSupportFragmentManager().findFragmentByTag("DialerFragment");
        return f.getArguments().getString("title");
    }

    @Test
    public void aTypedNumberIsCalledThroughItsBridgeUnderATemporaryPhoneBookEntry() throws Exception {
        press("(212) 555-0177", R.id.dv_call);
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] call = {null};
        // The call starts asynchronously, after the contact and its bridge number exist.
        waitFor(() -> (call[0] = started()) != null);

        // The formatted typed number is stored normalized, with +1 and digits only.
        Contact contact = FlypApp.getInstance().getContactDAO().getContactForNumber(persona.getId(), "+12125550177");
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        // The call dials the contact's bridge number, not the typed number.
        assertEquals("tel:" + contact.getBridgeNumber(), call[0].getDataString());
        // The backend gets a hidden contact named by the formatted number.
        assertEquals(List.of("+1 212-555-0177 +12125550177 hidden"), PaidNumber.backendContacts(server, persona));
        Cursor entry = FlypApp.getAppContext().getContentResolver().query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.getBridgeNumber())), null, null, null, null);
        entry.moveToFirst();
        // The phone book entry under the bridge number is named by the number exactly as typed.
        assertEquals("(212) 555-0177", entry.getString(entry.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
        entry.close();
    }

    @Test
    public void textAndAddToContactOpenTheirScreens() throws Exception {
        press("2125550178", R.id.dv_text);
        Intent[] text = {null};
        waitFor(() -> (text[0] = started()) != null);
        Contact contact = FlypApp.getInstance().getContactDAO().getContactForNumber(persona.getId(), "+12125550178");
        assertEquals(ContactFeedActivity.class.getName(), text[0].getComponent().getClassName());
        assertEquals(contact.getId(), text[0].getStringExtra("CONTACT_ID"));

        press("2125550179", R.id.dv_add);
        // Add opens its screen at once, so no wait is needed; it passes the digits as typed, not
        // normalized.
        Intent add = started();
        assertEquals(AddToContactActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("2125550179", add.getStringExtra("NEW_NUMBER"));
        assertEquals(persona.getId(), add.getStringExtra("PERSONA_ID"));
    }

    @Test
    public void withNoNumberChosenTheDialPadAsksWhichFirst() throws Exception {
        // Without a selected number, the dial pad asks which number to use before texting.
        FlypApp.setSelectedPersona(null);
        press("2125550182", R.id.dv_text);
        shadowOf(Looper.getMainLooper()).idle();

        List<Persona> all = FlypApp.getInstance().getPersonaDAO().getAllPersonas();
        int mine = 0;
        while (!all.get(mine).getId().equals(persona.getId())) mine++;
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(numbers).performItemClick(mine);
        Intent[] text = {null};
        waitFor(() -> (text[0] = started()) != null);
        // Picking an entry makes that persona the selected one, and the text goes on with a
        // contact under it.
        assertEquals(persona.getId(), FlypApp.getSelectedPersona().getId());
        assertEquals(FlypApp.getInstance().getContactDAO().getContactForNumber(persona.getId(), "+12125550182").getId(),
                text[0].getStringExtra("CONTACT_ID"));
    }

    @Test
    public void anExpiredNumberShowsTheExpirationAlertInsteadOfCalling() throws Exception {
        PaidNumber.saveContact(persona, "Ann Lee", "+12125550180");
        // The persona is copied through a Gson tree with an expiration one second in the past,
        // then selected, so only the selected copy is expired.
        JsonObject expired = new Gson().toJsonTree(persona).getAsJsonObject();
        expired.addProperty("expiration", BackendServer.date(System.currentTimeMillis() - 1000));
        FlypApp.setSelectedPersona(JsonParser.getObject(expired.toString(), Persona.class));

        Host h = press("2125550180", R.id.dv_call);
        shadowOf(Looper.getMainLooper()).idle();

        // The expiration alert is a fragment on the support manager, found by its tag, with its
        // title in the arguments.
        Fragment alert = h.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(h.getString(R.string.expiration_title), alert.getArguments().getString("title"));
        assertNull(started());
    }

    @Test
    public void anInvalidNumberIsRefused() throws Exception {
        // Nine digits, one short of a ten-digit number, so validation fails before any contact is
        // created.
        press("212555017", R.id.dv_call);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FlypApp.getAppContext().getString(R.string.invalid_number_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertNull(started());
        // Nothing reaches the backend for a refused number.
        assertEquals(List.of(), PaidNumber.backendContacts(server, persona));
    }

    @Test
    public void aPlanWithoutCallsStopsTheCall() throws Exception {
        // Saving the persona's plan locally with voiceEnabled false disables calls for it.
        FlypApp.getInstance().getPlanDAO().save(List.of(JsonParser.getObject(
                "{\"systemPlanId\":\"solo-us-30\",\"label\":\"United States\",\"dial\":\"+1\",\"voiceEnabled\":false,\"smsEnabled\":true}",
                SystemPlan.class)));
        Host h = press("2125550181", R.id.dv_call);

        assertEquals(h.getString(R.string.disabled_call_title), dialogTitle(h));
        // The call is stopped before any contact is created or any activity is started.
        assertNull(started());
        assertEquals(List.of(), PaidNumber.backendContacts(server, persona));
    }
}
