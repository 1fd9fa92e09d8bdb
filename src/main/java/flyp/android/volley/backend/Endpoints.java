/*
 * Maps each Call to a relative URL path and to the Volley HTTP method used for it. Paths are built
 * at class load from shared segments, so related endpoints stay consistent: the persona path is
 * the prefix of the contact, feed and greeting paths. Placeholder tokens such as userId or
 * personaId stay in the returned path as literal text, and the protected constants name those same
 * tokens. The two switches are independent, so a new Call needs a case in getUrlPath and, unless
 * it is a GET, one in getCallMethod.
 */
package flyp.android.volley.backend;

import com.android.volley.Request;

class Endpoints {
	private static final String MIN_VERSION_PATH = "version/minimum/supported";
	private static final String GET_SUPPORTED_COUNTRIES_PATH = "countries/supported";
	private static final String GET_COUNTRY_PATH = "location/country/ip-address";

	/**
	 * These placeholder tokens are embedded literally in the paths below. For example,
	 * FETCH_PERSONAS_PATH is "user/userId/persona", so userId appears there as one path segment.
	 */
	protected static final String PERSONA_ID = "personaId";
	protected static final String CONTACT_ID = "contactId";
	protected static final String USER_ID = "userId";
	protected static final String SLOT_ID = "slotId";
	protected static final String COMM_ID = "commId";
	protected static final String PLAN_ID = "planId";
	protected static final String PARKED_CALL_ID = "parkedCallId";
	protected static final String PAYMENT_METHOD_ID = "paymentMethodId";

	private static final String USER = "user";
	private static final String PERSONA = "persona";
	private static final String FETCH_PERSONAS_PATH = USER + "/" + USER_ID
			+ "/" + PERSONA;
	private static final String CONTACT = "contact";

	private static final String FETCH_PERSONA_PATH = PERSONA + "/" + PERSONA_ID;
	private static final String CONVERSATION = "conversation";
	/**
	 * Resolves to "persona/personaId/conversation". GET_CONTACT_PATH below shares the same
	 * "persona/personaId" prefix.
	 */
	private static final String GET_PERSONA_FEED_PATH = FETCH_PERSONA_PATH
			+ "/" + CONVERSATION;
	private static final String GROUPS = "groups";
	private static final String GET_CONTACT_PATH = FETCH_PERSONA_PATH + "/"
			+ CONTACT + "/" + CONTACT_ID;
	private static final String CREATE_CONTACT_GROUP_PATH = FETCH_PERSONA_PATH
			+ "/" + CONTACT + "/" + GROUPS;
	private static final String UPDATE_CONTACT_GROUP_PATH = FETCH_PERSONA_PATH
			+ "/" + CONTACT;
	/**
	 * Resolves to "persona/personaId/contact/contactId/conversation". ADD_COMMUNICATION and
	 * DELETE_COMMUNICATION use this path too, and only the HTTP method from getCallMethod tells
	 * them apart.
	 */
	private static final String GET_CONTACT_FEED_PATH = GET_CONTACT_PATH + "/"
			+ CONVERSATION;

	private static final String VALIDATE_REQUEST_PATH = "validate/request";
	private static final String CREATE_USER_PATH = "validate/complete";
	/**
	 * The light variants differ from the full fetches only by the outputSelector=personas query,
	 * e.g. "user/userId/persona?outputSelector=personas".
	 */
	private static final String FETCH_PERSONAS_LIGHT_PATH = FETCH_PERSONAS_PATH
			+ "?outputSelector=personas";
	private static final String FETCH_PERSONA_LIGHT_PATH = FETCH_PERSONA_PATH
			+ "?outputSelector=personas";

	private static final String CREATE_PERSONA_PATH = PERSONA;
	private static final String UPDATE_PERSONA_PATH = FETCH_PERSONA_PATH;
	private static final String UPDATE_USER_PATH = USER + "/" + USER_ID;
	private static final String GET_SKUS_PATH = USER + "/" + USER_ID + "/"
			+ "available-products";
	/**
	 * Already ends in the query overrideResynch=true. RESYNC_USER_PATH below is the same path
	 * without it and is sent as POST, while this one falls to GET.
	 */
	private static final String CHECK_RESYNC_USER_PATH = USER + "/" + USER_ID
			+ "/" + "resynch?overrideResynch=true";
	private static final String RESYNC_USER_PATH = USER + "/" + USER_ID
			+ "/resynch";
	private static final String GET_GLOBAL_FEED_PATH = USER + "/" + USER_ID
			+ "/" + CONVERSATION;

