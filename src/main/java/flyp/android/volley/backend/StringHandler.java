/*
 * Passes Volley's outcome for a string request to a StringListener, keyed by the Call that made
 * it. A success delivers the raw response text. A failure delivers only a footer computed from the
 * Date and X-Android-Response-Source headers of the error response, or the empty string when none
 * can be made.
 */
package flyp.android.volley.backend;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import flyp.android.logging.Log;
import flyp.android.util.text.ErrorUtil;

import java.util.Map;

public class StringHandler implements Response.Listener<String>, Response.ErrorListener {
	private static final String TAG = "StringHandler";
	private Log log;
	private Call call;
	private StringListener listener;

	/**
	 * Exposes which Call this handler was built for.
	 */
	public Call getCall() {
		return call;
	}

	public StringHandler(Call call, StringListener listener) {
		this.call = call;
		this.listener = listener;
		log = Log.getInstance();
	}

	@Override
	public void onResponse(String response) {
		try {
			log.d(TAG, call + " Response: " + response);
		} catch (Throwable e) {
		}

		if (listener != null)
			listener.onStringResponse(call, response);

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors without a response (a timeout, no connection) reach the listener with an empty
		// footer.
		String footer = "";
		if (error != null && error.networkResponse != null
				&& error.networkResponse.data != null) {
			// Logging and footer building are guarded separately, so an exception in either one
			// still lets the listener be told.
			try {
				log.d(TAG, call + " Error: "
						+ new String(error.networkResponse.data));
			} catch (Throwable t) {
				log.e(t);
			}
			try {
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null) {
					Map<String, String> headers = networkResponse.headers;
					if (headers != null) {
						// Absent headers are passed to getFooter as null. An exception from
						// getFooter leaves the footer empty.
						footer = ErrorUtil.getFooter(
								headers.get("Date"),
								headers.get("X-Android-Response-Source"));
					}
				}
			} catch (Throwable t) {
				log.e(t);
			}
		}
		if (listener != null)
			listener.onErrorResponse(call, footer);
	}

	public interface StringListener {
		void onStringResponse(Call call, String response);

		void onErrorResponse(Call call, String footer);
	}

}
