package flyp.android.util.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the backend's date strings (ISO 8601, UTC when no zone is given) and formats them for
 * display in the device's time zone.
 */
public class DateTimeUtil {
    private static final DateTimeUtil instance = new DateTimeUtil();
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

    public static DateTimeUtil getInstance() {
        return instance;
    }

    /**
     * Null when the string is null or in none of the known forms.
     */
    public Date parse(String date) {
        if (date == null) return null;
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(date);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * A trial ends within days, so its expiry shows the time as well, e.g. "May 3, 2019 4:05 PM".
     */
    public String formatTrialTimestamp(String date) {
        return format(date, "MMM d, yyyy h:mm a");
    }

    /**
     * The day only, e.g. "May 3, 2019".
     */
    public String formatTimestamp(String date) {
        return format(date, "MMM d, yyyy");
    }

    private String format(String date, String pattern) {
        Date d = parse(date);
        return d == null ? date : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }
}
