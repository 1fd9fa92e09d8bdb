package flyp.android.util.text;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Phone numbers (MDNs): validation, E.164 and display forms. countryCode is an ISO-2 region
 * used for numbers written without "+"; a number that cannot be parsed is returned as given.
 */
public class MDNUtil {
    private static final MDNUtil instance = new MDNUtil();
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public static MDNUtil getInstance() {
        return instance;
    }

    public static String removeNonNumerics(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    public static boolean isNumber(String s) {
        return s != null && s.matches("[0-9]+");
    }

    /**
     * True when the number is a valid number of the country countryCode.
     */
    public boolean isValidNumber(String countryCode, String number) {
        PhoneNumber n = parse(number, countryCode);
        return n != null && phoneUtil.isValidNumberForRegion(n, countryCode);
    }

    public String toE164(String countryCode, String number) {
        return format(number, countryCode, PhoneNumberFormat.E164);
    }

    /**
     * The digits a user of that country dials, without trunk prefix or formatting.
     */
    public String toNational(String countryCode, String number) {
        PhoneNumber n = parse(number, countryCode);
        return n == null ? number : phoneUtil.getNationalSignificantNumber(n);
    }

    public String formatInternational(String number, String countryCode) {
        return format(number, countryCode, PhoneNumberFormat.INTERNATIONAL);
    }

    public String formatNumberNational(String number, String countryCode) {
        return format(number, countryCode, PhoneNumberFormat.NATIONAL);
    }

    /**
     * Formats a number being typed: international when it starts with "+", national otherwise.
     */
    public String formatNumberForContactDetails(String number, String countryCode) {
        return format(number, countryCode, number.trim().startsWith("+")
                ? PhoneNumberFormat.INTERNATIONAL : PhoneNumberFormat.NATIONAL);
    }

    private String format(String number, String countryCode, PhoneNumberFormat f) {
        PhoneNumber n = parse(number, countryCode);
        return n == null ? number : phoneUtil.format(n, f);
    }

    private PhoneNumber parse(String number, String countryCode) {
        try {
            return phoneUtil.parse(number, countryCode);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
