/*
 * A Volley JSON array request where the caller chooses the HTTP method. It adds the app's user,
 * auth and platform headers, captured from the Client at construction.
 */
package flyp.android.volley.backend;

import com.android.volley.AuthFailureError;

import flyp.android.logging.Log;
import flyp.android.pojo.Client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class JsonArrayRequest extends com.android.volley.toolbox.JsonArrayRequest {
	private static final String TAG = "JsonArrayRequest";
	private Log log;
	private String userId;
	private String authToken;
	private String userAgent;

	public JsonArrayRequest(int method, String url, JSONArray jsonRequest,
			JsonArrayHandler handler, Client client) {
		// One JsonArrayHandler serves as both the success and the error listener, so its Call tag
		// is attached to either outcome.
		super(method, url, jsonRequest, handler, handler);
		log = Log.getInstance();
		userId = client.getUserId();
		authToken = client.getAuthToken();
		userAgent = client.getUserAgent();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		// The user ID and auth token headers are left out when the Client had none; the platform
		// and user-agent headers are always set.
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
