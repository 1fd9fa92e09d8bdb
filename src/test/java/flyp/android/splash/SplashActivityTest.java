package flyp.android.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import flyp.android.Driver;
import flyp.android.activities.MainActivity;
import flyp.android.activities.OnboardActivity;
import flyp.android.activities.ResendValidationActivity;
import flyp.android.activities.ValidateActivity;
import flyp.android.models.GlobalFeed;
import flyp.android.pojo.Client;
import flyp.android.util.Prefs;
import flyp.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void newDevice() throws Exception {
        Driver.backend();
        Driver.newDevice();
    }

    private String screenAfterSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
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
        Client.getInstance().setUserId(server.state.addUser("+12015550140").get("userId").getAsString());
        server.state.tokens.put("returning", Client.getInstance().getUserId());
        Client.getInstance().setAuthToken("returning");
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
        prefs.setValidationTime(System.currentTimeMillis() - 4 * 60 * 1000);
        assertEquals(ValidateActivity.class.getName(), screenAfterSplash());
        prefs.setValidationTime(System.currentTimeMillis() - 5 * 60 * 1000);
        assertEquals(ResendValidationActivity.class.getName(), screenAfterSplash());
    }
}
