package flyp.android;

import java.io.IOException;

import flyp.android.pojo.Client;
import flyp.backend.BackendServer;

/**
 * One backend stand-in for all tests of a run: FlypAPI reads the backend URL only once.
 */
public final class TestBackend {

	public static BackendServer get() throws IOException {
		return StandIn.server();
	}

	/** A user known to the stand-in, signed in on the client; returns its id. */
	public static String signIn(String number) throws IOException {
		BackendServer s = get();
		synchronized (s.state) {
			String userId = s.state.addUser(number).get("userId").getAsString();
			Client.getInstance().setUserId(userId);
			Client.getInstance().setAuthToken(s.state.issueToken(userId));
			return userId;
		}
	}
}
