/*
 * Drives the plan screens under Robolectric against the backend the Driver helpers expose, signing
 * in through PlanScreens before each test. Each test opens a screen with buildActivity and waits
 * for asynchronous loads with waitFor. It then clicks a view, reads the intent that click started
 * from nextScreen, and builds that intent's activity itself to follow the flow. The list tests
 * cover loading, a failed load with retry, and label order. The details tests cover the three ways
 * the main button leaves the screen: number selection, a number assigned at once, and recharge.
 */
package flyp.android.activities;

import static flyp.android.Driver.nextScreen;
import static flyp.android.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;

import flyp.android.Driver;
import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.adapters.SystemPlanAdapter;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPlansActivityTest {
    /**
     * Id returned by the sign-in; only the recharge test uses it, to create a persona for this
     * user.
     */
    private String uid;

    @Before
    public void signIn() throws Exception {
        uid = PlanScreens.signIn();
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at a fixed 480 by 800 first. Without this, findViewHolderForAdapterPosition returns null and
     * reading itemView throws. The position must be one that fits on that screen.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static SystemPlanDetailsActivity details(SystemPlan plan, boolean recharge, String personaId) {
        // The plan, the recharge flag and the persona being recharged, which the tests set to null
        // when no number exists yet.
        Intent i = new Intent().putExtra("SystemPlan", plan).putExtra("recharge", recharge).putExtra("PERSONA_ID", personaId);
        return Robolectric.buildActivity(SystemPlanDetailsActivity.class, i).setup().get();
    }

    @Test
    public void plansAreListedAndOneOpensWithItsTerms() throws Exception {
        SystemPlansActivity plans = Robolectric.buildActivity(SystemPlansActivity.class).setup().get();
        RecyclerView list = plans.findViewById(R.id.recyclerView);
        // The plans arrive asynchronously, so the test waits until both seeded plans are in the
        // adapter before reading row 0.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View us = row(list, 0);
        assertEquals("United States", ((TextView) us.findViewById(R.id.countryName)).getText().toString());
        assertEquals("Unlimited minutes", ((TextView) us.findViewById(R.id.planMinutes)).getText().toString());
        us.performClick();

        Intent open = nextScreen();
        assertEquals(SystemPlanDetailsActivity.class.getName(), open.getComponent().getClassName());
        SystemPlanDetailsActivity details = Robolectric.buildActivity(SystemPlanDetailsActivity.class, open).setup().get();
        assertEquals("Unlimited minutes | Unlimited SMS", ((TextView) details.findViewById(R.id.systemplan_details_limits)).getText().toString());
        View flag = details.findViewById(R.id.systemplan_details_flag);
        // The flag becomes visible only after setup has returned, hence the wait.
        waitFor(() -> flag.getVisibility() == View.VISIBLE);

        details.findViewById(R.id.systemplan_details_tos).performClick();
        Intent terms = nextScreen();
        TermsActivity tos = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        WebView page = tos.findViewById(R.id.terms_webview);
        // The terms screen must load the terms URL of the same plan the row opened.
        assertEquals(PlanScreens.plan("solo-us-30").getTosUrl(), shadowOf(page).getLastLoadedUrl());
        tos.findViewById(R.id.terms_agree).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aPlanListThatFailedToLoadIsToldAndLoadsOnRetry() throws Exception {
        BackendServer server = Driver.backend();
        JsonElement plans;
        synchronized (server.state) {
            // The seeded plans are removed under the backend state lock so that the plan request
            // fails and the screen shows its retry snackbar.
            plans = server.state.seed.remove("plans"); // the stand-in fails the list
        }
        SystemPlansActivity screen;
        try {
            screen = Robolectric.buildActivity(SystemPlansActivity.class).setup().get();
            waitFor(() -> screen.findViewById(R.id.snackbar_action) != null);
        } finally {
            synchronized (server.state) {
                server.state.seed.add("plans", plans);
            }
        }
        screen.findViewById(R.id.snackbar_action).performClick();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void thePlanListIsInLabelOrderWithItsFlags() throws Exception {
        SystemPlanListActivity a = Robolectric.buildActivity(SystemPlanListActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.systemplan_recycler);
        // Waiting for the second plan's flag bitmap, not just for the adapter, makes sure the list
        // is filled before the order is checked.
        waitFor(() -> list.getAdapter() != null && ((SystemPlanAdapter) list.getAdapter()).getSystemPlan(1).getFlagBitmap() != null);
        SystemPlanAdapter adapter = (SystemPlanAdapter) list.getAdapter();
        // Label order puts Canada at position 0 and United States at 1.
        assertEquals("Canada", adapter.getSystemPlan(0).getLabel());
        assertEquals("United States", adapter.getSystemPlan(1).getLabel());
    }

    @Test
    public void aNumberSelectionPlanAsksForTheNumber() throws Exception {
        // This plan makes the user pick a number, so the button opens the number selector instead
        // of creating the persona.
        details(PlanScreens.plan("solo-us-30"), false, null).findViewById(R.id.systemplan_details_button).performClick();
        assertEquals(NumberSelectorActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aPlanWithoutNumberSelectionGetsItsNumberAtOnce() throws Exception {
        // This plan needs no number choice, so the button creates the persona at once and opens
        // the completion screen with its number and id.
        details(PlanScreens.plan("solo-ca-30"), false, null).findViewById(R.id.systemplan_details_button).performClick();
        Intent complete = nextScreen();
        assertEquals(PersonaCompleteActivity.class.getName(), complete.getComponent().getClassName());
        String number = complete.getStringExtra("PERSONA_NUMBER");
        assertTrue(number, number.startsWith("+1416"));
        assertNotNull(FlypApp.getInstance().getPersonaDAO().getPersonaforId(complete.getStringExtra("PERSONA_ID")));
    }

    @Test
    public void rechargeGoesStraightToPaymentForTheNumber() throws Exception {
        // Recharge acts on an existing number, so a persona on the same plan is created first.
        Persona persona = PlanScreens.persona(uid, "solo-ca-30");
        SystemPlanDetailsActivity d = details(PlanScreens.plan("solo-ca-30"), true, persona.getId());
        Button button = d.findViewById(R.id.systemplan_details_button);
        assertEquals("Recharge Plan", button.getText().toString());
        button.performClick();
        Intent pay = nextScreen();
        assertEquals(StripePurchaseActivity.class.getName(), pay.getComponent().getClassName());
        // Payment receives the recharged persona's id and the recharge flag from the details
        // screen.
        assertEquals(persona.getId(), pay.getStringExtra("PERSONA_ID"));
        assertTrue(pay.getBooleanExtra("recharge", false));
    }
}
