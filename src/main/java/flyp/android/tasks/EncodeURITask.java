package flyp.android.tasks;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * Turns a voicemail's content (the recording's URL as the server gives it) into a Uri a player can
 * open: characters a URL may not hold are escaped. Null when there is no URL.
 */
public class EncodeURITask extends AsyncTask<Void, Void, Uri> {
    private static final String ALLOWED = ":/?#[]@!$&'()*+,;=%-._~";

    private String content;
    private EncodeURIListener listener;

    public interface EncodeURIListener {
        void onURIEncoded(Uri uri);
    }

    public EncodeURITask(String content, EncodeURIListener listener) {
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected Uri doInBackground(Void... voids) {
        if (content == null || content.trim().isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(Uri.encode(content.trim(), ALLOWED));
        return uri.getScheme() == null ? null : uri;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        listener.onURIEncoded(uri);
    }
}
