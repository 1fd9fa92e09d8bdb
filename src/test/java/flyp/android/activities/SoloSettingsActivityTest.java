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

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.pojo.Client;
import flyp.backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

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
    private SoloSettingsActivity activity;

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
        PaidNumber.create(server, "solo-us-30");
        activity = Robolectric.buildActivity(SoloSettingsActivity.class).setup().get();
    }

    @Test
    public void refreshBringsANumberAddedOnTheBackend() throws Exception {
        synchronized (server.state) {
            server.state.createPersona(Client.getInstance().getUserId(), "solo-ca-30", "").addProperty("inactive", false);
        }
        activity.findViewById(R.id.ss_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> activity.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, FlypApp.getInstance().getPersonaDAO().getAllPersonas().size());
    }

    @Test
    public void clearingTheCacheSaysHowManyItemsWent() throws Exception {
        activity.findViewById(R.id.ss_clear).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cache cleared - 0 items removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProblemReportOpensTheMailWithTheLogAttached() throws Exception {
        activity.findViewById(R.id.ss_report).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP VERSION: 2.4.6\n"));
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("USER: " + Client.getInstance().getUserId()));
    }

    @Test
    public void upGoesBackToTheMainScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }
}
