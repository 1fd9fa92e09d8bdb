/*
 * Starts SplashActivity on a new device against the test backend and checks where start-up leads.
 * A first launch reaches onboarding and a signed-in user reaches the main screen. A pending PIN
 * leads to one of two PIN screens, depending on how long ago it was asked for. A splash that is
 * left and resumed opens one screen only, and a backend minimum above this build brings an upgrade
 * message. Two tests also start the older activities.SplashActivity and read the dialog it shows.
 * seed() changes the backend's start-up answers, and the @After method puts minVersion and
 * ipCountry back.
 */
package flyp.android.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import flyp.android.Driver;
import flyp.android.R;
import flyp.android.activities.MainActivity;
import flyp.android.activities.OnboardActivity;
import flyp.android.activities.ResendValidationActivity;
import flyp.android.activities.ValidateActivity;
import flyp.android.models.GlobalFeed;
import flyp.android.pojo.Client;
import flyp.android.util.Prefs;
import flyp.backend.BackendServer;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void newDevice() throws Exception {
        // Gives each test the backend and a new device; the first-launch test relies on this to
        // reach onboarding.
        Driver.backend();
        Driver.newDevice();
    }

    /** Changes one of the stand-in's start-up answers. */
    private static void seed(String key, String value) throws IOException {
        BackendServer server = Driver.backend();
        synchronized (server.state) {
            // The seed object is part of the shared backend state, hence the lock.
            server.state.seed.addProperty(key, value);
        }
    }

    @After
    public void seedAsGiven() throws Exception {
        // Put back after every test, so a changed answer does not carry into the next one.
        seed("minVersion", "2.4.6");
        seed("ipCountry", "US");
    }

    /** The older splash, started: the dialog it shows once its checks are answered. */
    private static Dialog olderSplashsDialog() throws InterruptedException {
        Robolectric.buildActivity(flyp.android.activities.SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // its timer
        // The checks are answered by the backend, so the dialog is polled for until it shows.
        Driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String screenAfterSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The class name of the screen Driver reports as started next is what the tests compare.
        return Driver.nextScreen().getComponent().getClassName();
    }

    @Test
    public void aFirstLaunchReachesOnboarding() throws Exception {
        assertEquals(OnboardActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void aReturningUsersStartUpEndsOpeningTheMainScreen() throws Exception {
        // a user of the backend, signed in on this device
        BackendServer server = Driver.backend();
        // addUser returns the new user as JSON, and its userId becomes this device's signed-in
        // user.
        Client.getInstance().setUserId(server.state.addUser("+12015550140").get("userId").getAsString());
        // The backend maps the auth token "returning" to that user, so the app's requests count as
        // theirs.
        server.state.tokens.put("returning", Client.getInstance().getUserId());
        Client.getInstance().setAuthToken("returning");
        // Cleared first, so the check at the end shows that start-up set it again.
        GlobalFeed.getInstance().toggleResync(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = Driver.nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // its numbers were saved afresh, so the conversation list loads again
        assertTrue(GlobalFeed.getInstance().isResyncNeeded());
    }

    @Test
    public void aPinRequestedUnderFiveMinutesAgoIsAwaitedOlderOnesOfferAResend() throws Exception {
        Client.getInstance().setValidationCode("token");
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // A PIN asked for 4 minutes ago is inside the five-minute window, so the splash waits for
        // it on ValidateActivity.
        prefs.setValidationTime(System.currentTimeMillis() - 4 * 60 * 1000);
        assertEquals(ValidateActivity.class.getName(), screenAfterSplash());
        // At 5 minutes, or slightly more by the time the splash checks, the request counts as old
        // and a resend is offered.
        prefs.setValidationTime(System.currentTimeMillis() - 5 * 60 * 1000);
        assertEquals(ResendValidationActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void aSplashLeftAndReturnedToOpensTheNextScreenOnce() throws Exception {
        // Paused, stopped and brought back before moving on, the splash must still start exactly
        // one next screen.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().restart().start().resume();
        assertEquals(OnboardActivity.class.getName(), Driver.nextScreen().getComponent().getClassName());
        // A second of main-thread time lets any delayed start run; none may follow the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aVersionBelowTheServersMinimumIsAskedToUpgrade() throws Exception {
        // Above this build's 2.4.6, so both splashes must ask for an upgrade.
        seed("minVersion", "2.5.0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The message shows in a Snackbar once the check is answered, so the test polls until its
        // text view exists.
        Driver.waitFor(() -> splash.findViewById(R.id.snackbar_text) != null);
        // The message names the backend's minimum version.
        assertEquals("Please upgrade to the latest version (2.5.0).", ((TextView) splash.findViewById(R.id.snackbar_text)).getText().toString());
        // the older splash too
        assertEquals("Upgrade required", ((TextView) olderSplashsDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void theOlderSplashTellsOfAFailedCheck() throws Exception {
        seed("ipCountry", "ZZ"); // the stand-in knows no such country: the look-up fails
        assertEquals("Server Error", ((TextView) olderSplashsDialog().findViewById(R.id.alertTitle)).getText().toString());
    }
}
