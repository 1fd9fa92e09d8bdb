/*
 * Feeds FlypFCMMessagingService the pushes it would receive, each a RemoteMessage whose data holds
 * a type and a JSON payload. It checks what the app does with them: saved messages, the
 * notification and the screen its tap opens, listener callbacks, the ringing call screen and the
 * call actions sent to the test backend. Setup creates a paid number with the contact Ann on the
 * backend and syncs it into the app's stores, since payloads refer to persona and contact ids the
 * app must already hold. Helpers build payloads from the backend's own state, deliver them and
 * idle the main looper before any assertion.
 */
package flyp.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.TestBackend;
import flyp.android.activities.ContactFeedActivity;
import flyp.android.activities.InboundCallActivity;
import flyp.android.activities.MainActivity;
import flyp.android.activities.SystemPlanDetailsActivity;
import flyp.android.models.Greetings;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.receivers.NotificationReceiver;
import flyp.android.receivers.notifications.AbstractNotification;
import flyp.android.receivers.notifications.NotificationType;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.persona.FetchPersonasRoutine;
import flyp.backend.BackendServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushes delivered as the push server would: a RemoteMessage with a type and a JSON payload.
 */
@RunWith(RobolectricTestRunner.class)
public class FlypFCMMessagingServiceTest {
	/**
	 * Ann's number, used to create the contact on the backend and to find it again in the app's
	 * store.
	 */
	private static final String ANN = "+13105550199";

	private BackendServer server;
	private Persona persona;
	private Contact ann;
	private ShadowNotificationManager notifications;
	/**
	 * Every notification NotificationReceiver hands to its listeners, in order, so tests can check
	 * its type and contact.
	 */
	private final List<AbstractNotification> heard = new ArrayList<>();

	@Before
	public void paidNumberWithAContact() throws Exception {
		server = TestBackend.get();
		// A paid number on the given plan id; its id keys every later lookup.
		String pid = PaidNumber.create(server, "solo-us-30").getId();
		// The backend state is also used by the server's own thread, so each read or write of it
		// here holds its lock.
		synchronized (server.state) {
			server.state.contactFor(pid, ANN).addProperty("name", "Ann");
		}
		// synced as the app syncs its numbers: greetings and contacts
		FlypApp a = FlypApp.getInstance();
		boolean[] synced = {false};
		// Runs the app's own persona sync, so plans, personas, greetings and contacts land in the
		// DAOs that push handling reads.
		new FetchPersonasRoutine(VolleyBackend.getInstance(), a.getPlanDAO(), a.getPersonaDAO(), a.getGreetingDAO(),
				a.getContactDAO(), FileUtil.getInstance(), new FetchPersonasRoutine.FetchPersonaListener() {
					public void onPersonasFetched(boolean success) {
						// The one-element array lets this callback hand its result to the waitFor
						// lambda below.
						synced[0] = success;
					}

					public void connectionError(Call call, String message) {
						// A connection error fails the setup at once, with the backend's message.
						throw new AssertionError(message);
					}
				}).run();
		PaidNumber.waitFor(() -> synced[0]);
		persona = a.getPersonaDAO().getPersonaforId(pid);
		ann = a.getContactDAO().getContactForNumber(pid, ANN);
		notifications = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
		// Registered under the key "test"; heard::add collects each notification handed to
		// listeners.
		NotificationReceiver.addListener("test", heard::add);
	}

	/**
	 * Base of every push: the type, the persona by id, and Ann's contact as the backend holds it.
	 */
	private JsonObject payload(String type) {
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		JsonObject who = new JsonObject();
		who.addProperty("id", persona.getId());
		p.add("persona", who);
		synchronized (server.state) {
			// deepCopy keeps later edits of the payload, such as removing the contact, away from
			// the backend's own record.
			p.add("contact", server.state.contactFor(persona.getId(), ANN).deepCopy());
		}
		return p;
	}

