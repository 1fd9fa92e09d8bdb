package flyp.android.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flyp.android.TestBackend;
import flyp.android.util.Prefs;
import flyp.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FlypJobServiceTest {

	@Test
	public void tokenReachesTheBackendOnceUntilStartUpClearsTheFlag() throws Exception {
		BackendServer server = TestBackend.get();
		String userId = TestBackend.signIn("+12125550177");
		String token = FirebaseInstanceId.getInstance().getToken();

		sync();
		sync();
		assertEquals(Collections.singletonList(token), tokens(server, userId));

		// what each start-up does (ExistingUserInteractor)
		new Prefs(RuntimeEnvironment.getApplication()).setFcmTokenSent(false);
		sync();
		assertEquals(Arrays.asList(token, token), tokens(server, userId));
	}

	/** Runs the sync job and waits for the flag the answer sets. */
	private static void sync() throws InterruptedException {
		FlypJobService service = Robolectric.buildService(FlypJobService.class).create().get();
		service.onHandleWork(new Intent(FlypJobService.Companion.getACTION_SYNC_FCM()));
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 500 && !prefs.getFcmTokenSent(); i++) Thread.sleep(10);
		assertEquals(true, prefs.getFcmTokenSent());
	}

	private static List<String> tokens(BackendServer server, String userId) {
		synchronized (server.state) {
			return server.state.deviceTokens.get(userId);
		}
	}
}
