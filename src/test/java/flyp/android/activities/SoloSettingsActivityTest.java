/*
 * Tests the app settings screen with a backend started once for the class and a persona created
 * before each test. A refresh, confirmed through a dialog, must bring in a persona added on the
 * server and a rename of the first, in both the settings list and the main screen's drawer.
 * Clearing the cache must report a count in a toast. A problem report must start an intent that
 * wraps a send intent carrying a readable content URI to a log with the user id.
 */
package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.pojo.Client;
import flyp.android.pojo.persona.Persona;
import flyp.backend.BackendServer;

import java.io.InputStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 38: app settings refresh the numbers, clear the picture cache and report a problem.
 */
@RunWith(RobolectricTestRunner.class)
public class SoloSettingsActivityTest {
    private static BackendServer server;
    /**
     * Built anew in setUp for each test, after that test's persona exists on the server.
     */
    private SoloSettingsActivity activity;
    private Persona first;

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
        first = PaidNumber.create(server, "solo-us-30");
        activity = Robolectric.buildActivity(SoloSettingsActivity.class).setup().get();
    }

    @Test
    public void refreshBringsANumberAddedOnTheBackend() throws Exception {
        // Built before the refresh so the test can check that an already open drawer also updates.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        synchronized (server.state) {
            // Adds an active persona for the signed-in user and renames the first, all under the
            // lock so the server never serves a half-made change.
            JsonObject added = server.state.createPersona(Client.getInstance().getUserId(), "solo-ca-30", "");
            added.addProperty("inactive", false);
            added.addProperty("name", "Travel");
            server.state.personas.get(first.getId()).addProperty("name", "Work");
        }
        activity.findViewById(R.id.ss_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The success toast marks the end of the refresh, and the counts and lists are checked
        // only after it.
        waitFor(() -> activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        // Two personas: the one from setUp and the one added above.
        assertEquals(2, FlypApp.getInstance().getPersonaDAO().getAllPersonas().size());
        // both lists show the numbers as stored now; the drawer's first row is "All Numbers"
        assertEquals(List.of("Work", "Travel"), PaidNumber.rowTexts(activity.findViewById(R.id.ss_personas), R.id.lsp_name));
        // The drawer has one more row than the settings list, with "All Numbers" first.
        assertEquals(List.of("All Numbers", "Work", "Travel"), PaidNumber.rowTexts(main.findViewById(R.id.nd_list), R.id.lip_name));

        shadowOf(activity).clickMenuItem(android.R.id.home); // Up: back to the main screen
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void clearingTheCacheSaysHowManyItemsWent() throws Exception {
        activity.findViewById(R.id.ss_clear).performClick();
        // The toast comes after the clear ends; nothing has been cached in this test, so the count
        // is 0.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cache cleared - 0 items removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProblemReportOpensTheMailWithTheLogAttached() throws Exception {
        activity.findViewById(R.id.ss_report).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // a send intent (mail apps drop attachments of a mailto one) whose log the mail app may read
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(List.of("support@helpdesk.example"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The body text must carry the version line, including its trailing newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP VERSION: 2.4.6\n"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        // The read grant lets the receiving mail app open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads the log back through the content resolver as the mail app would, looking for the
        // signed-in user's id.
        try (InputStream in = activity.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("USER: " + Client.getInstance().getUserId()));
        }
    }
}
