package flyp.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.facebook.internal.FacebookInitProvider;

import flyp.android.activities.SetupActivity;
import flyp.android.pojo.Client;
import flyp.android.storage.ClientDAO;
import flyp.backend.BackendServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the sign-up tests share: the backend stand-in (one per run: FlypAPI keeps the URL it was
 * built with), a device not signed up yet, and waiting for answers as the user waits.
 */
public final class Driver {
    public static BackendServer backend() throws IOException {
        return TestBackend.get();
    }

    /**
     * The app's singletons outlive a test: sign the client out. Starts the manifest's Facebook
     * provider, as Android does at launch.
     */
    public static void newDevice() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Client client = Client.getInstance();
        client.setUserId(null);
        client.setAuthToken(null);
        client.setValidationCode(null);
        new ClientDAO().updateClient(client);
    }

    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** What the home screen's icon sends. */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("flyp.android");
    }

    /** From the launcher, through start-up and Sign In, to the number entry. */
    public static SetupActivity setupScreen() throws Exception {
        open(launcher());
        open(nextScreen()).findViewById(R.id.onboard_sign_in).performClick();
        SetupActivity setup = (SetupActivity) open(nextScreen());
        shadowOf(Looper.getMainLooper()).idle(); // the country shown is chosen
        return setup;
    }

    /** A number (national, in the US) typed and verified. */
    public static void verify(SetupActivity setup, String number) {
        ((EditText) setup.findViewById(R.id.setup_mdn)).setText(number);
        setup.findViewById(R.id.setup_verify).performClick();
    }

    /** The number entered and confirmed: returns the screen then opened. */
    public static Intent requestPin(String number) throws Exception {
        verify(setupScreen(), number);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return nextScreen();
    }

    /** Runs the main thread until the condition holds, as answers arrive (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next screen opened. */
    public static Intent nextScreen() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
