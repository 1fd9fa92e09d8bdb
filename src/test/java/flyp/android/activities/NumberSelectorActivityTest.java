/*
 * Robolectric tests cover NumberSelectorActivity. Before each test a user signs in on the test
 * backend, the plans are saved, solo-us-30 is stored under sys_id, and the selector is built. The
 * search helper types an area code and taps search. The first test follows a chosen 718 number
 * through the confirm dialog, PersonaCompleteActivity and StripePurchaseActivity. The second
 * expects a two-digit area code to be answered with an error dialog.
 */
package flyp.android.activities;

import static flyp.android.Driver.nextScreen;
import static flyp.android.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import flyp.android.Driver;
import flyp.android.R;
import flyp.android.storage.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberSelectorActivityTest {
    private NumberSelectorActivity screen;

    @Before
    public void open() throws Exception {
        PlanScreens.signIn();
        PlanScreens.plan("solo-us-30");
        // The plan id is stored under sys_id before the activity is built, so the selector is
        // created with it already in place.
        PreferenceManager.getInstance().putString("sys_id", "solo-us-30");
        screen = Robolectric.buildActivity(NumberSelectorActivity.class).setup().get();
    }

    private void search(String areaCode) {
        ((EditText) screen.findViewById(R.id.ns_areaCode)).setText(areaCode);
        screen.findViewById(R.id.ns_search).performClick();
    }

    @Test
    public void aNumberChosenByAreaCodeBecomesTheNewPersona() throws Exception {
        search("718");
        ListView list = screen.findViewById(R.id.ns_list);
        // The search completes asynchronously, so the test waits until the list's adapter holds
        // exactly 5 numbers.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        shadowOf(list).performItemClick(0);
        Dialog confirm = PlanScreens.dialog();
        assertEquals("Choose This Number?", PlanScreens.title(confirm));
        // The confirm text must show the number in (718) form; on failure the actual text is used
        // as the assertion message.
        assertTrue(PlanScreens.text(confirm), PlanScreens.text(confirm).matches("Please confirm \\(718\\) .* as your new number\\."));
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent complete = nextScreen();
        assertEquals(PersonaCompleteActivity.class.getName(), complete.getComponent().getClassName());
        String number = complete.getStringExtra("PERSONA_NUMBER");
        // The completion screen gets the number in +1718 form, and the server's persona under
        // PERSONA_ID must already hold that number.
        assertTrue(number, number.startsWith("+1718"));
        assertEquals(number, Driver.backend().state.personas.get(complete.getStringExtra("PERSONA_ID")).get("number").getAsString());

        // The completion screen is built from the intent it was sent, and its next button must
        // pass the same persona id on to payment.
        PersonaCompleteActivity done = Robolectric.buildActivity(PersonaCompleteActivity.class, complete).setup().get();
        assertTrue(((TextView) done.findViewById(R.id.pc_number)).getText().toString().contains("718"));
        done.findViewById(R.id.pc_next).performClick();
        Intent pay = nextScreen();
        assertEquals(StripePurchaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(complete.getStringExtra("PERSONA_ID"), pay.getStringExtra("PERSONA_ID"));
    }

    @Test
    public void anAreaCodeMustHaveThreeDigits() throws Exception {
        // Two digits are rejected with a "Check Your Entry" dialog.
        search("71");
        assertEquals("Check Your Entry", PlanScreens.title(PlanScreens.dialog()));
    }
}