	private static final String PAYMENT = "payment";
	private static final String PAYMENT_METHOD = "paymentMethod";
	/**
	 * Gives "payment/paymentMethodId".
	 */
	private static final String UPDATE_STRIPE_PAYMENT_METHOD_PATH = PAYMENT
			+ "/" + PAYMENT_METHOD_ID;
	private static final String RETRIEVE_STRIPE_PAYMENT_KEY_PATH = PAYMENT
			+ "/" + "key";
	private static final String RETRIEVE_STRIPE_PAYMENT_METHODS_PATH = USER
			+ "/" + USER_ID + "/" + PAYMENT_METHOD;
	private static final String CREATE_STRIPE_PURCHASE_PATH = PAYMENT + "/"
			+ "create";

	/**
	 * Fixes limit=5 and search by area code, and ends in a searchval= parameter whose value is
	 * left empty here.
	 */
	private static final String GET_NUMBERS_PATH = "purchase/available-phone-numbers?limit=5&searchby=areacode&searchval=";
	private static final String PURCHASE_VALIDATE_PATH = "purchase/validate";
	private static final String PURCHASE_UPGRADE_PATH = "purchase/upgrade";

	private static final String ADD_COMMUNICATION_PATH = GET_CONTACT_FEED_PATH;
	private static final String DELETE_COMMUNICATION_PATH = GET_CONTACT_FEED_PATH;

	private static final String CALL_ACTION = "call-action";
	private static final String CALL_ACTION_PATH = CALL_ACTION + "/"
			+ PARKED_CALL_ID;
	private static final String SLOT = "slot";
	private static final String GREETING = "greeting";
	/**
	 * Resolves to "persona/personaId/greeting/slot/slotId". The create, upload and delete greeting
	 * calls all share it: create and upload are sent as POST, delete as DELETE.
	 */
	private static final String CREATE_GREETING_PATH = FETCH_PERSONA_PATH
			+ "/" + GREETING + "/" + SLOT + "/" + SLOT_ID;
	private static final String DELETE_GREETING_PATH = CREATE_GREETING_PATH;
	private static final String VALIDATE = "validate";
	private static final String COMPLETE = "complete";
	private static final String UPGRADE = "upgrade";

	private static final String PURCHASE = "purchase";
	private static final String REQUEST = "request";
	private static final String CREATE = "create";
	private static final String PLAN = "plan";
	private static final String KEY = "key";
	/**
	 * Carries a fixed systemId=solo query, so every GET_PLANS call sends the same query string.
	 */
	private static final String GET_PLANS_PATH = PLAN + "?systemId=solo";
	private static final String GET_PLAN_DETAILS_PATH = PLAN + "/"
			+ PLAN_ID;
	private static final String MMS = "mms";
	private static final String MMS_PATH = MMS + "/" + COMM_ID;

	/**
	 * Names for paging parameters: a direction of newer or older, a limit and a start. None of
	 * them is placed in any path here; they are package-private so other code in this package can
	 * use them as query names.
	 */
	static final String NEWER = "newer";
	static final String OLDER = "older";
	static final String LIMIT = "limit";
	static final String START = "start";
	static final String DIRECTION = "direction";

