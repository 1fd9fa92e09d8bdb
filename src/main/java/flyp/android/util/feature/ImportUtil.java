/*
 * Reads the device's phone-number rows through the contacts provider and groups them by display
 * name, leaving out numbers that the persona already keeps in a saved contact that is visible or
 * in a group. generateNativeContactMap builds that sorted map, generateNativeContactList turns it
 * into one display row per name, and generateAndFilterContactList flattens it back into a plain
 * list of numbers. getChopped cuts any list into batches. The single instance shares one MDNUtil
 * for parsing and formatting numbers.
 */
package flyp.android.util.feature;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.text.MDNUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the phone's contact book for import and for the dial pad.
 */
public class ImportUtil {

    private static ImportUtil instance;
    private MDNUtil mdnUtil = MDNUtil.getInstance();

    public static ImportUtil getInstance() {
        if (instance == null) {
            instance = new ImportUtil();
        }
        return instance;
    }

    private ImportUtil() {
    }

    /**
     * The phone book's numbers grouped by contact name (names in alphabetical order), leaving out
     * numbers the persona already keeps in a saved contact.
     */
    public Map<String, List<NativeContact>> generateNativeContactMap(ContentResolver cr, Resources res, String personaId,
                                                                     String countryCode, ContactDAO contactDAO) {
        // Case-insensitive keys put "ann" and "Ann" under one entry, kept under the spelling read
        // first.
        Map<String, List<NativeContact>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The column indexes 0 to 3 read below follow the order of this projection.
        Cursor c = cr.query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                null, null, null);
        // When the query gives no cursor, the result is an empty map.
        if (c == null) {
            return map;
        }
        try {
            while (c.moveToNext()) {
                String name = c.getString(0);
                String number = c.getString(1);
                if (name == null || number == null) continue;
                // The lookup uses the E.164 form so that "(555) 123-4567" and "+15551234567" find
                // the same saved contact; a number that can't be parsed is looked up as written.
                Contact saved = contactDAO.getContactForNumber(personaId, mdnUtil.toE164(countryCode, number));
                // A saved contact that is neither visible nor in a group does not hide the number.
                if (saved != null && (saved.isVisible() || saved.getGroupId() != null)) continue;

                List<NativeContact> numbers = map.get(name);
                if (numbers == null) {
                    numbers = new ArrayList<>();
                    map.put(name, numbers);
                }
                numbers.add(new NativeContact(name, number, Phone.getTypeLabel(res, c.getInt(2), c.getString(3)).toString()));
            }
        } finally {
            // Closed in finally so the cursor is released even when the DAO lookup throws.
            c.close();
        }
        return map;
    }

    /**
     * One row per name, showing its first number valid in the country, or notAvailable if it has
     * none.
     */
    public List<NativeContact> generateNativeContactList(Map<String, List<NativeContact>> map, String countryCode,
                                                         String notAvailable) {
        List<NativeContact> rows = new ArrayList<>();
        for (Map.Entry<String, List<NativeContact>> entry : map.entrySet()) {
            // Defaults to notAvailable with no label; for example, a name whose first number is
            // invalid and whose second is valid shows the second, formatted nationally.
            NativeContact row = new NativeContact(entry.getKey(), notAvailable, null);
            for (NativeContact n : entry.getValue()) {
                if (mdnUtil.isValidNumber(countryCode, n.getNumber())) {
                    row = new NativeContact(entry.getKey(), mdnUtil.formatNumberNational(n.getNumber(), countryCode), n.getLabel());
                    break;
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Every phone-book number not yet kept in one of the persona's saved contacts.
     */
    public List<NativeContact> generateAndFilterContactList(String personaId, ContactDAO contactDAO, ContentResolver cr,
                                                            Resources res, String countryCode) {
        List<NativeContact> numbers = new ArrayList<>();
        // Filtering and name order come from the map, so the flattened list stays grouped by name.
        for (List<NativeContact> l : generateNativeContactMap(cr, res, personaId, countryCode, contactDAO).values()) {
            numbers.addAll(l);
        }
        return numbers;
    }

    /**
     * The list cut into consecutive parts of at most size entries.
     */
    public static <T> List<List<T>> getChopped(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // size must be positive; with 5 entries and size 2 the parts cover indexes 0-1, 2-3 and 4,
        // and an empty list gives no parts.
        for (int i = 0; i < list.size(); i += size) {
            // Each subList is copied, so a part doesn't stay a view of the source list.
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }
}
