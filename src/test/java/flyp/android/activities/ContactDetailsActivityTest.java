/*
 * Drives the contact details screen under Robolectric against one BackendServer started for the
 * whole class, and checks that what is typed and saved appears both in the app's contact DAO and
 * in the server's contact list for the persona. The helpers drain the main looper before reading
 * views, because list rows and dialogs exist only after queued main-thread work has run. open
 * launches the screen in WRITE mode for a persona, and row reaches a number row by adapter
 * position. save presses the save menu item and waits for the read view, and alert reads the
 * latest alert's title and closes it. Each test creates its own persona on the shared server.
 */
package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.adapters.ContactDetailsAdapter;
import flyp.android.pojo.persona.Persona;
import flyp.backend.BackendServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {
    private static BackendServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = PaidNumber.startBackend();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Passes no GROUP_ID extra, the form used by the tests that enter a contact from scratch; the
     * scrolling test builds its own intent with GROUP_ID to open an existing group.
     */
    private static ContactDetailsActivity open(Persona persona) {
        Intent intent = new Intent(FlypApp.getAppContext(), ContactDetailsActivity.class)
                .putExtra("OPERATION", "WRITE").putExtra("PERSONA_ID", persona.getId());
        // setup() runs the activity through create, start, resume and visible, so views and the
        // options menu are ready when this returns.
        return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
    }

    private static ContactDetailsAdapter.WriteViewHolder row(ContactDetailsActivity a, int row) {
        // RecyclerView.findViewHolderForAdapterPosition returns null for a position that has no
        // bound holder yet, so the looper is idled first to let a just-added row be bound before
        // it is cast and used.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.cd_contactList);
        return (ContactDetailsAdapter.WriteViewHolder) list.findViewHolderForAdapterPosition(row);
    }

    private static void save(ContactDetailsActivity a) throws Exception {
        // Drains queued main-thread work before the click. The wait then ends once the name text
        // view is visible, which the tests treat as the screen having returned to its read view
        // after a successful save.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(R.id.save);
        waitFor(() -> a.findViewById(R.id.cd_name_txt).getVisibility() == View.VISIBLE);
    }

    /** The latest alert's title, after pressing its button. */
    private static String alert() {
        // The dialog is shown through the main looper, so it is idled before getLatestDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
        // Closes the alert with its negative button so it does not stay over the screen while the
        // test keeps editing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return title;
    }

    @Test
    public void contactWithTwoNumbersIsCreatedEditedAndDeleted() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        // MainActivity is built first so that, after the back press, the intent the details screen
        // starts can be delivered to this controller through newIntent, as when the user returns
        // to the list.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ContactDetailsActivity a = open(persona);
        ((EditText) a.findViewById(R.id.cd_name_etxt)).setText("Carl Diaz");
        row(a, 0).number.setText("2125550161");
        a.findViewById(R.id.cd_addPhoneNumber).performClick();
        row(a, 1).number.setText("2125550162");
        save(a);

        assertEquals("Carl Diaz", ((TextView) a.findViewById(R.id.cd_name_txt)).getText().toString());
        // The first number is stored under the name, and the second under the same name but marked
        // hidden.
        assertEquals(List.of("Carl Diaz +12125550161", "Carl Diaz +12125550162 hidden"), PaidNumber.backendContacts(server, persona));
        String groupId = FlypApp.getInstance().getContactDAO().getContactForNumber(persona.getId(), "+12125550161").getGroupId();
        // Both numbers were saved into one group in the local DAO, so looking up the group id of
        // the first number gives 2 contacts.
        assertEquals(2, FlypApp.getInstance().getContactDAO().getContactsForGid(groupId).size());

        // Back on the main screen, its contact list shows the new contact, which opens again from there
        a.onBackPressed();
        main.newIntent(shadowOf(a).getNextStartedActivity());
        waitFor(() -> PaidNumber.rowTexts(main.get().findViewById(R.id.cl_list), R.id.lic_name).equals(List.of("Carl Diaz")));
        ((RecyclerView) main.get().findViewById(R.id.cl_list)).getChildAt(0).performClick();
        // The row click in MainActivity records its start on the application's shadow, so the next
        // intent is read from there and not from the activity.
        a = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(FlypApp.getInstance()).getNextStartedActivity())
                .setup().get();

        shadowOf(a).clickMenuItem(R.id.edit);
        ((EditText) a.findViewById(R.id.cd_name_etxt)).setText("Carl Dean");
        // Removes the second number, +12125550162, before saving under the new name.
        row(a, 1).deleteButton.performClick();
        save(a);
        // After the edit, the kept number carries the new name, while the removed number stays on
        // the server under its own number as name, marked hidden.
        assertEquals(List.of("Carl Dean +12125550161", "+12125550162 +12125550162 hidden"), PaidNumber.backendContacts(server, persona));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.cd_contactList)).getAdapter().getItemCount());

        a.findViewById(R.id.cd_deleteContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        // Deleting the contact leaves both numbers on the server, each named by its own number and
        // hidden.
        assertEquals(List.of("+12125550161 +12125550161 hidden", "+12125550162 +12125550162 hidden"),
                PaidNumber.backendContacts(server, persona));
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        main.newIntent(back);
        // The main list ends empty, matching the contact no longer being visible.
        waitFor(() -> PaidNumber.rowTexts(main.get().findViewById(R.id.cl_list), R.id.lic_name).isEmpty());
    }

    @Test
    public void addingANumberKeepsTheNumbersScrolledOffTheScreen() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        // Six numbers are saved up front so that the list has more rows than fit on screen before
        // one is added.
        String groupId = PaidNumber.saveContact(persona, "Eve Park", "+12125550181", "+12125550182", "+12125550183",
                "+12125550184", "+12125550185", "+12125550186").getGroupId();
        Intent intent = new Intent(FlypApp.getAppContext(), ContactDetailsActivity.class).putExtra("OPERATION", "WRITE")
                .putExtra("PERSONA_ID", persona.getId()).putExtra("GROUP_ID", groupId);
        ContactDetailsActivity a = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.cd_addPhoneNumber).performClick();
        // The 6 saved numbers plus the added empty row give 7 items, so no row scrolled off the
        // screen was dropped when the list was rebuilt.
        assertEquals(7, ((RecyclerView) a.findViewById(R.id.cd_contactList)).getAdapter().getItemCount());
    }

    @Test
    public void saveIsRefusedForAMissingNameARepeatedNumberOrOneAnotherContactHolds() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        PaidNumber.saveContact(persona, "Ann Lee", "+12125550171");
        ContactDetailsActivity a = open(persona);
        // Only a number is entered and no name, so the first save is refused with "Name missing".
        row(a, 0).number.setText("2125550172");
        shadowOf(a).clickMenuItem(R.id.save);
        assertEquals("Name missing", alert());

        ((EditText) a.findViewById(R.id.cd_name_etxt)).setText("Bob Stone");
        a.findViewById(R.id.cd_addPhoneNumber).performClick();
        // "212-555-0172" differs from row 0's "2125550172" only in dashes, yet the save is refused
        // as a duplicate, so numbers are compared after formatting is removed.
        row(a, 1).number.setText("212-555-0172");
        shadowOf(a).clickMenuItem(R.id.save);
        assertEquals("Duplicate number", alert());

        // This number was given to Ann Lee at the start of the test.
        row(a, 1).number.setText("2125550171");
        shadowOf(a).clickMenuItem(R.id.save);
        shadowOf(Looper.getMainLooper()).idle();
        // This refusal is read from the dialog's message view, not its title, and shows the number
        // formatted as (212) 555-0171.
        assertEquals("(212) 555-0171 is already assigned to Ann Lee. Please delete the number from that contact first.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // None of the three refused saves reached the server; only Ann Lee's contact is there.
        assertEquals(List.of("Ann Lee +12125550171"), PaidNumber.backendContacts(server, persona));
    }
}
