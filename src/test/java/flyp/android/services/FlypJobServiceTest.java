/*
 * Checks that FlypJobService's FCM sync sends the device token to the test backend once and marks
 * that in Prefs. Clearing the flag must make the next sync send it again. A refused upload must
 * leave the flag false, raise nothing through RxJava's global error handler and be sent by the
 * next sync. sync() runs the job and polls the flag, and tokens() reads what the backend stored
 * for the user.
 */
package flyp.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import flyp.android.TestBackend;
import flyp.android.pojo.Client;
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
		// The second run finds the flag already set, so the backend holds the token once.
		sync();
		assertEquals(Collections.singletonList(token), tokens(server, userId));

		// what each start-up does (ExistingUserInteractor)
		new Prefs(RuntimeEnvironment.getApplication()).setFcmTokenSent(false);
		sync();
		// With the flag cleared the same token is sent again, and the backend keeps both entries.
		assertEquals(Arrays.asList(token, token), tokens(server, userId));
	}

	/** An upload the backend refuses reaches no crash handler and leaves the token for a later sync. */
	@Test
	public void aRefusedUploadIsTriedAgainByTheNextSync() throws Exception {
		BackendServer server = TestBackend.get();
		String userId = TestBackend.signIn("+12125550178");
		// The valid auth token, kept so the finally block can restore it before the later sync.
		String token = Client.getInstance().getAuthToken();
		AtomicReference<Throwable> uncaught = new AtomicReference<>();
		// Errors no subscriber handles are caught here instead of going to the default handler, so
		// the test can assert there were none.
		RxJavaPlugins.setErrorHandler(uncaught::set);
		// An auth token the backend does not know, so the upload is refused.
		Client.getInstance().setAuthToken("stale");
		try {
			Robolectric.buildService(FlypJobService.class).create().get()
					.onHandleWork(new Intent(FlypJobService.Companion.getACTION_SYNC_FCM()));
			// Waits up to about a second (100 polls of 10 ms) for an error to surface, stopping
			// early if one does.
			for (int i = 0; i < 100 && uncaught.get() == null; i++) Thread.sleep(10);
			assertNull(uncaught.get());
			// The flag stays false, so the token is still due for the next sync.
			assertFalse(new Prefs(RuntimeEnvironment.getApplication()).getFcmTokenSent());
		} finally {
			// Restores RxJava's default error handling and the real auth token even when an
			// assertion fails.
			RxJavaPlugins.setErrorHandler(null);
			Client.getInstance().setAuthToken(token);
		}
		sync();
		// Only the retried upload reached the backend: one token in the list.
		assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()), tokens(server, userId));
	}

	/** Runs the sync job and waits for the flag the answer sets. */
	private static void sync() throws InterruptedException {
		FlypJobService service = Robolectric.buildService(FlypJobService.class).create().get();
		service.onHandleWork(new Intent(FlypJobService.Companion.getACTION_SYNC_FCM()));
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		// Up to 500 polls of 10 ms, about five seconds, for the backend's answer to set the flag.
		for (int i = 0; i < 500 && !prefs.getFcmTokenSent(); i++) Thread.sleep(10);
		assertEquals(true, prefs.getFcmTokenSent());
	}

	private static List<String> tokens(BackendServer server, String userId) {
		// The token lists belong to the shared backend state, so they are read under its lock.
		synchronized (server.state) {
			return server.state.deviceTokens.get(userId);
		}
	}
}
