package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    private static BackendServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = PaidNumber.startBackend();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void chosenPhoneContactIsImportedWithAllItsNumbers() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        PaidNumber.addToPhoneBook("Ann Lee", "(212) 555-0147", "212-555-0148");
        PaidNumber.addToPhoneBook("Bob Stone", "2125550149");

        ImportActivity activity = Robolectric.setupActivity(ImportActivity.class);
        ViewGroup rows = activity.findViewById(R.id.import_list);
        waitFor(() -> rows.getChildCount() == 2);
        CheckBox ann = rows.getChildAt(0).findViewById(R.id.import_item_check);
        assertEquals("Ann Lee", ann.getText().toString());
        assertEquals("(212) 555-0147", ((TextView) rows.getChildAt(0).findViewById(R.id.import_item_number)).getText().toString());
        ann.performClick();
        shadowOf(activity).clickMenuItem(R.id.import_done);
        waitFor(activity::isFinishing);

        assertEquals("Imported 2 contact(s)", ShadowToast.getTextOfLatestToast());
        List<Contact> kept = FlypApp.getInstance().getContactDAO().getContacts(persona.getId());
        assertEquals(2, kept.size());
        assertEquals("Ann Lee", kept.get(0).getName());
        assertEquals(kept.get(0).getGroupId(), kept.get(1).getGroupId());
        List<String> numbers = new ArrayList<>();
        synchronized (server.state) {
            for (JsonObject c : server.state.contacts.values())
                if (persona.getId().equals(c.get("personaId").getAsString()) && c.get("visible").getAsBoolean())
                    numbers.add(c.get("name").getAsString() + " " + c.get("number").getAsString());
        }
        assertEquals(List.of("Ann Lee +12125550147", "Ann Lee +12125550148"), numbers);
    }
}
