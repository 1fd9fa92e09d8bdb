/*
 * A Volley request whose reply is read as a string but whose body is a JSON object of parameters,
 * sent with the app's identification headers from the Client. The params object defaults to empty,
 * so a request made without params sends the body {}. Together, getBody and getBodyContentType
 * make the body JSON rather than Volley's form encoding.
 */
package flyp.android.volley.backend;

import com.android.volley.AuthFailureError;

import flyp.android.logging.Log;
import flyp.android.pojo.Client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringRequest extends com.android.volley.toolbox.StringRequest {
	private static final String TAG = "VolleyStringRequest";
	private Log log;
	private String userId;
	private String authToken;
	private String userAgent;
	private JSONObject params;

	public StringRequest(int method, String url, StringHandler handler,
			Client client) {
		super(method, url, handler, handler);
		params = new JSONObject();
		log = Log.getInstance();
		authToken = client.getAuthToken();
		userAgent = client.getUserAgent();
		userId = client.getUserId();

	}

	public StringRequest(int method, String url, StringHandler handler,
			Client client, JSONObject params) {
		super(method, url, handler, handler);
		// A null params argument keeps the empty object, so getBody never sees null.
		this.params = new JSONObject();
		log = Log.getInstance();
		authToken = client.getAuthToken();
		userAgent = client.getUserAgent();
		userId = client.getUserId();
		if (params != null)
			this.params = params;

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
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

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Encodes with String.getBytes, which uses the platform default charset.
		return params.toString().getBytes();
	}

	@Override
	protected Map<String, String> getParams() {
		try {
			return toMap(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Flattens only the top level: each value becomes its String.valueOf, so {"a":1,"b":{"c":2}}
	 * gives a="1" and b="{\"c\":2}". Key order follows JSONObject.keys().
	 */
	private static Map<String, String> toMap(JSONObject object)
			throws JSONException {
		Map<String, String> map = new HashMap<String, String>();

		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, String.valueOf(object.get(key)));
		}
		return map;
	}

	@Override
	public String getBodyContentType() {
		// Declares the body as JSON, matching the serialized params that getBody sends.
		return "application/json";
	}

}
