/*
 * Checks MDNUtil's phone number validation against a region and its conversions between E.164,
 * national and international forms. Text that is not a number is returned unchanged by
 * formatInternational.
 */
package flyp.android.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MDNUtilTest {
    private final MDNUtil mdn = MDNUtil.getInstance();

    @Test
    public void validatesNumbersForTheirCountry() {
        assertTrue(mdn.isValidNumber("US", "(650) 253-0000"));
        // A seven-digit number without an area code is not a valid US number.
        assertFalse(mdn.isValidNumber("US", "555-0100"));
        // a valid Mexican number is not a US one
        assertTrue(mdn.isValidNumber("MX", "+52 55 1234 5678"));
        // The +52 prefix places this number in another country, so it fails for US even though it
        // is valid for MX.
        assertFalse(mdn.isValidNumber("US", "+52 55 1234 5678"));
        assertFalse(mdn.isValidNumber("US", null));
    }

    @Test
    public void formatsNumbers() {
        assertEquals("+16502530000", mdn.toE164("US", "(650) 253-0000"));
        assertEquals("6502530000", mdn.toNational("US", "+16502530000"));
        assertEquals("+1 650-253-0000", mdn.formatInternational("+16502530000", "US"));
        assertEquals("(650) 253-0000", mdn.formatNumberNational("6502530000", "US"));
        assertEquals("+1 650-253-0000", mdn.formatNumberForContactDetails("+16502530000", "US"));
        // names that are not numbers are kept as given
        assertEquals("Work", mdn.formatInternational("Work", "US"));
        assertTrue(MDNUtil.isNumber(MDNUtil.removeNonNumerics("(650) 253-0000")));
    }
}
