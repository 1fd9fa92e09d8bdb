/*
 * Adapts Volley's success and error callbacks for a bitmap download into one BitmapListener. Each
 * result is tagged with the int id given at construction, so one listener serving several
 * downloads can tell them apart. Both callbacks log first and then forward; with a null listener
 * they only log.
 */
package flyp.android.volley.backend;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import flyp.android.logging.Log;

public class BitmapHandler implements Response.Listener<Bitmap>, Response.ErrorListener {
	private static final String TAG = "BitmapHandler";
	private Log log;
	private BitmapListener listener;
	private int id;

	public BitmapHandler(int id, BitmapListener listener) {
		this.id = id;
		this.listener = listener;
		log = Log.getInstance();
		log.d(TAG, "task: " + id + " running");
	}

	@Override
	public void onResponse(Bitmap bitmap) {
		// Logging sits in its own catch-all, so a failure while logging never keeps the bitmap
		// from reaching the listener.
		try {
			log.d(TAG, "task: " + id + " Image Response: " + bitmap);
		} catch (Throwable e) {
		}

		if (listener != null)
			listener.onBitmapResponse(id, bitmap);

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors without a response body (a timeout, no connection) reach the listener too.
		if (error != null && error.networkResponse != null
				&& error.networkResponse.data != null) {
			try {
				log.d(TAG, "task: " + id + "Image Error: "
						+ new String(error.networkResponse.data));
			} catch (Throwable t) {
			}
		}
		if (listener != null)
			listener.onErrorResponse(id, error);
	}

	public interface BitmapListener {
		void onBitmapResponse(int id, Bitmap response);

		void onErrorResponse(int id, VolleyError error);
	}
}
