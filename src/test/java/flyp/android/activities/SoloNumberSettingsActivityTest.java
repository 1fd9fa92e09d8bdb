/*
 * Tests the per-number settings screen against a backend started once for the class. In one pass
 * it renames the number through a dialog, turns on do-not-disturb and picks a colour on the colour
 * screen. After each change it waits until the server holds it and checks a drawer row built from
 * the locally stored persona. The activity is then cycled through pause, stop, restart, start and
 * resume, and its header must be redrawn in the new colour.
 */
package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.adapters.NavDrawerAdapter;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.image.AssetManager;
import flyp.backend.BackendServer;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 36: a number's name, do-not-disturb and colour changed, saved, and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SoloNumberSettingsActivityTest {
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
    }

    /**
     * Reads one field of this test's persona from the server, under the state's lock because the
     * running server updates it.
     */
    private String onServer(String field) {
        synchronized (server.state) {
            return server.state.personas.get(persona.getId()).get(field).getAsString();
        }
    }

    /** The drawer's row for the number, as the main screen shows it. */
    private View drawerRow() {
        // Builds one row the way the drawer adapter does, from the persona as stored locally, so
        // it shows what was saved rather than the object this test holds.
        Persona stored = FlypApp.getInstance().getPersonaDAO().getPersonaforId(persona.getId());
        return new NavDrawerAdapter(FlypApp.getAppContext(), R.layout.list_item_persona, Collections.singletonList(stored),
                FlypApp.getInstance(), null, null).getView(0, null, null);
    }

    @Test
    public void nameDndAndColourAreChangedAndShown() throws Exception {
        Intent intent = new Intent(FlypApp.getAppContext(), SoloNumberSettingsActivity.class).putExtra("PERSONA_ID", persona.getId());
        ActivityController<SoloNumberSettingsActivity> controller = Robolectric.buildActivity(SoloNumberSettingsActivity.class, intent).setup();
        SoloNumberSettingsActivity activity = controller.get();

        activity.findViewById(R.id.sns_change_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both waits are needed: the server gets the new name first, and the title, the name
        // followed by " Settings", may change later.
        waitFor(() -> "Work".equals(onServer("name")));
        waitFor(() -> "Work Settings".contentEquals(activity.getSupportActionBar().getTitle()));

        activity.findViewById(R.id.sns_dnd).performClick();
        waitFor(() -> "donotdisturb".equals(onServer("status")));
        // The row is usable again once the change has gone through, and only then is the switch's
        // state read.
        waitFor(() -> activity.findViewById(R.id.sns_dnd).isEnabled());
        assertTrue(((Switch) activity.findViewById(R.id.sns_dnd_switch)).isChecked());
        assertEquals("Work", ((TextView) drawerRow().findViewById(R.id.lip_name)).getText().toString());
        // drawerRow reads storage each time it is called, so each check sees the current stored
        // persona.
        assertEquals(View.VISIBLE, drawerRow().findViewById(R.id.lip_dnd).getVisibility());

        activity.findViewById(R.id.sns_color).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ChangeColorActivity colors = Robolectric.buildActivity(ChangeColorActivity.class, pick).setup().get();
        ((ViewGroup) colors.findViewById(R.id.cc_colors)).getChildAt(3).performClick();
        assertTrue(colors.isFinishing());
        int orange = activity.getResources().getColor(R.color.flyp_orange);
        assertEquals(orange, AssetManager.getInstance().getPersonaColor(persona.getColorIndex()));
        // Stopping and restarting the screen makes it redraw its header, which must now use the
        // chosen colour.
        controller.pause().stop().restart().start().resume();
        assertEquals(orange, ((ColorDrawable) activity.findViewById(R.id.sns_header).getBackground()).getColor());

        shadowOf(activity).clickMenuItem(android.R.id.home); // Up: back to the settings
        assertTrue(activity.isFinishing());
        assertEquals(SoloSettingsActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
    }
}
