/*
 * Tests the incoming-call screen for a paid number that is synced into the app by the app's own
 * FetchPersonasRoutine, against a backend shared by every test of the class. ring builds the
 * screen from the extras of an incoming-call push. Decline and quick reply make the app send a
 * call action, which the server records in state.callActions. nextAction waits for the action at a
 * given index and checks it against ring's parked call id and switch IP. Each test reads the
 * action count before acting, so actions from earlier tests on the same server are skipped.
 */
package flyp.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.PaidNumber;
import flyp.android.TestBackend;
import flyp.android.models.Greetings;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.receivers.NotificationReceiver;
import flyp.android.receivers.notifications.HangupNotification;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.persona.FetchPersonasRoutine;
import flyp.backend.BackendServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InboundCallActivityTest {
    /**
     * The quick-reply checkboxes in order: entry n-1 is expected to send greeting n.
     */
    private static final int[] REPLIES = {R.id.quick_reply_checkBox1, R.id.quick_reply_checkBox2,
            R.id.quick_reply_checkBox3, R.id.quick_reply_checkBox4};

    private static BackendServer server;
    private Persona persona;
    private Contact caller;
    private ActivityController<InboundCallActivity> controller;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The server comes from TestBackend.get() and is not stopped by this class.
        server = TestBackend.get();
    }

    /** A paid number named Work whose user has Ann as a contact, synced as the app syncs its numbers. */
    @Before
    public void paidNumberWithACaller() throws Exception {
        String pid = PaidNumber.create(server, "solo-us-30").getId();
        synchronized (server.state) {
            // The persona and contact names are set on the server's records under its lock before
            // the sync, so the app can only learn them from the server.
            server.state.personas.get(pid).addProperty("name", "Work");
            server.state.contactFor(pid, "+13105550199").addProperty("name", "Ann");
        }
        FlypApp app = FlypApp.getInstance();
        boolean[] synced = {false};
        // Runs the same routine the app uses to sync its numbers; a connection error fails setup
        // at once.
        new FetchPersonasRoutine(VolleyBackend.getInstance(), app.getPlanDAO(), app.getPersonaDAO(), app.getGreetingDAO(),
                app.getContactDAO(), FileUtil.getInstance(), new FetchPersonasRoutine.FetchPersonaListener() {
                    public void onPersonasFetched(boolean success) {
                        synced[0] = success;
                    }

                    public void connectionError(Call call, String message) {
                        throw new AssertionError(message);
                    }
                }).run();
        // Waits until the routine reports success.
        PaidNumber.waitFor(() -> synced[0]);
        persona = app.getPersonaDAO().getPersonaforId(pid);
        // The caller is read back from the local DAO, so the screen finds the same contact id that
        // ring passes.
        caller = app.getContactDAO().getContactForNumber(pid, "+13105550199");
    }

    /** The screen the incoming-call push opens. */
    private InboundCallActivity ring(boolean buzzer) {
        Intent intent = new Intent(FlypApp.getAppContext(), InboundCallActivity.class)
                .putExtra("CONTACT_ID", caller.getId()).putExtra("PERSONA_ID", persona.getId())
                .putExtra("RINGTONE", "ringtone2.wav").putExtra("SWITCH_IP", "10.1.2.3")
                .putExtra("PARKED_CALL_ID", "parked-7").putExtra("BUZZER", buzzer);
        // The controller is kept so that a test can recreate the screen.
        controller = Robolectric.buildActivity(InboundCallActivity.class, intent);
        return controller.setup().get();
    }

    private List<JsonObject> actions() {
        // Returns the server's live list, so later size checks see new entries.
        return server.state.callActions;
    }

    /** The call action the stand-in records next, for this persona's user. */
    private JsonObject nextAction(int before) throws Exception {
        // Waits until more than before actions exist, then reads the one at index before; with
        // before at 3, it waits for a fourth action and reads index 3.
        PaidNumber.waitFor(() -> actions().size() > before);
        JsonObject a = actions().get(before);
        assertEquals("parked-7", a.get("parkedCallId").getAsString());
        assertEquals("10.1.2.3", a.get("switchIP").getAsString());
        // Every action these tests expect is a greeting, whose data object is returned.
        assertEquals("greeting", a.getAsJsonObject("action").get("type").getAsString());
        return a.getAsJsonObject("action").getAsJsonObject("data");
    }

    @Test
    public void incomingCallShowsTheCallerAndDeclineSendsItToVoicemail() throws Exception {
        InboundCallActivity screen = ring(false);
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.ic_contact_name)).getText().toString());
        assertEquals("Work", ((TextView) screen.findViewById(R.id.ic_persona_name)).getText().toString());
        int before = actions().size();

        screen.findViewById(R.id.ic_decline).performClick();

        // Decline finishes the screen at once.
        assertTrue(screen.isFinishing());
        JsonObject greeting = nextAction(before);
        assertEquals("voicemail", greeting.get("action").getAsString());
        // Declining sends the greeting action voicemail with empty text.
        assertEquals("", greeting.get("text").getAsString());
    }

    @Test
    public void acceptDialsTheCallersBridgeNumber() {
        InboundCallActivity screen = ring(false);
        int before = actions().size();

        screen.findViewById(R.id.ic_accept).performClick();

        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Accept dials the caller's bridge number with ACTION_CALL.
        assertEquals("tel:" + caller.getBridgeNumber(), call.getDataString());
        assertTrue(screen.isFinishing());
        // Accepting sends no call action.
        assertEquals(before, actions().size());
    }

    @Test
    public void eachQuickReplySendsThatReply() throws Exception {
        // A new screen is rung for every reply; for n of 2 the second checkbox is clicked and
        // greeting 2's text is expected.
        for (int n = 1; n <= REPLIES.length; n++) {
            InboundCallActivity screen = ring(false);
            int before = actions().size();
            screen.findViewById(R.id.ic_quick_reply).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();

            dialog.findViewById(REPLIES[n - 1]).performClick();

            assertEquals(Greetings.getInstance().getGreeting(persona.getId(), n).getText(),
                    nextAction(before).get("text").getAsString());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aQuickReplyIsSentAfterTheScreenTurns() throws Exception {
        ring(false).findViewById(R.id.ic_quick_reply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read after the dialog is open, just before the screen turns.
        int before = actions().size();

        // The screen is recreated with the dialog open, and the click goes to the dialog shown
        // after recreation.
        InboundCallActivity screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(REPLIES[0]).performClick();

        assertEquals(Greetings.getInstance().getGreeting(persona.getId(), 1).getText(), nextAction(before).get("text").getAsString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCallersHangUpClosesTheScreen() {
        InboundCallActivity screen = ring(false);

        // A hangup for another contact id leaves the screen ringing.
        NotificationReceiver.notifyListeners(new HangupNotification("someone-else"));
        assertFalse(screen.isFinishing());
        NotificationReceiver.notifyListeners(new HangupNotification(caller.getId()));

        assertTrue(screen.isFinishing());
        // The caller's hangup finishes the screen and clears the static ringing flag.
        assertFalse(InboundCallActivity.isPrimaryCallRinging());
    }

    @Test
    public void anUnansweredCallClosesAfterThirtySeconds() {
        InboundCallActivity screen = ring(true);

        // With BUZZER set, 29 s pass without the screen closing, and the screen is finished once
        // the 30th second passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(screen.isFinishing());
    }

    /** Neither the declined call's timer nor its call action, which gets no answer, ends the next call. */
    @Test
    public void aDeclinedCallLeavesTheNextCallRinging() throws Exception {
        // The current base URL is kept so the finally block can restore it for later tests.
        String backend = VolleyBackend.getBaseUrl();
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket takes a free port and is closed at once, so requests to that port fail
            // and the declined call's action gets no answer.
            System.setProperty(VolleyBackend.URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/api/v0/");
        }
        try {
            InboundCallActivity first = ring(false);
            // The decline comes 10 s into the first call, so that call's 30 s timer would end
            // within the 25 s idled below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            first.findViewById(R.id.ic_decline).performClick();
            InboundCallActivity next = ring(false);
            for (int i = 0; i < 100; i++) { // the first call action fails
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)); // the first call's 30 seconds

            // The new call still counts as the ringing one, and its screen stays open.
            assertTrue(InboundCallActivity.isPrimaryCallRinging());
            assertFalse(next.isFinishing());
        } finally {
            System.setProperty(VolleyBackend.URL_PROPERTY, backend);
        }
    }

    @Test
    public void withNoGreetingsDeclineAndQuickReplySayTheCallCantBeHandled() {
        // With an empty greeting list, neither decline nor quick reply can send a greeting.
        Greetings.getInstance().setGreetings(persona.getId(), new ArrayList<>());
        InboundCallActivity screen = ring(false);
        int before = actions().size();

        screen.findViewById(R.id.ic_decline).performClick();
        assertEquals(screen.getString(R.string.unable_to_handle_call), alert());
        screen.findViewById(R.id.ic_quick_reply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(REPLIES[0]).performClick();
        assertEquals(screen.getString(R.string.unable_to_handle_call), alert());

        // Neither attempt sent a call action.
        assertEquals(before, actions().size());
    }

    /**
     * Reads the latest alert's message and dismisses it, so the next alert the test reads is the
     * new one.
     */
    private static String alert() {
        Dialog alert = ShadowDialog.getLatestDialog();
        String text = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.dismiss();
        return text;
    }
}