	private void push(Map<String, String> data) {
		// A fresh service for each push, created through Robolectric; onMessageReceived is called
		// directly with the data map.
		Robolectric.buildService(FlypFCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
		// Runs the work posted to the main thread, so notifications and started screens exist
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void push(JsonObject payload) {
		Map<String, String> data = new HashMap<>();
		// The type goes at the top level of the data and also stays inside the payload, which
		// travels as one JSON string.
		data.put("type", payload.get("type").getAsString());
		data.put("payload", payload.toString());
		push(data);
	}

	/** The notification shown and the screen a tap on it opens. */
	private Intent shown(String title, String text) {
		// Every check reads the one notification posted under the service's ID.
		Notification n = notifications.getNotification(FlypFCMMessagingService.Companion.getID());
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
		// Every kind of notification checked here must use this same channel.
		assertEquals("solo_default", n.getChannelId());
		// The Intent saved in the notification's PendingIntent, that is, the screen a tap would
		// start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** A text from Ann: the stand-in receives it, the push carries it. */
	private JsonObject text(String content) {
		// The backend records the text first, so the push carries the same record it holds.
		JsonObject text = payload("incoming sms");
		synchronized (server.state) {
			text.add("record", server.state.receive(persona.getId(), ANN, "inbound text", content).deepCopy());
		}
		return text;
	}

	@Test
	public void textPushSavesTheMessageNotifiesAndOpensItsConversation() throws Exception {
		push(text("Lunch?"));

		// The text is stored under Ann's contact and counted once in the number's global list.
		assertEquals("Lunch?", FlypApp.getInstance().getCommContactDAO().getCommsForContact(ann.getId()).get(0).getContent());
		assertEquals(1, FlypApp.getInstance().getCommGlobalDAO().getComms(persona.getId()).size());
		// Texts use a fixed title with the sender's name as the text; the voicemail and
		// missed-call tests expect the name as the title.
		Intent open = shown("New text message", "Ann");
		assertEquals(ContactFeedActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ann.getId(), open.getStringExtra("CONTACT_ID"));
		assertEquals(NotificationType.TEXT, heard.get(0).type);
		assertEquals(ann.getId(), heard.get(0).contactId);

		// the conversation list on screen takes in the texts that arrive
		RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.gf_list);
		PaidNumber.waitFor(() -> List.of("Lunch?").equals(PaidNumber.rowTexts(list, R.id.gf_message)));
		push(text("At noon?"));
		push(text("By the park"));
		// After two more texts from Ann the list still holds a single row for her, showing only
		// the last message.
		PaidNumber.waitFor(() -> List.of("By the park").equals(PaidNumber.rowTexts(list, R.id.gf_message)));
	}

	@Test
	public void voicemailPushNotifiesAndOpensTheCallersConversation() {
		JsonObject vm = payload("voice mail");
		synchronized (server.state) {
			vm.add("record", server.state.receive(persona.getId(), ANN, "voicemail", "media-1").deepCopy());
		}

		push(vm);

		Intent open = shown("Ann", "New voicemail");
		assertEquals(ContactFeedActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ann.getId(), open.getStringExtra("CONTACT_ID"));
		assertEquals(NotificationType.VOICEMAIL, heard.get(0).type);
	}

	@Test
	public void missedCallPushClosesTheRingingScreen() {
		// Extras as an incoming call supplies them, so the ringing screen starts for Ann on this
		// number.
		Intent ring = new Intent(FlypApp.getAppContext(), InboundCallActivity.class).putExtra("CONTACT_ID", ann.getId())
				.putExtra("PERSONA_ID", persona.getId()).putExtra("RINGTONE", "ringtone2.wav")
				.putExtra("SWITCH_IP", "10.1.2.3").putExtra("PARKED_CALL_ID", "parked-1");
		InboundCallActivity screen = Robolectric.buildActivity(InboundCallActivity.class, ring).setup().get();

		push(payload("missed call"));

		// The missed-call push finishes the ringing screen, and its notification opens the main
		// screen rather than a conversation.
		assertTrue(screen.isFinishing());
		Intent open = shown("Ann", "Missed call");
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void expiryWarningPushLeadsToRecharge() {
		JsonObject warning = payload("expiration-warning");
		// The warning concerns the number, not a contact, so the contact is dropped and a message
		// is added.
		warning.remove("contact");
		warning.addProperty("message", "Your number expires in 3 days.");

		push(warning);

		Intent open = shown("Solo Warning", "Your number expires in 3 days.");
		assertEquals(SystemPlanDetailsActivity.class.getName(), open.getComponent().getClassName());
		// The tap opens the plan page in recharge mode for this number and its own plan.
		assertTrue(open.getBooleanExtra("recharge", false));
		assertEquals(persona.getId(), open.getStringExtra("PERSONA_ID"));
		assertEquals(persona.getPlanId(), open.getStringExtra("PLAN_ID"));
		// Warnings reach listeners as plain messages, not as a text or a voicemail.
		assertEquals(NotificationType.MESSAGE, heard.get(0).type);
	}

	@Test
	public void limitPushOpensTheMainScreen() {
		JsonObject limit = payload("limit");
		// Like the warning, but its tap must open the main screen for the number.
		limit.remove("contact");
		limit.addProperty("message", "You have reached your plan's limit.");

		push(limit);

		Intent open = shown("Solo Warning", "You have reached your plan's limit.");
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(persona.getId(), open.getStringExtra("PERSONA_ID"));
	}

	/**
	 * An incoming-call push; parkedCallId tells calls apart, and the ringtone and switchIP must
	 * reach the call screen unchanged.
	 */
	private JsonObject call(String parkedCallId) {
		JsonObject call = payload("incoming call");
		call.addProperty("ringtone", "ringtone2.wav");
		call.addProperty("switchIP", "10.1.2.3");
		call.addProperty("parkedCallId", parkedCallId);
		return call;
	}

	@Test
	public void incomingCallPushOpensTheCallScreen() {
		push(call("parked-2"));

		// Calls start a screen instead of posting a notification, so the started-activity queue is
		// what gets checked.
		Intent screen = shadowOf(FlypApp.getInstance()).getNextStartedActivity();
		assertEquals(InboundCallActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(ann.getId(), screen.getStringExtra("CONTACT_ID"));
		assertEquals(persona.getId(), screen.getStringExtra("PERSONA_ID"));
		assertEquals("parked-2", screen.getStringExtra("PARKED_CALL_ID"));
		assertEquals("10.1.2.3", screen.getStringExtra("SWITCH_IP"));
		assertEquals("ringtone2.wav", screen.getStringExtra("RINGTONE"));
	}

	@Test
	public void aSecondCallWhileOneRingsGetsTheDefaultGreeting() {
		push(call("parked-3"));
		Intent first = shadowOf(FlypApp.getInstance()).getNextStartedActivity();
		// The first call's screen is set up, so a call is already ringing when the second push
		// arrives.
		Robolectric.buildActivity(InboundCallActivity.class, first).setup();
		// Actions the backend has recorded so far; the next one must belong to the second call.
		int before = server.state.callActions.size();

		push(call("parked-4"));

		// No second ringing screen is started.
		assertNull(shadowOf(FlypApp.getInstance()).getNextStartedActivity());
		JsonObject action = server.state.callActions.get(before);
		assertEquals("parked-4", action.get("parkedCallId").getAsString());
		// The backend instead receives an action for the second call whose data action is
		// voicemail.
		assertEquals("voicemail", action.getAsJsonObject("action").getAsJsonObject("data").get("action").getAsString());

		// a number with no greetings has none to send
		Greetings.getInstance().setGreetings(persona.getId(), new ArrayList<>());
		push(call("parked-5"));
		assertNull(shadowOf(FlypApp.getInstance()).getNextStartedActivity());
		// With the greetings list emptied, the third call sends nothing: there is still only the
		// one action added after before.
		assertEquals(before + 1, server.state.callActions.size());
	}

	@Test
	public void aMessageWithoutTypeIsIgnored() {
		Map<String, String> data = new HashMap<>();
		// The payload alone, with no type key in the data.
		data.put("payload", text("Lunch?").toString());

		push(data);

		// Nothing is saved, nothing is posted and no listener hears anything.
		assertTrue(FlypApp.getInstance().getCommContactDAO().getCommsForContact(ann.getId()).isEmpty());
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void aTextForTheConversationOnScreenIsLoadedIntoIt() throws Exception {
		push(text("Lunch?"));
		// opening the conversation from the notification clears it
		ContactFeedActivity feed = Robolectric.buildActivity(ContactFeedActivity.class, shown("New text message", "Ann"))
				.setup().get();
		assertTrue(notifications.getAllNotifications().isEmpty());
		RecyclerView.Adapter<?> rows = ((RecyclerView) feed.findViewById(R.id.cf_list)).getAdapter();
		// The adapter fills after setup, so its count is polled rather than read once.
		PaidNumber.waitFor(() -> rows.getItemCount() == 2); // a date and the text

		push(text("At noon?"));

		// A push for the conversation on screen adds one row to the adapter already shown.
		PaidNumber.waitFor(() -> rows.getItemCount() == 3);
	}
}
