/*
 * Checks the contact being edited on a details screen before it is saved. It shows an alert and
 * stops at the first rule that fails. validateContacts first runs screen-level checks: at least
 * one adapter row and a non-blank name. Then, for each number, it runs a length check, a validity
 * check for the default country, a duplicate check and a lookup against the persona's stored
 * contacts. The duplicate set belongs to the instance and is only ever added to, so numbers
 * accepted in an earlier validateContacts call count as duplicates in a later call on the same
 * validator.
 */
package flyp.android.util.contact;

import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.activities.ContactDetailsView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactValidator {

    private static final String TAG = "ContactValidator";
    private static Log log = Log.getInstance();

    private FlypActivity activity;
    private ContactDetailsView view;
    private String personaId;
    private ContactDAO contactDAO;
    private AlertDialogUtil alertDialogUtil;
    private MDNUtil mdnUtil;
    private Set<String> dupeFilter;

    public ContactValidator(FlypActivity activity,
                            ContactDetailsView view,
                            ContactDAO contactDAO,
                            String personaId) {
        this.activity = activity;
        this.view = view;
        this.contactDAO = contactDAO;
        this.personaId = personaId;

        alertDialogUtil = AlertDialogUtil.getInstance();
        mdnUtil = MDNUtil.getInstance();
        dupeFilter = new HashSet<>();
    }

    /**
     * Returns true only when every check passes for every contact. The first failure shows its
     * alert and returns false, so a call shows at most one alert. As a side effect, an item whose
     * number belongs to a hidden, ungrouped stored contact takes that contact's id.
     */
    public boolean validateContacts(List<Contact> contacts, String defaultCountry) {

        if (!checkItemCount()) { return false; }

        if (!checkContactName()) { return false; }

        for (Contact item : contacts) {
            String itemNumber = item.getNumber();

            if (!checkNumberLengthLessTen(itemNumber)) { return false; }

            if (!checkIfValidNumber(itemNumber, defaultCountry)) { return false; }

            // Normalization happens only after the validity check passes. The duplicate and
            // stored-contact checks therefore compare E.164 strings, so two differently formatted
            // entries match when toE164 yields the same string.
            String e164number = mdnUtil.toE164(defaultCountry, itemNumber);

            if (checkIfNumberDuplicated(e164number)) { return false; }

            if (checkIfNumberExists(item, e164number)) { return false; }
        }

        return true;
    }

    private boolean checkItemCount() {
        // Counts the rows in the view's adapter, not the contacts list passed to validateContacts.
        if (view.getAdapter().getItemCount() == 0) {
            log.d(TAG, "must include atleast 1 valid US number");
            alertDialogUtil.showAlert(
                    activity,
                    activity.getString(R.string.error_save_title),
                    activity.getString(R.string.error_include_valid_us_number_to_save), false);
            return false;
        }
        return true;
    }

    private boolean checkContactName() {
        String name = String.valueOf(view.getNameText());
        // A name made only of whitespace is rejected as empty.
        if(name == null || name.trim().length() < 1) {
            log.d(TAG, "name cannot be empty");
            alertDialogUtil.showAlert(
                    activity,
                    activity.getString(R.string.error_contact_name_empty_title),
                    activity.getString(R.string.error_contact_name_empty_text), false);
            return false;
        }
        return true;
    }

    private boolean checkNumberLengthLessTen(String itemNumber) {
        int len = itemNumber.length();

        // An empty number (length 0) passes this check and is left to checkIfValidNumber, while 1
        // to 9 characters fail. Every character counts, including formatting: "555-1234" has
        // length 8 and fails, and "555-123-4567" has length 12 and passes.
        if (len > 0 && len < 10) {
            log.d(TAG, itemNumber + " is less than 10 digits");
            alertDialogUtil.showAlert(
                    activity,
                    activity.getString(R.string.error_number_title),
                    activity.getString(R.string.error_user_text), false);
            return false;
        }
        return true;
    }

    private boolean checkIfValidNumber(String itemNumber, String defaultCountry) {
        if (!mdnUtil.isValidNumber(defaultCountry, itemNumber)) {
            log.d(TAG, itemNumber + " isn't a valid US number");
            alertDialogUtil.showAlert(
                    activity,
                    activity.getString(R.string.error_number_title),
                    activity.getString(R.string.error_number_not_us_text), false);
            return false;
        }
        return true;
    }

    private boolean checkIfNumberDuplicated(String e164number) {
        // Set.add returns false when the number is already present, so the second occurrence of a
        // number fails. The result is inverted compared with the other checks: true means a
        // duplicate was found.
        if (!dupeFilter.add(e164number)) {
            log.d(TAG, e164number + " is a duplicate");
            alertDialogUtil.showAlert(
                    activity,
                    activity.getString(R.string.duplicate_number_title),
                    activity.getString(R.string.duplicated_number_message), false);
            return true;
        }
        return false;
    }

    private boolean checkIfNumberExists(Contact item, String e164number) {
        Contact existingContact = contactDAO.getContactForNumber(personaId, e164number);
        if (existingContact != null) {
            String existingContactId = existingContact.getId();
            String contactId = item.getId();

            log.d(TAG, "existing contact found, " +
                    "id: " + existingContactId + " " +
                    "name: " + existingContact.getName() + " " +
                    "visible: " + existingContact.isVisible() + " " +
                    "groupId: " + existingContact.getGroupId() + " " +
                    "type: " + existingContact.getPhoneType());

            // A match on the item's own id is the same record and passes. A match with a different
            // id is rejected only when that record is visible or belongs to a group. A hidden,
            // ungrouped record is taken over instead.
            if (contactId == null || !contactId.equals(existingContactId)) {
                if (existingContact.isVisible() || existingContact.getGroupId() != null) {
                    alertDialogUtil.showAlert(
                            activity,
                            activity.getString(R.string.duplicate_number_title),
                            item.getNumber() + activity.getString(R.string.number_is_already_assigned) +
                                    existingContact.getName() + activity.getString(R.string.please_delete_number_from_that_contact), false);
                    return true;
                }
                // reuse the hidden contact that already holds this number
                item.setId(existingContactId);
            }
        }
        return false;
    }

}
