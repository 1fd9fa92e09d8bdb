/*
 * Tests sign-up on a fresh device against the backend that Driver provides. It covers the
 * onboarding buttons, a PIN request for a typed number, and the PIN entered by hand or read from
 * an incoming text. It also covers the resend screen after the wait and a validation screen closed
 * early that must start nothing later. Each test begins with newDevice. Success is judged by
 * assertSignedUp, which needs the user id both in memory and after a reload from storage.
 */
package flyp.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import flyp.android.Driver;
import flyp.android.R;
import flyp.android.pojo.Client;
import flyp.android.storage.ClientDAO;
import flyp.android.storage.PreferenceManager;
import flyp.android.util.Prefs;
import flyp.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Set per test in newDevice; tests read the issued PINs from it by full number.
     */
    private BackendServer server;

    @Before
    public void newDevice() throws Exception {
        server = Driver.backend();
        Driver.newDevice();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The validation screen, after the number's PIN was requested. */
    private ValidateActivity validateScreen(String number) throws Exception {
        // Requests the PIN first, then opens the screen that request leads to, which is cast to
        // the validation screen.
        Driver.open(Driver.requestPin(number));
        return (ValidateActivity) Driver.open(Driver.nextScreen());
    }

    /** Signed up: the client has its user id, and has it saved. */
    private static void assertSignedUp() {
        Client client = Client.getInstance();
        String userId = client.getUserId();
        assertNotNull(userId);
        // Clearing the id in memory and loading the client again shows that the id was written to
        // storage: an id held only in memory would not come back.
        client.setUserId(null);
        new ClientDAO().loadClient(client);
        assertEquals(userId, client.getUserId());
    }

    @Test
    public void getStartedAndSignInLeadOn() throws Exception {
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        onboard.findViewById(R.id.onboard_get_started).performClick();
        assertEquals(SystemPlansActivity.class.getName(), name(Driver.nextScreen()));
        onboard.findViewById(R.id.onboard_sign_in).performClick();
        assertEquals(SetupActivity.class.getName(), name(Driver.nextScreen()));
    }

    @Test
    public void theOnboardingPagesComeBackAfterARotation() throws Exception {
        // recreate() rebuilds the activity as a rotation does. The fragment found by tag
        // "onboard:1" must be the restored one, still showing the second page's title at child 1.
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().recreate().get();
        ViewGroup second = (ViewGroup) onboard.getFragmentManager().findFragmentByTag("onboard:1").getView();
        assertEquals(onboard.getString(R.string.onboard_title_2), ((TextView) second.getChildAt(1)).getText().toString());
    }

    @Test
    public void aConfirmedNumberGetsAPinTextedAndTheValidationScreenOpens() throws Exception {
        // The number is typed without a prefix, and both the server and the stored MDN hold it as
        // +12015550150, so "+1" is added before it is sent.
        Intent next = Driver.requestPin("2015550150");
        assertNotNull(server.pin("+12015550150"));
        assertEquals("+12015550150", PreferenceManager.getInstance().getString("MDN"));
        Driver.open(next);
        assertEquals(ValidateActivity.class.getName(), name(Driver.nextScreen()));
    }

    @Test
    public void anInvalidNumberIsRefusedOnTheSetupScreen() throws Exception {
        // A five-digit entry is refused with the valid-number alert, and no PIN exists on the
        // server for +120155.
        Driver.verify(Driver.setupScreen(), "20155");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_enter_a_valid_phone_number_including),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(server.pin("+120155"));
    }

    @Test
    public void theTypedPinCreatesTheUser() throws Exception {
        ValidateActivity validate = validateScreen("2015550160");
        ((EditText) validate.findViewById(R.id.validate_pin)).setText(server.pin("+12015550160"));
        validate.findViewById(R.id.validate_ok).performClick();
        // no number yet: on to the plans
        assertEquals(SystemPlanListActivity.class.getName(), name(Driver.nextScreen()));
        assertSignedUp();
    }

    @Test
    public void thePinTextedIsReadFilledInAndSent() throws Exception {
        ValidateActivity validate = validateScreen("2015550170");
        // The PIN arrives inside a sentence, so the screen has to take the code out of the message
        // body.
        RuntimeEnvironment.getApplication().sendBroadcast(textMessage("Your Solo verification code is " + server.pin("+12015550170")));
        // The first two-second idle lets the broadcast fill the field. The second lets the screen
        // submit it without any click before the next screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(server.pin("+12015550170"), ((EditText) validate.findViewById(R.id.validate_pin)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SystemPlanListActivity.class.getName(), name(Driver.nextScreen()));
        assertSignedUp();
    }

    @Test
    public void afterTheWaitTheCodeCanBeSentAgainOrTheNumberEdited() throws Exception {
        // Puts the client mid-validation with a code, country codes, a stored MDN and a validation
        // time six minutes back (6 * 60 * 1000 = 360000 ms). The launcher must then route to the
        // resend screen.
        Client.getInstance().setValidationCode("expired");
        Client.getInstance().setNumberCountryCode("US");
        Client.getInstance().setIpCountryCode("US");
        PreferenceManager.getInstance().putString("MDN", "+12015550180");
        new Prefs(RuntimeEnvironment.getApplication()).setValidationTime(System.currentTimeMillis() - 6 * 60 * 1000);
        Driver.open(Driver.launcher());
        Intent resend = Driver.nextScreen();
        assertEquals(ResendValidationActivity.class.getName(), name(resend));

        // The same resend intent is opened twice, once per button, because each click moves on to
        // another screen.
        Driver.open(resend).findViewById(R.id.resendButton).performClick();
        assertEquals(ValidateActivity.class.getName(), name(Driver.nextScreen()));
        // Resending must have issued a PIN on the server for the stored number.
        assertNotNull(server.pin("+12015550180"));

        Driver.open(resend).findViewById(R.id.editButton).performClick();
        assertEquals(SetupActivity.class.getName(), name(Driver.nextScreen()));
    }

    @Test
    public void aValidationScreenLeftBeforeItsWaitEndsStaysQuietThen() throws Exception {
        Client.getInstance().setNumberCountryCode("US");
        PreferenceManager.getInstance().putString("MDN", "+12015550190");
        // The wait starts now, and both validation screens are built and fully destroyed well
        // before it can end.
        new Prefs(RuntimeEnvironment.getApplication()).setValidationTime(System.currentTimeMillis());
        Robolectric.buildActivity(ValidateActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(EnterPINActivity.class).setup().pause().stop().destroy();
        // Moves the main looper five minutes ahead. A leftover timer from either destroyed screen
        // would show up as a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** An SMS_RECEIVED broadcast as the phone sends it: one GSM deliver PDU, its text in UCS-2. */
    private static Intent textMessage(String body) {
        // UTF-16 big-endian takes two bytes per character for this plain text; for example, "Your"
        // becomes 8 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A fixed 20-byte header goes first, and its last byte is the text's byte length. The cast
        // keeps only 8 bits, so the body must stay at or below 127 characters (254 bytes).
        pdu.write(new byte[] {0, 0x04, 0x0B, (byte) 0x91, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xF1, 0, 0x08,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) text.length}, 0, 20);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra is an array with one byte array per PDU, and the format extra names how
        // each is parsed.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
