package flyp.android.volley.backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flyp.android.logging.Log;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.ProductInfo;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Reads the backend's JSON answers into the app's objects; keys are the objects' field names, as
 * for FlypAPI's Gson.
 */
public class JsonParser {
	private static final String TAG = "JsonParser";
	private static final Gson gson = new Gson();

	/** The object, or null when the text is not one. */
	public static <T> T getObject(String json, Class<T> type) {
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			Log.getInstance().e(TAG, "unreadable " + type.getSimpleName() + ": " + json, e);
			return null;
		}
	}

	/** The list, or null when the text is not a JSON array of them. */
	public static <T> ArrayList<T> getList(String json, Class<T> type) {
		try {
			return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
		} catch (RuntimeException e) {
			Log.getInstance().e(TAG, "unreadable list of " + type.getSimpleName() + ": " + json, e);
			return null;
		}
	}

	private static <T> List<T> orEmpty(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	public static List<Communication> getCommunications(String json) {
		return orEmpty(getList(json, Communication.class));
	}

	public static List<Contact> getContacts(JSONArray json) {
		return orEmpty(getList(json.toString(), Contact.class));
	}

	public static List<Persona> getPersonas(String json) {
		return getList(json, Persona.class);
	}

	public static List<ProductInfo> getSkus(String json) {
		return getList(json, ProductInfo.class);
	}

	/** The server sends each persona whole, so nothing is added; kept for its callers. */
	public static Persona addPersonaExtras(Persona persona, PlanDAO planDAO, FileUtil fileUtil) {
		return persona;
	}
}
