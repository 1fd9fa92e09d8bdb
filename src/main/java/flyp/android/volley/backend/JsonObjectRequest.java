/*
 * A Volley JSON object request that adds the app's user, auth and platform headers, read from the
 * Client when the request is built.
 */
package flyp.android.volley.backend;

import com.android.volley.AuthFailureError;

import flyp.android.logging.Log;
import flyp.android.pojo.Client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {
	private static final String TAG = "JsonObjectRequest";
	private Log log;
	private String userId;
	private String authToken;
	private String userAgent;

	public JsonObjectRequest(String url, JSONObject jsonRequest,
			JsonObjectHandler handler, Client client) {
		// With no method argument, Volley's constructor sends a POST when jsonRequest is non-null
		// and a GET when it is null. So the body decides the method here, and
		// Endpoints.getCallMethod is not consulted.
		super(url, jsonRequest, handler, handler);
		log = Log.getInstance();
		authToken = client.getAuthToken();
		userAgent = client.getUserAgent();
		userId = client.getUserId();

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		// The user and token headers are sent only when the Client supplied them.
		if (userId != null)
			headers.put("X-Flyp-User-ID", userId);

		if (authToken != null)
			headers.put("X-Flyp-Auth-Token", authToken);

		headers.put("X-Flyp-Device-Platform", "android");

		headers.put("user-agent", userAgent);
		log.d(TAG, " URL: " + this.getUrl() + " CONTENTTYPE: "
				+ this.getBodyContentType() + " METHOD: " + this.getMethod());
		return headers;
	}

}
