package flyp.android.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import flyp.backend.BackendServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class BackendSignUpTest {

	private final BackendServer server = new BackendServer(0).start();

	public BackendSignUpTest() throws IOException {
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void pinFromTextSignsUpAndItsTokenIsAccepted() throws IOException {
		String number = "+12125550123";
		JsonObject request = post("validate/request", "{\"number\":\"" + number + "\",\"ipCountryCode\":\"US\"}", 200);
		String token = request.get("validationToken").getAsString();
		post("validate/complete", "{\"validationToken\":\"" + token + "\",\"pin\":\"wrong\",\"number\":\"" + number + "\"}", 401);

		JsonObject user = post("validate/complete", "{\"validationToken\":\"" + token + "\",\"pin\":\""
				+ server.pin(number) + "\",\"number\":\"" + number + "\"}", 200);

		HttpURLConnection c = open("user/" + user.get("userId").getAsString() + "/resynch?overrideResynch=true");
		c.setRequestProperty("X-Flyp-User-ID", user.get("userId").getAsString());
		c.setRequestProperty("X-Flyp-Auth-Token", user.get("authToken").getAsString());
		assertEquals(200, c.getResponseCode());
		assertEquals(401, open("user/" + user.get("userId").getAsString() + "/persona").getResponseCode());
	}

	private HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
	}

	private JsonObject post(String path, String body, int status) throws IOException {
		HttpURLConnection c = open(path);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(status, c.getResponseCode());
		return new JsonParser().parse(new String((status < 400 ? c.getInputStream() : c.getErrorStream())
				.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
