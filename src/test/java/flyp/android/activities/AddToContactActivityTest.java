package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.pojo.persona.Persona;
import flyp.backend.BackendServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddToContactActivityTest {
    /**
     * Set once in start and used by every test of the class.
     */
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
    public void numberIsAddedToAnExistingContact() throws Exception {
        Persona persona = PaidNumber.create(server, "solo-us-30");
        PaidNumber.saveContact(persona, "Ann Lee", "+12125550201");
        Intent intent = new Intent(FlypApp.getAppContext(), AddToContactActivity.class)
                .putExtra("PERSONA_ID", persona.getId()).putExtra("NEW_NUMBER", "2125550202");
        AddToContactActivity a = Robolectric.buildActivity(AddToContactActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.atc_contactList);
        // The list fills from answers that arrive on other threads, so the main looper is run
        // until the single saved contact shows.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Tapping a row closes this screen and starts ContactDetailsActivity, whose intent is
        // taken from the shadow and built next.
        assertTrue(a.isFinishing());

        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Two rows: the saved +12125550201 and the 2125550202 passed as NEW_NUMBER.
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.cd_contactList)).getAdapter().getItemCount());
        shadowOf(details).clickMenuItem(R.id.save);
        waitFor(() -> details.findViewById(R.id.cd_name_txt).getVisibility() == View.VISIBLE);
        // The new national number comes back as +12125550202 and marked hidden, while the first
        // number stays visible.
        assertEquals(List.of("Ann Lee +12125550201", "Ann Lee +12125550202 hidden"), PaidNumber.backendContacts(server, persona));
    }
}
