package flyp.android.util.feature;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.logging.Log;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.PersonaDAO;
import flyp.android.util.view.DndManager;
import flyp.android.util.view.interfaces.DndToggled;
import flyp.android.util.view.interfaces.Notifyable;
import flyp.android.views.components.DndBanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles displaying the "DND" banner in the application.
 */
public class DNDBannerUtil implements DndToggled {
	private static final String TAG = DNDBannerUtil.class.getSimpleName();

	private static DNDBannerUtil instance;

	private Map<String, Notifyable> listeners = new HashMap<>();

	private String text;
	private Log log;
	private Resources resources;
	private PersonaDAO personaDAO;

	/**
	 * Returns the singleton instance for DNDBannerUtil
	 * 
	 * @param context
	 *            Context
	 * @return {@link DNDBannerUtil}
	 */
	public static DNDBannerUtil getInstance(Context context) {
		// The first caller's context supplies the resources for the life of the singleton.
		// Contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new DNDBannerUtil(context);
		}

		return instance;
	}

	/**
	 * constructor
	 * 
	 */
	private DNDBannerUtil(Context context) {
		this.resources = context.getResources();
		this.personaDAO = FlypApp.getInstance().getPersonaDAO();
		this.log = Log.getInstance();
		// Registering with DndManager under TAG makes every DND toggle regenerate the text. The
		// text is also built once here so init has a value to show.
		DndManager.getInstance().addListener(TAG, this);

		generateText();
	}

	/**
	 * Sets up the DND banner.
	 * 
	 * @param v
	 *            DND enabled View (required)
	 * @param TAG
	 *            identifier for notification
	 */
	public void init(View v, String TAG) {
		// The view must contain R.id.dnd_banner as a DndBanner. Calling init again with the same
		// TAG replaces the earlier banner.
		DndBanner dnd = v.findViewById(R.id.dnd_banner);
		dnd.onNotify(text); // set initial text
		listeners.put(TAG, dnd);
	}

	@Override
	public void onDndToggled() {
		// The text is regenerated before listeners are notified so that they receive the new
		// value.
		generateText();
		notifyListeners();
	}

	private void generateText() {
		this.text = getDnDText();
		log.d(TAG, "dndheader generated: " + text);
	}

	/**
	 * Builds the DND header text from the personas that are in DND mode:
	 * the persona's name if there is one, "all" if every persona is in DND
	 * mode, otherwise the count. Returns null if none is in DND mode.
	 * 
	 * @return String
	 */
	private String getDnDText() {
		log.d(TAG, "getDnDText");
		// Example: with 4 personas and 2 in DND, the text is prefix + " 2 solo " + numbers. With 4
		// of 4 in DND, it is prefix + " " + all. A single persona in DND always shows its name,
		// even when it is the only persona.
		List<Persona> allLines = this.personaDAO.getAllPersonas(); // all lines
		List<Persona> dndLines = getDndLines(allLines); // dnd lines
		int dndCount = dndLines.size();

		if (dndCount == 1) {
			return resources.getString(R.string.dnd_mode_is_on_for) + " "
					+ dndLines.get(0).getName();
		}

		if (dndCount > 1) {
			if (dndCount == allLines.size()) {
				return resources.getString(R.string.dnd_mode_is_on_for) + " "
						+ resources.getString(R.string.dnd_mode_all);
			}
			return resources.getString(R.string.dnd_mode_is_on_for) + " "
					+ dndCount + " solo " + resources.getString(R.string.dnd_mode_numbers);
		}

		return null;
	}

	private void notifyListeners() {
		for (Iterator<Map.Entry<String, Notifyable>> it = listeners.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Notifyable> entry = it.next();
			if (entry.getValue() != null) {
				// Throwable is caught for each listener so that one failing banner does not stop
				// the rest from updating.
				try {
					entry.getValue().onNotify(text);
				} catch (Throwable e) {
					log.e(e);
				}
			}
		}
	}

	/**
	 * Returns the personas whose status is do-not-disturb
	 * 
	 * @return List<Persona>
	 */
	public static List<Persona> getDndLines(List<Persona> lines) {
		List<Persona> retVal = new ArrayList<>();

		for (Persona persona : lines) {
			// The status must equal "donotdisturb" exactly, including case.
			if (persona.getStatus().equals("donotdisturb")) {
				retVal.add(persona);
			}
		}

		return retVal;
	}
}
