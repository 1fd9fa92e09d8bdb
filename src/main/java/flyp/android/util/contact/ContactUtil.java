/*
 * Static helpers that build the Contact lists a contact details screen edits and saves.
 * generateContactsForDetails loads either a group's contacts, sorted oldest first, or a single
 * contact. It always returns at least one row, and it puts a supplied number into an empty first
 * row or into a new trailing row. generateContactsToSave maps edited rows onto stored records,
 * found by id or by normalized number. massageContacts then links each ungrouped contact to the
 * visible contact's group, and createHiddenContact builds a non-visible Contact for a bare number.
 */
package flyp.android.util.contact;

import flyp.android.config.Build;
import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ContactUtil {
    /**
     * groupId takes precedence over id. When both are null, no lookup runs and only the fallback
     * rows below are produced. Example: groupId null, id null and number "555" give a single new
     * Contact whose number is "555".
     */
    public static List<Contact> generateContactsForDetails(ContactDAO contactDAO,
                                                           String groupId,
                                                           String id,
                                                           String number) {
        List<Contact> contacts = new ArrayList<>();

        if(groupId != null) {
            for (Contact c : contactDAO.getContactsForGid(groupId)) {
                // Null entries from the DAO are dropped, so every element can be dereferenced
                // later.
                if (c != null) {
                    contacts.add(c);
                }
            }
            sortContacts(contacts);
        }
        else if(id != null) {
            Contact c = contactDAO.getContactforId(id);
            if (c != null) {
                contacts.add(c);
            }
        }

        // if we don't have any contacts, add an empty one so the UI will show a row to add the number
        if (contacts.isEmpty()) {
            contacts.add(new Contact());
        }

        // if the given number isn't null try add a row for it
        if (number != null) {

            // The list cannot be empty here because of the fallback above, so index 0 exists.
            Contact firstContact = contacts.get(0);
            // A first row with no number, such as the fallback row, takes the given number.
            // Otherwise the number gets its own extra row, so an existing number is never
            // overwritten.
            if (firstContact.getNumber() == null) {
                firstContact.setNumber(number);
            } else {
                Contact contact = new Contact();
                contact.setNumber(number);
                contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * Returns one Contact per item, in the same order. Lookup goes by id first, then by the
     * persona's record with the same E.164 number, then falls back to a fresh Contact. An edited
     * row therefore updates its stored record, and a new row reuses a record that already holds
     * its number instead of creating a second one.
     */
    public static List<Contact> generateContactsToSave(ContactDAO dao, List<Contact> items,
                                                       String personaId, String countryCode, MDNUtil mdnUtil) {

        List<Contact> contacts = new ArrayList<>();
        for (Contact item : items) {
            String itemId = item.getId();
            Contact contact = null;
            // The number is normalized before the lookup, so the number search and the saved value
            // both use the same E.164 form.
            String normalizedNumber = mdnUtil.toE164(countryCode, item.getNumber());
            if(itemId != null) {
                contact = dao.getContactforId(itemId);
            }
            if(contact == null) {
                contact = dao.getContactForNumber(personaId, normalizedNumber);
            }
            if(contact == null) {
                contact = new Contact();
            }

            // Only these fields are copied from the item. The id, group id and any other stored
            // fields of a found record are kept.
            contact.setName(item.getName());
            contact.setNumber(normalizedNumber);
            contact.setPersonaId(personaId);
            contact.setBlocked(item.isBlocked());
            contact.setPhoneType(item.getPhoneType());
            contact.setVisible((item.isVisible()));
            contacts.add(contact);
        }

        return contacts;
    }

    /**
     * Works in place. The first visible contact becomes the anchor. Every other contact without a
     * group id gets the anchor's group id, or the anchor's id when the anchor has no group.
     * Example: visible A (id "1", no group) and hidden B (no group) leave B with group id "1".
     * With no visible contact, both anchor values are null, so ungrouped contacts keep a null
     * group id.
     */
    public static void massageContacts(List<Contact> contacts) {
        String visibleId = null;
        String visibleGroupId = null;

        for (Contact c : contacts) {
            if(c.isVisible()) {
                visibleId = c.getId();
                visibleGroupId = c.getGroupId();
                break;
            }
        }

        for (Contact c : contacts) {
            String id = c.getId();
            // Skips the anchor itself, so it never becomes a member of its own group.
            if((id != null && id.equals(visibleId)) || c.getGroupId() != null) {
                continue;
            }

            if (visibleGroupId != null) {
                c.setGroupId(visibleGroupId);
            } else {
                c.setGroupId(visibleId);
            }
        }
    }


    /**
     * Name receives a display form and number receives the E.164 form. The result is always marked
     * not visible.
     */
    public static Contact createHiddenContact(String fullNumber, String countryCode, MDNUtil mdnUtil) {
        Contact hiddenContact = new Contact();

        // When Build.isIzzi() is true, a number valid for MX is stored with MX rules as both name
        // and number. Any other number is normalized with US rules, while its name still uses the
        // caller's countryCode.
        if(Build.isIzzi()) {
            if(mdnUtil.isValidNumber("MX", fullNumber)) {
                hiddenContact.setName(mdnUtil.toE164("MX", fullNumber));
                hiddenContact.setNumber(mdnUtil.toE164("MX", fullNumber));
            }
            else {
                hiddenContact.setName(mdnUtil.formatInternational(fullNumber, countryCode));
                hiddenContact.setNumber(mdnUtil.toE164("US", fullNumber));
            }
        }
        else {
            hiddenContact.setName(mdnUtil.formatInternational(fullNumber, countryCode));
            hiddenContact.setNumber(mdnUtil.toE164(countryCode, fullNumber));
        }

        hiddenContact.setVisible(false);
        return hiddenContact;
    }

    // Helper method that sorts loaded contacts by created at.
    private static List<Contact> sortContacts(List<Contact> contacts){
        // Lists of zero or one element need no ordering. The comparator sorts by creation time,
        // ascending. A createdAt that parses to null counts as 0, so those contacts sort first.
        // Collections.sort is stable, so contacts with equal times keep their DAO order.
        if(contacts.size() > 1) {
            final DateTimeUtil dateTimeUtil = DateTimeUtil.getInstance();
            Collections.sort(contacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact o1, Contact o2) {
                    Date o1Time = dateTimeUtil.parse(o1.getCreatedAt());
                    Date o2Time = dateTimeUtil.parse(o2.getCreatedAt());

                    Long o1DateLong = 0L;
                    Long o2DateLong = 0L;
                    if (o1Time != null) {
                        o1DateLong = o1Time.getTime();
                    }
                    if (o2Time != null) {
                        o2DateLong = o2Time.getTime();
                    }

                    if (o1DateLong > o2DateLong) {
                        return 1;
                    } else if (o1DateLong < o2DateLong) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        return contacts;
    }
}
