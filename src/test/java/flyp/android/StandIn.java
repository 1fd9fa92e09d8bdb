package flyp.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import flyp.android.pojo.Client;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.persona.FetchPersonasRoutine;
import flyp.android.volley.routines.purchase.GetSystemPlansRoutine;
import flyp.backend.BackendServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in for tests that drive screens: one server for the test run, and a signed-in
 * user whose paid number the app has synced with its own routines.
 */
public final class StandIn {
    private static BackendServer server;
    private static int users;

    public static synchronized BackendServer server() throws IOException {
        if (server == null) server = new BackendServer(0).start();
        System.setProperty(VolleyBackend.URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Signs a new user in with a number on the plan, paid until expiresInDays from now (negative:
     * expired), with a saved contact, then syncs plans and personas into the app.
     */
    public static Persona paidPersona(String planId, long expiresInDays, String contactName, String contactNumber)
            throws Exception {
        BackendServer s = server();
        String pid;
        synchronized (s.state) {
            String uid = s.state.addUser("+1212555" + String.format("%04d", ++users)).get("userId").getAsString();
            Client.getInstance().setUserId(uid);
            Client.getInstance().setAuthToken(s.state.issueToken(uid));
            JsonObject p = s.state.createPersona(uid, planId, "");
            p.addProperty("name", "Work");
            p.addProperty("inactive", expiresInDays < 0);
            p.addProperty("expiration", BackendServer.date(System.currentTimeMillis() + expiresInDays * 86400000L));
            pid = p.get("id").getAsString();
            if (contactName != null) {
                JsonObject c = s.state.contactFor(pid, contactNumber);
                c.addProperty("name", contactName);
                c.addProperty("visible", true);
            }
        }
        FlypApp app = FlypApp.getInstance();
        AtomicBoolean plans = new AtomicBoolean(), personas = new AtomicBoolean();
        class Sync implements GetSystemPlansRoutine.GetPlansListener, FetchPersonasRoutine.FetchPersonaListener {
            public void onPlansRetrieved(Call call, List<SystemPlan> list) {
                plans.set(true);
            }

            public void onPersonasFetched(boolean success) {
                personas.set(success);
            }

            public void connectionError(Call call, String message) {
                throw new AssertionError(call + " failed " + message);
            }
        }
        Sync sync = new Sync();
        new GetSystemPlansRoutine(app.getPlanDAO(), VolleyBackend.getInstance(), sync).run();
        await(plans::get);
        new FetchPersonasRoutine(VolleyBackend.getInstance(), app.getPlanDAO(), app.getPersonaDAO(), app.getGreetingDAO(),
                app.getContactDAO(), FileUtil.getInstance(), sync).run();
        await(personas::get);
        return app.getPersonaDAO().getPersonaforId(pid);
    }
}
