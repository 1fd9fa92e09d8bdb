package flyp.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;

import flyp.android.Driver;
import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.pojo.Client;
import flyp.android.pojo.Country;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.volley.backend.JsonParser;
import flyp.backend.BackendServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the plan and payment tests share: a user signed in on the stand-in, the plans it serves,
 * a persona made for one of them, and the text of the dialog on screen.
 */
final class PlanScreens {
    private static int users;

    static String signIn() throws IOException, ReflectiveOperationException {
        // the platform starts this provider with the app's process; Robolectric only on demand
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        PaidNumber.useThisTestsApp();
        BackendServer s = Driver.backend();
        String uid = s.state.addUser("+1646555" + (1000 + users++)).get("userId").getAsString();
        Client.getInstance().setUserId(uid);
        Client.getInstance().setAuthToken(s.state.issueToken(uid));
        // as the splash leaves it
        String countries = new com.google.gson.JsonParser().parse(get("countries/supported")).getAsJsonObject().get("countries").toString();
        Client.getInstance().setSupportedCountries(JsonParser.getList(countries, Country.class));
        return uid;
    }

    static SystemPlan plan(String id) throws IOException {
        List<SystemPlan> plans = JsonParser.getList(get("plan?systemId=solo"), SystemPlan.class);
        FlypApp.getInstance().getPlanDAO().save(plans);
        for (SystemPlan plan : plans) if (plan.getSystemPlanId().equals(id)) return plan;
        throw new AssertionError(id);
    }

    private static String get(String path) throws IOException {
        try (InputStream in = new URL(Driver.backend().getBaseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A persona the stand-in made on the plan (unpaid, as made), kept on the device as the app keeps it. */
    static Persona persona(String uid, String planId) throws IOException {
        plan(planId);
        JsonObject made = Driver.backend().state.createPersona(uid, planId, "");
        Persona persona = JsonParser.getObject(made.toString(), Persona.class);
        FlypApp.getInstance().getPersonaDAO().create(persona);
        return persona;
    }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** The body of a generic dialog, or the message of an alert. */
    static String text(Dialog d) {
        TextView body = (TextView) d.findViewById(R.id.dialog_generic_text);
        return (body != null ? body : (TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
