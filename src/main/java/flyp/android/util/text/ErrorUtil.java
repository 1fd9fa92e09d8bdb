package flyp.android.util.text;

/**
 * Footer added to server error messages: the reply's Date and response-source headers (the
 * latter holds the HTTP status, e.g. "NETWORK 404"), so a user's report can be matched to it.
 */
public class ErrorUtil {

    public static String getFooter(String dateHeader, String responseSourceHeader) {
        StringBuilder footer = new StringBuilder();
        if (dateHeader != null) footer.append("\n").append(dateHeader);
        if (responseSourceHeader != null) footer.append("\n").append(responseSourceHeader);
        return footer.toString();
    }
}
