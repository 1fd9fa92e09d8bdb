package flyp.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.TestBackend;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.persona.FetchPersonasRoutine;
import flyp.android.volley.routines.purchase.GetSystemPlansRoutine;
import flyp.backend.BackendServer;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A signed-in user with a paid number on the backend stand-in, fetched into the app as at start-up.
 */
class PaidNumber {
    final BackendServer server;
    final String userId;

    PaidNumber(String userNumber) throws Exception {
        nameNetworks();
        server = TestBackend.get();
        userId = TestBackend.signIn(userNumber);
        FlypApp app = FlypApp.getInstance();
        Fetch plans = new Fetch();
        new GetSystemPlansRoutine(app.getPlanDAO(), VolleyBackend.getInstance(), plans).run();
        until(plans::done);
        addPaidPersona();
        refresh();
    }

    /** Names the device's networks (Robolectric's have no type name), whose default one is connected. */
    static void nameNetworks() {
        ConnectivityManager cm = (ConnectivityManager) FlypApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** A paid number on the stand-in only; returns its id. */
    String addPaidPersona() {
        synchronized (server.state) {
            JsonObject p = server.state.createPersona(userId, "solo-us-30", "");
            p.addProperty("inactive", false);
            p.addProperty("subscriptionId", "sub-" + p.get("id").getAsString());
            p.addProperty("expiration", BackendServer.date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
            return p.get("id").getAsString();
        }
    }

    /** Fetches the user's numbers into the app. */
    void refresh() throws Exception {
        FlypApp app = FlypApp.getInstance();
        Fetch fetch = new Fetch();
        new FetchPersonasRoutine(VolleyBackend.getInstance(), app.getPlanDAO(), app.getPersonaDAO(), app.getGreetingDAO(),
                app.getContactDAO(), FileUtil.getInstance(), fetch).run();
        until(fetch::done);
    }

    Persona persona() {
        return FlypApp.getInstance().getPersonaDAO().getAllPersonas().get(0);
    }

    JsonObject onServer(String personaId) {
        synchronized (server.state) {
            return server.state.personas.get(personaId).deepCopy();
        }
    }

    /** Runs the main looper until the condition holds (answers arrive from the network threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    private static class Fetch implements FetchPersonasRoutine.FetchPersonaListener, GetSystemPlansRoutine.GetPlansListener {
        volatile boolean done;

        boolean done() {
            return done;
        }

        public void onPersonasFetched(boolean success) {
            done = success;
        }

        public void onPlansRetrieved(Call call, List<SystemPlan> plans) {
            done = true;
        }

        public void connectionError(Call call, String message) {
            throw new AssertionError(call + " failed " + message);
        }
    }
}
