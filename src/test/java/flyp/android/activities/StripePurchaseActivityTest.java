/*
 * Tests the card purchase screen for a persona created for a signed-in user before each test. A
 * declined card must leave the button usable and the persona inactive, and the card must then be
 * offered as a saved method. A persona removed from the server is dropped locally. A paid
 * purchase, answered by a small local HTTP server, selects the persona and leads to the main
 * screen. A scanned card fills the form, and invalid fields show errors while no payment method
 * reaches the server.
 */
package flyp.android.activities;

import static flyp.android.Driver.nextScreen;
import static flyp.android.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import flyp.android.Driver;
import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.PreferenceManager;
import flyp.android.volley.backend.VolleyBackend;
import flyp.backend.BackendServer;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StripePurchaseActivityTest {
    /**
     * Kept so the validation test can check that no payment method was stored for this user.
     */
    private String uid;
    private Persona persona;
    private StripePurchaseActivity screen;

    @Before
    public void open() throws Exception {
        uid = PlanScreens.signIn();
        persona = PlanScreens.persona(uid, "solo-ca-30");
        screen = Robolectric.buildActivity(StripePurchaseActivity.class, new Intent().putExtra("PERSONA_ID", persona.getId())).setup().get();
    }

    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Fills all four fields and presses purchase, so each check follows from that one click.
     */
    private void typeCard(String number, String month, String year, String cvv) {
        type(R.id.sp_card_number, number);
        type(R.id.sp_expiry_month, month);
        type(R.id.sp_expiry_year, year);
        type(R.id.sp_cvv, cvv);
        screen.findViewById(R.id.sp_purchase).performClick();
    }

    /**
     * Polls until a dialog exists and is showing, then returns it for the caller to read its title
     * or text.
     */
    private Dialog answer() throws InterruptedException {
        waitFor(() -> PlanScreens.dialog() != null && PlanScreens.dialog().isShowing());
        return PlanScreens.dialog();
    }

    @Test
    public void aDeclinedCardIsShownInvalidAndOfferedAgainAsSaved() throws Exception {
        // Typed with spaces, this number gets past the form checks to a dialog, and the backend
        // answers it as declined.
        typeCard("4242 4242 4242 4242", "12", "2031", "123");
        Dialog d = answer();
        assertEquals("Card Declined", PlanScreens.title(d));
        assertTrue(screen.findViewById(R.id.sp_purchase).isEnabled());
        // A decline must leave the persona inactive on the server.
        assertTrue(Driver.backend().state.personas.get(persona.getId()).get("inactive").getAsBoolean());
        d.dismiss();

        // A fresh screen loads the saved methods; it waits for two choices, the first showing the
        // declined card's last four digits.
        screen = Robolectric.buildActivity(StripePurchaseActivity.class, new Intent().putExtra("PERSONA_ID", persona.getId())).setup().get();
        RadioGroup methods = screen.findViewById(R.id.sp_methods);
        waitFor(() -> methods.getChildCount() == 2);
        assertEquals("Visa 4242", ((RadioButton) methods.getChildAt(0)).getText().toString());
    }

    @Test
    public void aPersonaGoneFromTheServerIsAbandonedAndRemoved() throws Exception {
        synchronized (Driver.backend().state) {
            // With the persona gone from the server, the purchase finds none. The screen shows the
            // abandoned message and the local copy is deleted.
            Driver.backend().state.personas.remove(persona.getId());
        }
        typeCard("4242424242424242", "12", "2031", "123");
        assertEquals(screen.getString(R.string.abandoned_persona), PlanScreens.text(answer()));
        assertNull(FlypApp.getInstance().getPersonaDAO().getPersonaforId(persona.getId()));
    }

    @Test
    public void aPaidPurchaseCompletesAndOpensTheMainScreen() throws Exception {
        // The test's own card service: it marks the persona paid on the stand-in and answers with it.
        JsonObject stored = Driver.backend().state.personas.get(persona.getId());
        // Made active with an expiry 30 days ahead: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms. The
        // 30L keeps this product in long, since it is past the int maximum.
        stored.addProperty("inactive", false);
        stored.addProperty("expiration", BackendServer.date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        // Port 0 lets the system pick a free loopback port, read back below to build the URL.
        HttpServer paid = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request, whatever its path, gets the stored persona as a 200 body with its exact
        // byte length.
        paid.createContext("/", ex -> {
            byte[] body = stored.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        paid.start();
        // Set beforehand so the test can check that a completed purchase clears it.
        PreferenceManager.getInstance().putString("sys_id", "solo-ca-30");
        String backend = System.getProperty(VolleyBackend.URL_PROPERTY);
        // The backend URL points at the local server only around the click, and it is restored in
        // finally even if the click throws.
        System.setProperty(VolleyBackend.URL_PROPERTY, "http://127.0.0.1:" + paid.getAddress().getPort() + BackendServer.PREFIX);
        try {
            typeCard("4242424242424242", "12", "2031", "123");
        } finally {
            System.setProperty(VolleyBackend.URL_PROPERTY, backend);
        }
        Dialog d = answer();
        // The local server is stopped with no delay once the answer has shown.
        paid.stop(0);
        assertEquals("Purchase Complete", PlanScreens.title(d));
        assertEquals(persona.getId(), FlypApp.getSelectedPersona().getId());
        assertNull(PreferenceManager.getInstance().getString("sys_id", null));
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aScannedCardFillsTheFormAsATypedOne() throws Exception {
        screen.findViewById(R.id.sp_scan).performClick();
        // The scan button must start the scanner for a result, and the test hands back a card as
        // that scanner would.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // Expiry 11/2030 and CVV 321; the form fills only after the results dialog is accepted.
        CreditCard card = new CreditCard("4000056655665556", 11, 2030, "321", null, null);
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        AlertDialog result = (AlertDialog) PlanScreens.dialog();
        assertEquals("Results from card", PlanScreens.title(result));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("4000056655665556", ((EditText) screen.findViewById(R.id.sp_card_number)).getText().toString());
        assertEquals("2030", ((EditText) screen.findViewById(R.id.sp_expiry_year)).getText().toString());

        // The scanned card goes the same way as a typed one and is declined.
        screen.findViewById(R.id.sp_purchase).performClick();
        assertEquals("Card Declined", PlanScreens.title(answer()));
    }

    @Test
    public void cardFieldsAreCheckedBeforeAnythingIsSent() throws Exception {
        // Each call breaks one field of a good card: the last digit of the number, an expiry of
        // 1/2020, then a two-digit CVV. Each raises an error on its own field.
        typeCard("4242424242424241", "12", "2031", "123");
        assertEquals("Please enter a valid card number.", ((EditText) screen.findViewById(R.id.sp_card_number)).getError().toString());
        typeCard("4242424242424242", "1", "2020", "123");
        assertEquals("Please enter a valid expiry date.", ((EditText) screen.findViewById(R.id.sp_expiry_month)).getError().toString());
        typeCard("4242424242424242", "12", "2031", "12");
        assertEquals("Please enter the 3 or 4 digit security code.", ((EditText) screen.findViewById(R.id.sp_cvv)).getError().toString());
        // Nothing was sent: the button stays enabled and the server holds no payment method for
        // this user.
        assertTrue(screen.findViewById(R.id.sp_purchase).isEnabled());
        assertTrue(Driver.backend().state.paymentMethods.values().stream().noneMatch(m -> uid.equals(m.get("userId").getAsString())));
    }
}
