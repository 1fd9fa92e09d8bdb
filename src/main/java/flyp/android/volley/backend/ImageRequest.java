/*
 * A Volley image request that attaches the app's identification headers to each bitmap download.
 * The header values are read from the Client when the request is built.
 */
package flyp.android.volley.backend;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;

import flyp.android.logging.Log;
import flyp.android.pojo.Client;

import java.util.HashMap;
import java.util.Map;

public class ImageRequest extends com.android.volley.toolbox.ImageRequest {
	private static final String TAG = "VolleyImageRequest";
	private Log log;
	private String userId;
	private String authToken;
	private String userAgent;

	public ImageRequest(String url, BitmapHandler handler, Client client) {
		// A max width and height of 0 make Volley decode the image at full size without
		// downscaling. RGB_565 stores 2 bytes per pixel and has no alpha. The same handler is
		// passed as both the success and the error listener.
		super(url, handler, 0, 0, ImageView.ScaleType.CENTER_CROP,
				Bitmap.Config.RGB_565, handler);
		log = Log.getInstance();
		userId = client.getUserId();
		authToken = client.getAuthToken();
		userAgent = client.getUserAgent();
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

}
