package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import flyp.android.FlypApp;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.persona.FetchPersonasRoutine;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the settings tests add to PaidNumber: the numbers fetched in full (greetings too), and
 * named networks.
 */
final class Numbers {
    private Numbers() {
    }

    /** Fetches the user's numbers with their greetings and contacts, as a resync does. */
    static void fetch() throws Exception {
        final boolean[] done = {false};
        FlypApp app = FlypApp.getInstance();
        new FetchPersonasRoutine(VolleyBackend.getInstance(), app.getPlanDAO(), app.getPersonaDAO(), app.getGreetingDAO(),
                app.getContactDAO(), FileUtil.getInstance(), new FetchPersonasRoutine.FetchPersonaListener() {
            public void onPersonasFetched(boolean success) {
                done[0] = success;
            }

            public void connectionError(Call call, String message) {
                throw new AssertionError(message);
            }
        }).run();
        waitFor(() -> done[0]);
    }

    /** Robolectric's networks have no type name, which NetworkManager reads; its default one is connected. */
    static void nameNetworks() {
        ConnectivityManager cm = (ConnectivityManager) FlypApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }
}
