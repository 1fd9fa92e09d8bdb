/*
 * Base class for the app's fragments. In onCreate it fills shared, static references to the
 * application's DAOs, stat tracker and logger, so subclasses can use them after calling
 * super.onCreate.
 */
package flyp.android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import flyp.android.FlypApp;
import flyp.android.logging.Log;
import flyp.android.pojo.Client;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.analytics.StatTracker;

public abstract class FlypFragment extends Fragment {
    protected static FlypApp app = FlypApp.getInstance();
    protected static Client client = Client.getInstance();
    /**
     * Application context rather than the activity, so it outlives any one activity; it is null
     * until onCreate.
     */
    protected Context ctx;
    /**
     * Static and shared by every fragment; each subclass's onCreate reassigns them from the same
     * FlypApp.
     */
    protected static ContactDAO contactDAO;
    protected static GreetingDAO greetingDAO;
    protected static PersonaDAO personaDAO;
    protected static PlanDAO planDAO;
    protected static CommDAO commContactDAO;
    protected static CommDAO commGlobalDAO;
    protected static StatTracker statTracker;
    protected static Log log = Log.getInstance();
    /**
     * Subclasses declare their own TAG, which hides this one.
     */
    protected static String TAG = "FlypFragment";

    @Override
    public void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        ctx = FlypApp.getInstance().getApplicationContext();

        contactDAO = app.getContactDAO();
        greetingDAO = app.getGreetingDAO();
        personaDAO = app.getPersonaDAO();
        commGlobalDAO = app.getCommGlobalDAO();
        commContactDAO = app.getCommContactDAO();
        planDAO = app.getPlanDAO();
        statTracker = FlypApp.getStatTracker();
    }
}
