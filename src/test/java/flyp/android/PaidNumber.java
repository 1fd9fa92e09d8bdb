package flyp.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import flyp.android.activities.FlypActivity;
import flyp.android.fragments.FlypFragment;
import flyp.android.pojo.Client;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.contact.CreateUpdateContactRoutine;
import flyp.android.volley.routines.purchase.GetSystemPlansRoutine;
import flyp.backend.BackendServer;
import flyp.phonebook.PhoneBookProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Set-up for screen tests: the backend stand-in, a signed-in user with a paid number kept on the
 * device and selected, and the phone's contact book.
 */
public final class PaidNumber {
    private static int users;

    private PaidNumber() {
    }

    /** The backend stand-in of this test run, the app pointed at it. */
    public static BackendServer startBackend() throws IOException {
        return TestBackend.get();
    }

    /** A new user of the stand-in, signed in on the device, with a paid number on the plan (plans fetched). */
    public static Persona create(BackendServer server, String planId) throws Exception {
        useThisTestsApp();
        JsonObject p;
        synchronized (server.state) {
            String userId = server.state.addUser(String.format("+1646555%04d", ++users)).get("userId").getAsString();
            Client.getInstance().setUserId(userId);
            Client.getInstance().setAuthToken(server.state.issueToken(userId));
            p = server.state.createPersona(userId, planId, null);
            p.addProperty("inactive", false);
            p.addProperty("expiration", BackendServer.date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        }
        Persona persona = JsonParser.getObject(p.toString(), Persona.class);
        FlypApp.getInstance().getPersonaDAO().create(persona);
        FlypApp.setSelectedPersona(persona);

        final boolean[] plans = {false};
        new GetSystemPlansRoutine(FlypApp.getInstance().getPlanDAO(), VolleyBackend.getInstance(),
                new GetSystemPlansRoutine.GetPlansListener() {
                    public void onPlansRetrieved(Call call, List<SystemPlan> list) {
                        plans[0] = true;
                    }

                    public void connectionError(Call call, String message) {
                        throw new AssertionError(message);
                    }
                }).run();
        waitFor(() -> plans[0]);
        return persona;
    }

    /** Screens keep the Application of the first test in a static field (one per process on a phone): give them this test's. */
    public static void useThisTestsApp() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {FlypActivity.class, FlypFragment.class}) {
            Field app = c.getDeclaredField("app");
            app.setAccessible(true);
            app.set(null, FlypApp.getInstance());
        }
    }

    /** Saves a contact with its numbers (the first shown) to the number on the stand-in and the device. */
    public static Contact saveContact(Persona persona, String name, String... numbers) throws Exception {
        List<Contact> contacts = new ArrayList<>();
        for (String number : numbers) {
            Contact c = new Contact();
            c.setName(name);
            c.setNumber(number);
            c.setVisible(contacts.isEmpty());
            contacts.add(c);
        }
        final String[] saved = {null};
        new CreateUpdateContactRoutine(VolleyBackend.getInstance(), contacts, FlypApp.getInstance().getContactDAO(),
                persona.getId(), persona.getNumber(), persona.getCountryCode(), new CreateUpdateContactRoutine.CreateContactListener() {
                    public void onContactCreatedUpdated(int status, String groupId, String contactId) {
                        saved[0] = contactId;
                    }

                    public void onCreateUpdateContactError() {
                        throw new AssertionError("not saved");
                    }

                    public void connectionError(Call call, String message) {
                        throw new AssertionError(message);
                    }
                }).run();
        waitFor(() -> saved[0] != null);
        return FlypApp.getInstance().getContactDAO().getContactforId(saved[0]);
    }

    /** The stand-in's contacts of the number, as "name number" with " hidden" or " blocked" when so. */
    public static List<String> backendContacts(BackendServer server, Persona persona) {
        List<String> found = new ArrayList<>();
        synchronized (server.state) {
            for (JsonObject c : server.state.contacts.values())
                if (persona.getId().equals(c.get("personaId").getAsString()))
                    found.add(c.get("name").getAsString() + " " + c.get("number").getAsString()
                            + (c.get("visible").getAsBoolean() ? "" : " hidden") + (c.get("blocked").getAsBoolean() ? " blocked" : ""));
        }
        return found;
    }

    /** Puts a contact with its mobile numbers in the phone's contact book (the stand-in provider). */
    public static void addToPhoneBook(String name, String... numbers) {
        ContentResolver cr = FlypApp.getAppContext().getContentResolver();
        ContentProviderClient book = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);
        if (book == null) Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        else book.close();
        Uri raw = cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        for (String number : numbers) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }

    /** Runs the main looper until the condition holds: answers and tasks finish on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** A list laid out on a 480x800 screen: the text of each row's view with the given id. */
    public static List<String> rowTexts(ViewGroup list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
