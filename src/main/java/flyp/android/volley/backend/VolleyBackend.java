/*
 * Singleton gateway that turns each app call into a Volley request on one shared queue. Each
 * public method builds its URL with url(), which takes the Endpoints path for the Call, fills in
 * the client's user id and any named ids, and prefixes getBaseUrl(). It then builds a JSON body,
 * either from key-value pairs or from a Gson-serialised object, and passes it to send or
 * sendArray. Those attach a StringHandler or JsonArrayHandler for the Call, so the answer reaches
 * the listener the caller gave. The Client instance goes with every request.
 */
package flyp.android.volley.backend;

import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.Gson;

import flyp.android.FlypApp;
import flyp.android.models.CallAction;
import flyp.android.pojo.Client;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.contact.NativeContact;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.BillingInfo;
import flyp.android.pojo.purchase.PaymentMethod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's Volley calls to the backend: paths and methods come from Endpoints, the headers
 * from the request classes beside it.
 */
public class VolleyBackend {

	/** The one setting for where the backend is; FlypAPI reads it too. */
	public static final String URL_PROPERTY = "flyp.backend.url";
	/**
	 * Used by getBaseUrl only when the system property is not set.
	 */
	private static final String DEFAULT_URL = "https://prod.backend.example/api/v0/";

	/**
	 * Created lazily by getInstance under the class lock, so every caller shares one queue.
	 */
	private static VolleyBackend instance;

	private final RequestQueue queue;
	/**
	 * Read on every url() call, so a user id set after this backend is built is still used.
	 */
	private final Client client = Client.getInstance();
	private final Gson gson = new Gson();

