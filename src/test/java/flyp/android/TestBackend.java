package flyp.android;

import java.io.IOException;

import flyp.android.pojo.Client;
import flyp.android.volley.backend.VolleyBackend;
import flyp.backend.BackendServer;

/**
 * One backend stand-in for all tests of a run: FlypAPI reads the backend URL only once.
 */
public final class TestBackend {

	private static BackendServer server;

	public static synchronized BackendServer get() throws IOException {
		if (server == null) {
			server = new BackendServer(0).start();
			System.setProperty(VolleyBackend.URL_PROPERTY, server.getBaseUrl());
		}
		return server;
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
