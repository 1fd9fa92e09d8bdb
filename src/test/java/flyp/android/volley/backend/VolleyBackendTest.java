/*
 * Runs the app's request routines over real HTTP against the BackendServer from TestBackend,
 * checking both what the app stores locally and what the server's state holds. Volley delivers
 * responses on the main looper, so await keeps idling that looper until a listener fills its
 * AtomicReference. signUp runs the PIN exchange and CreateUserRoutine first, because every route
 * other than the open ones needs the user id and token headers issued by the server. The last test
 * points the base URL property at a closed port, to show that failed calls still reach each kind
 * of listener with their Call or id.
 */
package flyp.android.volley.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.TestBackend;
import flyp.android.api.FlypAPI;
import flyp.android.pojo.Client;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.storage.PreferenceManager;
import flyp.android.util.text.MDNUtil;
import flyp.android.volley.routines.comm.DeleteConversationRoutine;
import flyp.android.volley.routines.comm.LoadContactFeedRoutine;
import flyp.android.volley.routines.comm.TextMessageRoutine;
import flyp.android.volley.routines.contact.CreateUpdateContactRoutine;
import flyp.android.volley.routines.persona.CreatePersonaRoutine;
import flyp.android.volley.routines.purchase.GetSystemPlansRoutine;
import flyp.android.volley.routines.startup.CreateUserRoutine;
import flyp.backend.BackendServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Routines of each shape against the backend stand-in, reached through the one URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyBackendTest {

    /**
     * Shared by every test in the class. Its state lives in memory, so users, personas and
     * contacts made by one test stay there for the next.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // one stand-in for the run: FlypAPI keeps the first URL it reads
        server = TestBackend.get();
    }

    /** Runs the main looper until the listener has put a value. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep give each answer about ten seconds. The
        // sleep lets Volley's network thread finish, since its response reaches the main looper
        // only after that.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A listener that was never filled fails here with "no answer" instead of handing null
        // back to the caller.
        assertNotNull("no answer", result.get());
        return result.get();
    }

    /**
     * Each test listener is an AtomicReference that its callbacks fill, so await can poll it.
     * connectionError turns any reported failure straight into a test failure.
     */
    private abstract static class Listener<T> extends AtomicReference<T> {
        public void connectionError(Call call, String message) {
            throw new AssertionError(call + " failed " + message);
        }
    }

    /** Asks for a PIN, then signs up with the one the text message carried. */
    private static Client signUp(String number) throws Exception {
        Client client = Client.getInstance();
        Listener<String> validated = new Listener<String>() {
        };
        VolleyBackend.getInstance().validateUser(new StringHandler.StringListener() {
            public void onStringResponse(Call call, String response) {
                validated.set(response);
            }

            public void onErrorResponse(Call call, String footer) {
                validated.connectionError(call, footer);
            }
        }, number, "US", "US");
        // The server sends the same random token as both validationToken and validationCode. It is
        // kept on the client so the completing step can match it to the number and PIN.
        client.setValidationCode(new JSONObject(await(validated)).getString("validationToken"));
        PreferenceManager.getInstance().putString("MDN", number);

        class Created extends Listener<Boolean> implements CreateUserRoutine.CreateUserListener {
            public void userCreated() {
                set(true);
            }
        }
        Created created = new Created();
        FlypApp app = FlypApp.getInstance();
        // server.pin(number) reads the PIN that requestPin generated for this number straight from
        // the server's state, standing in for the text message.
        new CreateUserRoutine(FlypApp.getAppContext(), created, VolleyBackend.getInstance(), app.getPersonaDAO(),
                app.getContactDAO(), app.getGreetingDAO(), PreferenceManager.getInstance(), server.pin(number), client,
                MDNUtil.getInstance()).run();
        await(created);
        return client;
    }

    @Test
    public void signUpStoresTheUserWhoseHeadersFlypApiSends() throws Exception {
        Client client = signUp("+12125550101");

        // The server's handler changes state while holding this same lock, so the test thread
        // takes the lock before reading.
        synchronized (server.state) {
            assertTrue(server.state.users.containsKey(client.getUserId()));
        }
        // The stand-in answers 401 without the user's headers.
        assertFalse(FlypAPI.Companion.getInstance().checkResync(client.getUserId()).blockingGet().getResync());
    }

    @Test
    public void plansFetchedFillThePlanTable() throws Exception {
        class Plans extends Listener<List<SystemPlan>> implements GetSystemPlansRoutine.GetPlansListener {
            public void onPlansRetrieved(Call call, List<SystemPlan> plans) {
                set(plans);
            }
        }
        Plans plans = new Plans();
        // The routine fetches the plans and saves them through the PlanDAO passed in, which the
        // second assertion reads back.
        new GetSystemPlansRoutine(FlypApp.getInstance().getPlanDAO(), VolleyBackend.getInstance(), plans).run();

        // The count and the label for solo-ca-30 come from the server's seed plans, since the plan
        // route returns each seeded plan when no systemId is given.
        assertEquals(2, await(plans).size());
        assertEquals("Canada", FlypApp.getInstance().getPlanDAO().getPlanforId("solo-ca-30").getLabel());
    }

    @Test
    public void paidPersonaTextsANewContactThenDeletesTheConversation() throws Exception {
        // This test uses a different number from the first, because addUser hands back the
        // existing user for a number that has already signed up.
        signUp("+12125550102");
        FlypApp app = FlypApp.getInstance();
        VolleyBackend backend = VolleyBackend.getInstance();

        class Created extends Listener<Persona> implements CreatePersonaRoutine.CreatePersonaListener {
            public void createPersonaError(Call call) {
                connectionError(call, "");
            }

            public void personaCreated(Persona persona) {
                set(persona);
            }
        }
        Created created = new Created();
        // An empty number lets the server pick a free one in the plan's area code. The persona
        // comes back unpaid, inactive and expiring at its creation time.
        new CreatePersonaRoutine("", "solo-us-30", FlypApp.getAppContext(), backend, app.getPersonaDAO(),
                app.getGreetingDAO(), app.getPlanDAO(), null, created).run();
        Persona persona = await(created);
        assertEquals(persona.getNumber(), app.getPersonaDAO().getPersonaforId(persona.getId()).getNumber());
        // One greeting slot is expected for each greeting in the server's seed.
        assertEquals(5, app.getGreetingDAO().getGreetings(persona.getId()).size());
        // The server refuses to send a text with 402 while the persona is inactive or expired, so
        // the persona is marked paid before the contact and text steps.
        pay(persona.getId());

        Contact contact = new Contact();
        contact.setName("Ann");
        contact.setNumber("+12125550199");
        contact.setVisible(true);
        class Saved extends Listener<String> implements CreateUpdateContactRoutine.CreateContactListener {
            public void onContactCreatedUpdated(int status, String groupId, String contactId) {
                set(contactId);
            }

            public void onCreateUpdateContactError() {
                connectionError(Call.CREATE_CONTACT_GROUP, "");
            }
        }
        Saved saved = new Saved();
        // The server keeps a number that starts with "+" as "+" followed by its digits, and gives
        // the new contact's group a fresh id.
        new CreateUpdateContactRoutine(backend, new ArrayList<>(Collections.singletonList(contact)), app.getContactDAO(),
                persona.getId(), persona.getNumber(), "US", saved).run();
        String contactId = await(saved);
        assertEquals("Ann", app.getContactDAO().getContactforId(contactId).getName());

        class Sent extends Listener<Communication> implements TextMessageRoutine.TextMessageRoutineListener {
            public void onTextSent(int status, Communication comm) {
                set(comm);
            }
        }
        Sent sent = new Sent();
        // "Hi Ann" has no emoji or backslashes, so the server's unescaping of outbound text leaves
        // it as sent, and the content read back must match.
        new TextMessageRoutine(backend, persona.getId(), contactId, "+12125550199", persona.getNumber(), "Hi Ann",
                app.getPersonaDAO(), app.getCommContactDAO(), app.getContactDAO(), sent).run();
        assertEquals("Hi Ann", await(sent).getContent());

        class Feed extends Listener<List<Communication>> implements LoadContactFeedRoutine.LoadContactFeedRoutineListener {
            public void onContactFeedLoaded(int status, List<Communication> comms) {
                set(comms);
            }
        }
        Feed feed = new Feed();
        new LoadContactFeedRoutine(app.getPersonaDAO(), app.getContactDAO(), app.getCommContactDAO(), backend,
                persona.getId(), contactId, feed).run();
        // With a single message in the conversation, the first entry of the newest-first feed has
        // to be the text just sent.
        assertEquals(sent.get().getId(), await(feed).get(0).getId());

        class Deleted extends Listener<Integer> implements DeleteConversationRoutine.DeleteConversationListener {
            public void onConversationDeleted(int status) {
                set(status);
            }
        }
        Deleted deleted = new Deleted();
        new DeleteConversationRoutine(backend, persona.getId(), contactId, app.getCommContactDAO(),
                app.getCommGlobalDAO(), deleted).run();
        // The server deletes only this persona's comms with this contact; the persona has no other
        // conversation, so none of its comms should remain.
        assertEquals(1, (int) await(deleted));
        assertTrue(app.getCommContactDAO().getCommsForContact(contactId).isEmpty());
        synchronized (server.state) {
            assertTrue(server.state.comms.stream().noneMatch(c -> persona.getId().equals(c.get("personaId").getAsString())));
        }
    }

    /** A call that gets no answer (no connection, a timeout) reaches its listener as a failure. */
    @Test
    public void callsThatGetNoAnswerReachTheirListeners() throws Exception {
        // Saved so the finally block can restore it for later tests.
        String backendUrl = VolleyBackend.getBaseUrl();
        int closed;
        // Binding port 0 takes a free port, and closing the socket frees it again, so connections
        // to it should be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Each request below is made after this change, so it targets the closed port and gets no
        // connection.
        System.setProperty(VolleyBackend.URL_PROPERTY, "http://127.0.0.1:" + closed + "/api/v0/");
        AtomicReference<Call> text = new AtomicReference<>(), array = new AtomicReference<>(), object = new AtomicReference<>();
        AtomicReference<Integer> image = new AtomicReference<>();
        try {
            VolleyBackend.getInstance().getPlans(new StringHandler.StringListener() {
                public void onStringResponse(Call call, String response) {
                }

                public void onErrorResponse(Call call, String footer) {
                    text.set(call);
                }
            });
            VolleyBackend.getInstance().createUpdateContacts(new JsonArrayHandler.JsonArrayListener() {
                public void onJsonArrayResponse(Call call, JSONArray response) {
                }

                public void onErrorResponse(Call call, String footer) {
                    array.set(call);
                }
            }, "persona-1", "US", new ArrayList<>());
            // The image URL is built from the changed base URL too. BitmapHandler hands its id, 7,
            // to the error callback, so the result is checked by that id.
            VolleyBackend.getInstance().downloadImage(VolleyBackend.getBaseUrl() + "image/logo.png",
                    new BitmapHandler(7, new BitmapHandler.BitmapListener() {
                        public void onBitmapResponse(int id, Bitmap response) {
                        }

                        public void onErrorResponse(int id, VolleyError error) {
                            image.set(id);
                        }
                    }));
            // Each failure arrives through onErrorResponse with the Call of its request: GET_PLANS
            // for getPlans and CREATE_CONTACT_GROUP for the contact save.
            assertEquals(Call.GET_PLANS, await(text));
            assertEquals(Call.CREATE_CONTACT_GROUP, await(array));
            assertEquals(7, (int) await(image));
        } finally {
            System.setProperty(VolleyBackend.URL_PROPERTY, backendUrl);
        }
        // A timeout is fed to the handler directly, on this thread, instead of being waited for;
        // the handler must still pass its Call to the listener.
        new JsonObjectHandler(Call.GET_PLAN_DETAILS, new JsonObjectHandler.JsonObjectListener() {
            public void onJsonObjectResponse(Call call, JSONObject response) {
            }

            public void onErrorResponse(Call call, String footer) {
                object.set(call);
            }
        }).onErrorResponse(new TimeoutError());
        assertEquals(Call.GET_PLAN_DETAILS, object.get());
    }

    /** What a paid store purchase would leave on the server. */
    private static void pay(String personaId) {
        // Marks the persona active and moves its expiration 30 days ahead: 30 × 24 × 3600 × 1000 =
        // 2,592,000,000 ms. The 30L keeps the product in long arithmetic, since that value is
        // larger than the int maximum of 2,147,483,647.
        synchronized (server.state) {
            JsonObject p = server.state.personas.get(personaId);
            p.addProperty("inactive", false);
            p.addProperty("expiration", BackendServer.date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        }
    }
}