	public static String getBaseUrl() {
		// Read on every call, so a changed property applies to the next URL built. Endpoint paths
		// are appended with no separator added, which is why the default ends in one.
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	public static synchronized VolleyBackend getInstance() {
		if (instance == null) instance = new VolleyBackend();
		return instance;
	}

	private VolleyBackend() {
		// Built by hand: Volley.newRequestQueue links the Apache HTTP client, which the platform lacks.
		queue = new RequestQueue(new DiskBasedCache(new File(FlypApp.getAppContext().getCacheDir(), "volley")),
				new BasicNetwork(new HurlStack()));
		// Started once here; from then on the queue's worker threads serve every request this
		// instance adds.
		queue.start();
	}

	/** The call's URL: the path's user id is the client's, the other ids are given as name, value. */
	private String url(Call call, String... ids) {
		// Ids come as name, value pairs. url(call, PERSONA_ID, "a b") replaces the PERSONA_ID
		// token with "a%20b". A null value leaves its token in place, and a trailing name with no
		// value is ignored.
		String path = Endpoints.getUrlPath(call);
		// With no user id yet, the USER_ID token stays in the path unchanged.
		if (client.getUserId() != null) path = path.replace(Endpoints.USER_ID, client.getUserId());
		for (int i = 0; i + 1 < ids.length; i += 2)
			if (ids[i + 1] != null) path = path.replace(ids[i], Uri.encode(ids[i + 1]));
		return getBaseUrl() + path;
	}

	private void send(Call call, String url, JSONObject body, StringHandler.StringListener l) {
		// The HTTP method comes from Endpoints for the same Call, and the StringHandler tags the
		// answer with that Call before passing it to l.
		queue.add(new StringRequest(Endpoints.getCallMethod(call), url, new StringHandler(call, l), client, body));
	}

	private void send(Call call, StringHandler.StringListener l, String... ids) {
		// Shortcut for bodiless calls whose URL needs only id tokens.
		send(call, url(call, ids), null, l);
	}

	private void sendArray(Call call, String url, JSONArray body, JsonArrayHandler.JsonArrayListener l) {
		queue.add(new JsonArrayRequest(Endpoints.getCallMethod(call), url, body, new JsonArrayHandler(call, l), client));
	}

	private JSONObject json(Object o) {
		try {
			// The object is round-tripped through Gson, so the body keys are its field names.
			// Output that is not a JSON object, such as "null" for a null argument, ends as
			// IllegalArgumentException.
			return new JSONObject(gson.toJson(o));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject object(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			// Pairs alternate key and value, and each key must be a String or the cast fails.
			// Android's JSONObject.put with a null value removes the key, so null arguments are
			// simply left out of the body.
			for (int i = 0; i + 1 < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/** Feed paging: messages newer (or older) than start, at most limit of them. */
	private static String page(String url, long start, boolean newer, int limit) {
		// With start 1000, newer true and limit 20, the result is url + "?" + START + "=1000&" +
		// DIRECTION + "=" + NEWER + "&" + LIMIT + "=20". The url passed in must not already have a
		// query.
		return url + "?" + Endpoints.START + "=" + start + "&" + Endpoints.DIRECTION + "="
				+ (newer ? Endpoints.NEWER : Endpoints.OLDER) + "&" + Endpoints.LIMIT + "=" + limit;
	}

	public void validateUser(StringHandler.StringListener l, String number, String ipCountryCode, String numberCountryCode) {
		send(Call.VALIDATE_USER, url(Call.VALIDATE_USER), object("number", number,
				"ipCountryCode", ipCountryCode, "numberCountryCode", numberCountryCode), l);
	}

	public void createUser(StringHandler.StringListener l, String validationToken, String pin, String number) {
		send(Call.CREATE_USER, url(Call.CREATE_USER), object("validationToken", validationToken, "pin", pin, "number", number), l);
	}

	public void submitEmail(String email, boolean isEmail, StringHandler.StringListener l) {
		// Only these two fields are sent in the UPDATE_USER body.
		send(Call.UPDATE_USER, url(Call.UPDATE_USER), object("email", email, "isEmail", isEmail), l);
	}

	public void fetchPersonas(StringHandler.StringListener l) {
		send(Call.FETCH_PERSONAS, l);
	}

	public void fetchPersonaLight(StringHandler.StringListener l, String personaId) {
		send(Call.FETCH_PERSONA_LIGHT, l, Endpoints.PERSONA_ID, personaId);
	}

	public void createPersona(StringHandler.StringListener l, String number, String systemPlanId) {
		send(Call.CREATE_PERSONA, url(Call.CREATE_PERSONA), object("number", number, "systemPlanId", systemPlanId), l);
	}

	public void updatePersona(StringHandler.StringListener l, Persona persona) {
		// Gson serialises the whole persona as the body, and the persona's id fills the PERSONA_ID
		// token.
		send(Call.UPDATE_PERSONA, url(Call.UPDATE_PERSONA, Endpoints.PERSONA_ID, persona.getId()), json(persona), l);
	}

	public void getNumbers(StringHandler.StringListener l, String areaCode) {
		// The area code is encoded and appended to the end of the GET_NUMBERS path; it does not
		// replace a token.
		send(Call.GET_NUMBERS, url(Call.GET_NUMBERS) + Uri.encode(areaCode), null, l);
	}

	public void getSkus(StringHandler.StringListener l) {
		send(Call.GET_SKUS, l);
	}

	/** PURCHASE_VALIDATE for a new number, PURCHASE_UPGRADE for an upgrade. */
	public void purchase(StringHandler.StringListener l, Call call, long purchaseTime, String sku, String number,
						 String countryCode) {
		// The caller chooses the Call, so the same body goes to whichever of the two endpoints it
		// names.
		send(call, url(call), object("purchaseTime", purchaseTime, "sku", sku,
				"number", number, "countryCode", countryCode), l);
	}

	public void getPlans(StringHandler.StringListener l) {
		send(Call.GET_PLANS, l);
	}

	public void getPlanDetails(StringHandler.StringListener l, String planId) {
		send(Call.GET_PLAN_DETAILS, l, Endpoints.PLAN_ID, planId);
	}

	public void getPaymentMethods(StringHandler.StringListener l) {
		send(Call.RETRIEVE_STRIPE_PAYMENT_METHODS, l);
	}

	/** Pays for the persona's plan with a saved payment method, or else with the card in billingInfo. */
	public void createStripePurchase(StringHandler.StringListener l, String personaId, String planId,
									 PaymentMethod paymentMethod, BillingInfo billingInfo) {
		// Whichever of paymentMethod and billingInfo is null is left out of the body by object(),
		// and billingInfo, when given, is nested as its Gson JSON.
		send(Call.CREATE_STRIPE_PURCHASE, url(Call.CREATE_STRIPE_PURCHASE), object("personaId", personaId, "planId", planId,
				"paymentMethodId", paymentMethod == null ? null : paymentMethod.getId(),
				"billingInfo", billingInfo == null ? null : json(billingInfo)), l);
	}

	public void getGlobalFeed(StringHandler.StringListener l, long start, boolean newer, int limit) {
		// The paging parameters go in the query string; apart from the user id, this path has no
		// id tokens.
		send(Call.GET_GLOBAL_FEED, page(url(Call.GET_GLOBAL_FEED), start, newer, limit), null, l);
	}

	public void getPersonaFeed(StringHandler.StringListener l, String personaId, long start, boolean newer, int limit) {
		send(Call.GET_PERSONA_FEED, page(url(Call.GET_PERSONA_FEED, Endpoints.PERSONA_ID, personaId), start, newer, limit), null, l);
	}

	public void getContactFeed(StringHandler.StringListener l, String personaId, String contactId) {
		send(Call.GET_CONTACT_FEED, l, Endpoints.PERSONA_ID, personaId, Endpoints.CONTACT_ID, contactId);
	}

	/** Posts a text or an MMS record: content, commType, from and to. */
	public void addCommunication(StringHandler.StringListener l, String personaId, String contactId, String content,
								 String commType, String from, String to) {
		send(Call.ADD_COMMUNICATION, url(Call.ADD_COMMUNICATION, Endpoints.PERSONA_ID, personaId, Endpoints.CONTACT_ID, contactId),
				object("content", content, "commType", commType, "from", from, "to", to), l);
	}

	public void deleteConversation(StringHandler.StringListener l, String personaId, String contactId) {
		send(Call.DELETE_COMMUNICATION, l, Endpoints.PERSONA_ID, personaId, Endpoints.CONTACT_ID, contactId);
	}

	public void getContact(StringHandler.StringListener l, String personaId, String contactId) {
		send(Call.GET_CONTACT, l, Endpoints.PERSONA_ID, personaId, Endpoints.CONTACT_ID, contactId);
	}

	/** Sends the contacts as one group; the answer is the saved contacts. */
	public void createUpdateContacts(JsonArrayHandler.JsonArrayListener l, String personaId, String countryCode,
									 List<Contact> contacts) {
		// All contacts go into one inner array, which is wrapped in an outer array, so the body
		// has the same array-of-groups shape that importContacts sends.
		JSONArray group = new JSONArray();
		for (Contact c : contacts)
			group.put(object("id", c.getId(), "groupId", c.getGroupId(), "name", c.getName(), "number", c.getNumber(),
					"phoneType", c.getPhoneType(), "blocked", c.isBlocked(), "visible", c.isVisible(), "countryCode", countryCode));
		sendArray(Call.CREATE_CONTACT_GROUP, url(Call.CREATE_CONTACT_GROUP, Endpoints.PERSONA_ID, personaId),
				new JSONArray().put(group), l);
	}

	/** Each inner list of the batch is one contact's numbers. */
	public void importContacts(JsonArrayHandler.JsonArrayListener l, String personaId, String countryCode,
							   List<List<NativeContact>> batch) {
		JSONArray groups = new JSONArray();
		// One inner array per native contact, with every number row marked visible and given the
		// same country code; an empty batch sends an empty outer array.
		for (List<NativeContact> numbers : batch) {
			JSONArray group = new JSONArray();
			for (NativeContact c : numbers)
				group.put(object("name", c.getName(), "number", c.getNumber(), "countryCode", countryCode, "visible", true));
			groups.put(group);
		}
		sendArray(Call.CREATE_CONTACT_GROUP, url(Call.CREATE_CONTACT_GROUP, Endpoints.PERSONA_ID, personaId), groups, l);
	}

	/** DELETE has no body, so the ids go in the query. */
	public void deleteContacts(StringHandler.StringListener l, String personaId, String groupId, List<String> contactIds,
							   String contactId) {
		// Ids a and b give ?contactIds=a%2Cb, because the joining comma is encoded too. An empty
		// list sends an empty contactIds value.
		StringBuilder u = new StringBuilder(url(Call.DELETE_CONTACT_GROUP, Endpoints.PERSONA_ID, personaId))
				.append("?contactIds=").append(Uri.encode(android.text.TextUtils.join(",", contactIds)));
		// groupId and contactId are optional and are appended only when given.
		if (groupId != null) u.append("&groupId=").append(Uri.encode(groupId));
		if (contactId != null) u.append("&contactId=").append(Uri.encode(contactId));
		send(Call.DELETE_CONTACT_GROUP, u.toString(), null, l);
	}

	public void createGreeting(StringHandler.StringListener l, String personaId, String slot, Greeting greeting) {
		send(Call.CREATE_GREETING, url(Call.CREATE_GREETING, Endpoints.PERSONA_ID, personaId, Endpoints.SLOT_ID, slot),
				json(greeting), l);
	}

	/** The greeting with its recording as base64 "audio". */
	public void uploadGreeting(StringHandler.StringListener l, String personaId, String slot, Greeting greeting, File wav)
			throws IOException {
		JSONObject body = json(greeting);
		try {
			// The whole file is read into memory and added as one unwrapped base64 string. A read
			// failure propagates as IOException before anything is queued.
			body.put("audio", android.util.Base64.encodeToString(Files.readAllBytes(wav.toPath()), android.util.Base64.NO_WRAP));
		} catch (JSONException e) {
			// JSON errors are also rethrown as IOException, so callers handle one exception type.
			throw new IOException(e);
		}
		send(Call.UPLOAD_GREETING, url(Call.UPLOAD_GREETING, Endpoints.PERSONA_ID, personaId, Endpoints.SLOT_ID, slot), body, l);
	}

	public void deleteGreeting(StringHandler.StringListener l, String personaId, String slot) {
		send(Call.DELETE_GREETING, l, Endpoints.PERSONA_ID, personaId, Endpoints.SLOT_ID, slot);
	}

	/** The same body as FlypAPI.postCallAction. */
	public void callAction(StringHandler.StringListener l, Greeting greeting, String switchIp, String parkedCallId) {
		// The parked call id fills its URL token. The body wraps the greeting in a CallAction of
		// type "greeting", together with the switch address.
		send(Call.CALL_ACTION, url(Call.CALL_ACTION, Endpoints.PARKED_CALL_ID, parkedCallId),
				json(new flyp.android.models.Call(new CallAction(greeting, "greeting"), switchIp)), l);
	}

	/** Uploads a MIME message (as base64 "mime") for the communication commId. */
	public void sendMms(StringHandler.StringListener l, String commId, File mime) throws IOException {
		// The MIME file is read whole and base64-encoded without line breaks into the "mime" field
		// before the request is queued.
		send(Call.SEND_MMS, url(Call.SEND_MMS, Endpoints.COMM_ID, commId),
				object("mime", android.util.Base64.encodeToString(Files.readAllBytes(mime.toPath()), android.util.Base64.NO_WRAP)), l);
	}

	/** The answer is the raw MIME text. */
	public void getMms(StringHandler.StringListener l, String commId) {
		send(Call.GET_MMS, l, Endpoints.COMM_ID, commId);
	}

	public void downloadImage(String url, BitmapHandler handler) {
		// Images are fetched from the absolute url given, not from getBaseUrl, and the
		// BitmapHandler receives the answer.
		queue.add(new ImageRequest(url, handler, client));
	}
}
