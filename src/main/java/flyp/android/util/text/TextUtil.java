package flyp.android.util.text;

import android.util.Patterns;

import flyp.android.config.Build;
import flyp.android.pojo.contact.Contact;

public class TextUtil {

    /**
     * Initials of the first and last words that begin with a letter, e.g. "Ann Lee Ray" gives
     * "AR"; "" when there are none.
     */
    public static String getInitials(String name) {
        String first = null, last = null;
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (word.isEmpty() || !Character.isLetter(word.charAt(0))) continue;
                String initial = word.substring(0, 1).toUpperCase();
                if (first == null) first = initial;
                else last = initial;
            }
        }
        return (first == null ? "" : first) + (last == null ? "" : last);
    }

    /**
     * Appended to the version shown: empty for release builds, else the build type.
     */
    public static String getBuildText() {
        if (Build.isRelease() || Build.isProd()) return "";
        return Build.isDev() ? " dev" : " qa";
    }

    /**
     * A saved contact's name, else its number written in international form.
     */
    public static String formatContactTitle(Contact contact, String countryCode, MDNUtil mdnUtil) {
        String name = contact.getName();
        if (name != null && !name.trim().isEmpty()) return name;
        return mdnUtil.formatInternational(contact.getNumber(), countryCode);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
