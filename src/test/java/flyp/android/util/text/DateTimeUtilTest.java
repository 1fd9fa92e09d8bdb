/*
 * Checks that DateTimeUtil reads backend date strings into epoch milliseconds and formats expiry
 * dates in the device's default zone and locale. Parsing accepts several ISO-style forms and
 * returns null for null or unreadable text; formatting passes unreadable text through unchanged.
 */
package flyp.android.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtilTest {
    private final DateTimeUtil util = DateTimeUtil.getInstance();

    @Test
    public void parsesTheBackendsDatesToTheFeedsTimestamps() {
        // 2019-05-03T16:05:00Z is 1556899500000 ms
        assertEquals(1556899500000L, util.parse("2019-05-03T16:05:00Z").getTime());
        assertEquals(1556899500123L, util.parse("2019-05-03T16:05:00.123Z").getTime());
        assertEquals(1556899500000L, util.parse("2019-05-03T18:05:00+02:00").getTime());
        // A space instead of T and no zone is expected to read as UTC, giving the same instant as
        // the Z form.
        assertEquals(1556899500000L, util.parse("2019-05-03 16:05:00").getTime());
        assertNull(util.parse("yesterday"));
        assertNull(util.parse(null));
    }

    @Test
    public void formatsExpiryInTheDevicesZone() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Locale.setDefault(Locale.US);
            // 01:00 UTC on May 4 is 21:00 on May 3 in New York, which is UTC-4 in May, so the
            // local date is shown.
            assertEquals("May 3, 2019", util.formatTimestamp("2019-05-04T01:00:00Z"));
            // 16:05 UTC is 12:05 PM in New York.
            assertEquals("May 3, 2019 12:05 PM", util.formatTrialTimestamp("2019-05-03T16:05:00Z"));
            // Text that cannot be read as a date comes back as given.
            assertEquals("soon", util.formatTimestamp("soon"));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