	/**
	 * A pure lookup with no side effects. Several Calls share one path and differ only by method,
	 * e.g. CREATE_GREETING and UPLOAD_GREETING both return CREATE_GREETING_PATH. A Call with no
	 * case returns the empty string.
	 */
	public static String getUrlPath(Call call) {
		switch (call) {
			case MIN_VERSION:
				return MIN_VERSION_PATH;
			case GET_COUNTRY:
				return GET_COUNTRY_PATH;
			case GET_SUPPORTED_COUNTRIES:
				return GET_SUPPORTED_COUNTRIES_PATH;
			case FETCH_PERSONAS:
				return FETCH_PERSONAS_PATH;
			case FETCH_PERSONA:
				return FETCH_PERSONA_PATH;
			case VALIDATE_USER:
				return VALIDATE_REQUEST_PATH;
			case CREATE_USER:
				return CREATE_USER_PATH;
			case GET_NUMBERS:
				return GET_NUMBERS_PATH;
			case CREATE_PERSONA:
				return CREATE_PERSONA_PATH;
			case UPDATE_PERSONA:
				return UPDATE_PERSONA_PATH;
			case UPDATE_USER:
				return UPDATE_USER_PATH;
			case GET_SKUS:
				return GET_SKUS_PATH;
			case CHECK_RESYNC_USER:
				return CHECK_RESYNC_USER_PATH;
			case RESYNC_USER:
				return RESYNC_USER_PATH;
			case GET_GLOBAL_FEED:
				return GET_GLOBAL_FEED_PATH;
			case GET_CONTACT_FEED:
				return GET_CONTACT_FEED_PATH;
			case GET_PERSONA_FEED:
				return GET_PERSONA_FEED_PATH;
			case GET_CONTACT:
				return GET_CONTACT_PATH;
			case CREATE_CONTACT_GROUP:
				return CREATE_CONTACT_GROUP_PATH;
			// Deleting a contact group goes to "persona/personaId/contact", not to the
			// ".../contact/groups" path used to create one.
			case DELETE_CONTACT_GROUP:
				return UPDATE_CONTACT_GROUP_PATH;
			case PURCHASE_VALIDATE:
				return PURCHASE_VALIDATE_PATH;
			case PURCHASE_UPGRADE:
				return PURCHASE_UPGRADE_PATH;
			case ADD_COMMUNICATION:
				return ADD_COMMUNICATION_PATH;
			case DELETE_COMMUNICATION:
				return DELETE_COMMUNICATION_PATH;
			case CREATE_GREETING:
				return CREATE_GREETING_PATH;
			case FETCH_PERSONAS_LIGHT:
				return FETCH_PERSONAS_LIGHT_PATH;
			case FETCH_PERSONA_LIGHT:
				return FETCH_PERSONA_LIGHT_PATH;
			case CALL_ACTION:
				return CALL_ACTION_PATH;
			case DELETE_GREETING:
				return DELETE_GREETING_PATH;
			case UPLOAD_GREETING:
				return CREATE_GREETING_PATH;
			case CREATE_STRIPE_PURCHASE:
				return CREATE_STRIPE_PURCHASE_PATH;
			case RETRIEVE_STRIPE_PAYMENT_METHODS:
				return RETRIEVE_STRIPE_PAYMENT_METHODS_PATH;
			case RETRIEVE_STRIPE_PAYMENT_KEY:
				return RETRIEVE_STRIPE_PAYMENT_KEY_PATH;
			case UPDATE_STRIPE_PAYMENT_METHOD:
				return UPDATE_STRIPE_PAYMENT_METHOD_PATH;
			case GET_PLANS:
				return GET_PLANS_PATH;
			case GET_PLAN_DETAILS:
				return GET_PLAN_DETAILS_PATH;
			// SEND_MMS and GET_MMS share "mms/commId". getCallMethod sends the first as POST and
			// lets the second fall through to GET.
			case SEND_MMS:
			case GET_MMS:
				return MMS_PATH;
			default:
				return "";
		}
	}

	/**
	 * Returns a Volley Request.Method int. Any Call not listed here, including every fetch, lookup
	 * and feed call, falls through to GET, so a new write endpoint has to be added here or it goes
	 * out as a GET.
	 */
	public static int getCallMethod(Call call) {
		switch (call) {
			case VALIDATE_USER:
			case CREATE_USER:
			case CREATE_PERSONA:
			case UPDATE_PERSONA:
			case UPDATE_USER:
			case RESYNC_USER:
			case CREATE_CONTACT_GROUP:
			case PURCHASE_VALIDATE:
			case PURCHASE_UPGRADE:
			case ADD_COMMUNICATION:
			case CREATE_GREETING:
			case CALL_ACTION:
			case UPLOAD_GREETING:
			case CREATE_STRIPE_PURCHASE:
			case UPDATE_STRIPE_PAYMENT_METHOD:
			case SEND_MMS:
				return Request.Method.POST;
			// Only these three are sent as DELETE. Their paths are shared with POST calls, e.g.
			// DELETE_GREETING with CREATE_GREETING.
			case DELETE_CONTACT_GROUP:
			case DELETE_COMMUNICATION:
			case DELETE_GREETING:
				return Request.Method.DELETE;
			default:
				return Request.Method.GET;
		}
	}
}
