/*
 * Adds and removes entries in the device's contacts and call log through Android's
 * ContentResolver, which requires the matching contacts and call-log permissions. A single lazily
 * created instance is shared. createContactEntry inserts a raw contact with a name and a
 * custom-labelled phone number in one batch, and returns the raw contact's URI. deleteContactEntry
 * removes the first contact found for a number whose display name matches, and removeCallLog
 * deletes matching call-log rows. Errors in the first two methods are logged and reported as a
 * null or false result.
 */
package flyp.android.util.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import flyp.android.logging.Log;

import java.util.ArrayList;

public class NativeContactUtil {
    private static final String TAG = "NativeContactUtil";

    private static NativeContactUtil instance;
    private Log log = Log.getInstance();

    /**
     * getInstance is not synchronized, so concurrent first calls from different threads can each
     * construct an instance.
     */
    public static NativeContactUtil getInstance() {
        if (instance == null) {
            instance = new NativeContactUtil();
        }
        return instance;
    }

    private NativeContactUtil() {
        super();
    }

    //the method that actually does the dirty work
    public Uri createContactEntry(Context context, String name, String phoneNumber,
                                   String label) {
        ArrayList <ContentProviderOperation> cpoList = new ArrayList<>();
        //the following comment applies to both cpoList.add(...)'s below
        //the withValueBackReference("raw_contact_id", 0) is needed because new RawContact
        //doesn't exist yet, so you need to use a placeholder for the id.  The 0 is a backreference
        //to the ContentProviderOperation number in the batch (ie. this is the 0th CPO in our list).
            cpoList.add(ContentProviderOperation.newInsert(
                        ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "Flyp")
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Flyp")
                        .build());
        cpoList.add(ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                name)
                        .build());
        //See the above comment referring also to the next line.
        cpoList.add(ContentProviderOperation.newInsert(
                        ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label)
                        .build());
        log.d(TAG, "Creating native phonebook contact: " + name);

        Uri result = null;
        try {
            // applyBatch returns one ContentProviderResult per operation, in list order, so res[0]
            // belongs to the RawContacts insert.
            ContentProviderResult[] res = context.getContentResolver().applyBatch(
                            ContactsContract.AUTHORITY, cpoList);

            // Only index 0 is used. Its uri points to the new raw contact, and its last path
            // segment is the raw contact's row id, not an aggregated Contacts id.
            for (int i = 0; i < res.length; i++) {
                if (i == 0) {
                    result = res[i].uri;
                    String contactID = res[i].uri.getLastPathSegment();

                    log.d(TAG, "contact ID from insert results: " + contactID);
                }
            }

        } catch (Exception e) {
            // Any failure, such as a missing permission or a provider error, leaves result null,
            // and that null is what callers receive.
            log.e(TAG, "Exception encoutered while inserting contact: " + e, e);
        }

        return result;
    }

    /**
     * Returns true after deleting the first lookup row whose display name equals name, ignoring
     * case. Returns false when nothing matches, the lookup is empty or an exception occurs. Only
     * one contact is deleted, even if several share the number and name.
     */
    public boolean deleteContactEntry(Context context, String name, String phoneNumber) {
        log.d(TAG, "Deleting native phonebook contact: " + name);

        // The number is URI-encoded, so characters such as '+' or '#' stay inside a single path
        // segment of the PhoneLookup filter URI.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor c = context.getContentResolver().query(contactUri, null, null, null, null);

        try {

            if (c.moveToFirst()) {

                do {
                    String retrieved_name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    if (retrieved_name.equalsIgnoreCase(name)) {
                        String lookupKey = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                        // Deleting through a Contacts lookup URI removes the whole aggregated
                        // contact, including all of its raw contacts, not just the matching
                        // number.
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

                        context.getContentResolver().delete(uri, null, null);
                        return true;
                    }
                } while (c.moveToNext());
            }
            else {
                return false;
            }

        } catch (Exception e) {
            log.e(TAG, "Exception encoutered while inserting contact: " + e, e);
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // inside the try.
            c.close();
        }

        return false;

    }

    /**
     * Deletes every call-log row whose number contains the given characters in order, with
     * anything between them, and is the same phone number (PHONE_NUMBERS_EQUAL, the platform's
     * SQL function, which also takes separators and a country prefix).
     */
    public void removeCallLog(Context context, String number) {
        log.d(TAG, "removing call log");
        // Each character is separated by a LIKE wildcard. For "123" the pattern is "%1%2%3%",
        // which matches any stored number containing 1, 2 and 3 in that order.
        char[] stringArray = number.toCharArray();

        String queryString = "%";
        for(int j=0; j<stringArray.length; j++) {
            queryString = queryString + stringArray[j] + '%' ;
        }

        String where = CallLog.Calls.NUMBER + " LIKE ? AND PHONE_NUMBERS_EQUAL(" + CallLog.Calls.NUMBER + ", ?)";
        // The two placeholders are bound in order: the pattern goes to LIKE and the raw number to
        // PHONE_NUMBERS_EQUAL. Nothing here catches exceptions, so a failure such as a
        // SecurityException from a missing call-log write permission reaches the caller.
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, new String[] {queryString, number});
    }
}
