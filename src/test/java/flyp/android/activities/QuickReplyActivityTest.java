/*
 * Tests the quick-reply screen against a backend started once for the class. Each test creates a
 * paid persona on it and fetches the numbers before opening the screen with that persona's id. The
 * first test edits two slots and saves each through the menu. It checks the server's stored
 * greeting, the local Greetings copy and the numbered list labels. The second test marks the
 * persona free on the server and expects the upgrade dialog instead of the editor.
 */
package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.models.Greetings;
import flyp.android.pojo.persona.Persona;
import flyp.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 35: a quick reply edited and saved to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyActivityTest {
    /**
     * Shared by every test in the class: it is started and stopped once, so each test's persona is
     * added to the same server state.
     */
    private static BackendServer server;
    private Persona persona;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = PaidNumber.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        persona = PaidNumber.create(server, "solo-us-30");
        // Runs after the persona exists on the server, so the fetch includes it before any screen
        // opens.
        Numbers.fetch();
    }

    private QuickReplyActivity open() {
        Intent intent = new Intent(FlypApp.getAppContext(), QuickReplyActivity.class).putExtra("PERSONA_ID", persona.getId());
        QuickReplyActivity activity = Robolectric.buildActivity(QuickReplyActivity.class, intent).setup().get();
        // Runs pending main-thread work so the list is built before a test clicks its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void editedQuickReplyIsSavedToTheBackend() throws Exception {
        QuickReplyActivity activity = open();
        ((ViewGroup) activity.findViewById(R.id.qr_list)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.qrs_message)).setText("Driving, call you soon");
        // Picks the voicemail action for the edited slot; it is checked below as the stored
        // "action" value.
        activity.findViewById(R.id.qrs_action_voicemail).performClick();
        shadowOf(activity).clickMenuItem(R.id.save);

        // Saving leaves the editor, so this waits until the list view can be found again before
        // the server is read.
        waitFor(() -> activity.findViewById(R.id.qr_list) != null);
        JsonObject slot2;
        // Read under the state's lock because the server changes it while serving requests. List
        // child 1 maps to greeting 2 here and to the label "2." below.
        synchronized (server.state) {
            slot2 = server.state.greetings.get(persona.getId()).get(2);
        }
        assertEquals("Driving, call you soon", slot2.get("text").getAsString());
        assertEquals("voicemail", slot2.get("action").getAsString());
        assertEquals("user", slot2.get("type").getAsString());
        assertEquals("Driving, call you soon", Greetings.getInstance().getGreeting(persona.getId(), 2).getText());

        // a second slot saved: the list shows both
        ((ViewGroup) activity.findViewById(R.id.qr_list)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.qrs_message)).setText("In a meeting");
        shadowOf(activity).clickMenuItem(R.id.save);
        waitFor(() -> activity.findViewById(R.id.qr_list) != null);
        ViewGroup list = activity.findViewById(R.id.qr_list);
        // Row labels are numbered one above their position: position 1 shows "2.", position 2
        // shows "3.".
        assertEquals("2. Driving, call you soon", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("3. In a meeting", ((TextView) list.getChildAt(2)).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home); // Up: back to the main screen
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aNumberOnTheFreeServiceGetsTheUpgradeAlertInstead() throws Exception {
        synchronized (server.state) {
            // Changed on the server and then fetched again, so the app's copy of the persona has
            // the free service before the screen opens.
            server.state.personas.get(persona.getId()).addProperty("service", "free");
        }
        Numbers.fetch();
        QuickReplyActivity activity = open();
        ((ViewGroup) activity.findViewById(R.id.qr_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No editor opened, so the message field is absent, and the latest dialog carries the
        // premium-purchase string instead.
        assertNull(activity.findViewById(R.id.qrs_message));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.you_must_purchase_a_premium_flyp), message.getText().toString());
    }
}
