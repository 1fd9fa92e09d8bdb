package flyp.phonebook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Stand-in for the device's contacts provider (ContactsContract), which Robolectric does not hold:
 * its ContentResolver answers contact queries with null. Tests register it with
 * {@code Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY)}.
 * Raw contacts and their data rows live in an in-memory SQLite database; each raw contact is its
 * own contact (no aggregation), so its id is also its lookup key. Served: inserts of raw contacts
 * and data rows (alone or in applyBatch), the phone list, phone lookup by number, and deleting a
 * contact by lookup key.
 */
public class PhoneBookProvider extends ContentProvider {
	private static final int RAW = 1, DATA = 2, PHONES = 3, LOOKUP = 4, BY_KEY = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*", BY_KEY);
		MATCHER.addURI(a, "contacts/lookup/*/#", BY_KEY);
	}

	/** Every phone row with its contact's name, in the columns of Phone and PhoneLookup. */
	private static final String PHONE_ROWS = "SELECT d._id AS _id, d.raw_contact_id AS contact_id, d.raw_contact_id AS raw_contact_id,"
			+ " CAST(d.raw_contact_id AS TEXT) AS lookup, n.data1 AS display_name, d.mimetype AS mimetype, d.data1 AS data1,"
			+ " d.data1 AS number, d.data2 AS data2, d.data2 AS type, d.data3 AS data3, d.data3 AS label"
			+ " FROM data d LEFT JOIN data n ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
			+ StructuredName.CONTENT_ITEM_TYPE + "' WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case PHONES:
				return db.query("(" + PHONE_ROWS + ")", projection, selection, selectionArgs, null, null, sortOrder);
			case LOOKUP:
				// numbers match when one's digits end with the other's (with or without a country code)
				String digits = uri.getLastPathSegment().replaceAll("[^0-9]", "");
				return db.query("(" + PHONE_ROWS + ")", projection,
						"length(?) > 0 AND (replace(replace(replace(replace(replace(number, '+', ''), '-', ''), ' ', ''), '(', ''), ')', '') LIKE '%' || ?"
								+ " OR ? LIKE '%' || replace(replace(replace(replace(replace(number, '+', ''), '-', ''), ' ', ''), '(', ''), ')', ''))",
						new String[] {digits, digits, digits}, null, null, null);
			case RAW:
				return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case DATA:
				return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case RAW:
				ContentValues raw = new ContentValues();
				raw.put("account_type", values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
				raw.put("account_name", values.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
				return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, raw));
			case DATA:
				ContentValues row = new ContentValues();
				for (String k : new String[] {"raw_contact_id", "mimetype", "data1", "data2", "data3"})
					row.put(k, values.getAsString(k));
				return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, row));
			default:
				throw new IllegalArgumentException("not served: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != BY_KEY) throw new IllegalArgumentException("not served: " + uri);
		String[] key = {uri.getPathSegments().get(2)};
		db.delete("data", "raw_contact_id = ?", key);
		return db.delete("raw_contacts", "_id = ?", key);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("not served: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
