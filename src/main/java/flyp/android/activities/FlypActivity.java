package flyp.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.facebook.CallbackManager;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.logging.Log;
import flyp.android.pojo.Client;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.storage.PreferenceManager;
import flyp.android.util.Prefs;
import flyp.android.util.analytics.StatTracker;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.volley.backend.VolleyBackend;

/**
 * FlypActivity - Base Flyp activity that contains common properties and methods.
 */
public abstract class FlypActivity extends AppCompatActivity {

    /**
     * These static fields are set once, when the class loads, and every subclass shares them. The
     * fields from contactDAO to ctx are overwritten each time any subclass runs onCreate.
     */
    protected static FlypApp app = FlypApp.getInstance();
    protected static Client client = Client.getInstance();
    protected static Log log = Log.getInstance();
    protected static VolleyBackend backend = VolleyBackend.getInstance();
    protected static AlertDialogUtil alertDialogUtil = AlertDialogUtil.getInstance();

    protected static PreferenceManager prefs = PreferenceManager.getInstance();
    /**
     * This runs at class load and reads FlypApp.getAppContext(), so that context must exist before
     * the first activity class is loaded.
     */
    protected static Prefs preferences = new Prefs(FlypApp.getAppContext());
    protected static AssetManager assetManager = AssetManager.getInstance();

    // table data access objects
    protected static ContactDAO contactDAO;
    protected static GreetingDAO greetingDAO;
    protected static PersonaDAO personaDAO;
    protected static CommDAO commGlobalDAO;
    protected static CommDAO commContactDAO;
    protected static PlanDAO planDAO;

    protected static StatTracker statTracker;

    /**
     * This holds the application context, not the activity. The static field therefore never keeps
     * a finished activity reachable.
     */
    protected static Context ctx;

    private CallbackManager callbackManager;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactDAO = app.getContactDAO();
        greetingDAO = app.getGreetingDAO();
        personaDAO = app.getPersonaDAO();
        commGlobalDAO = app.getCommGlobalDAO();
        commContactDAO = app.getCommContactDAO();
        planDAO = app.getPlanDAO();
        statTracker = FlypApp.getStatTracker();
        ctx = getApplicationContext();

        // Each activity gets its own callback manager. onActivityResult forwards results to it, so
        // a subclass that overrides onActivityResult must call super.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    /**
     * Initialize the toolbar
     * @param title the title to display
     * @param color the color of the title bar
     * @param showBackBtn show the back button if true
     */
    public void initToolbar(String title, int color, boolean showBackBtn) {
        // Any failure here is logged rather than thrown, including a layout without top_toolbar
        // that leaves the action bar null.
        try {
            Toolbar toolbar = findViewById(R.id.top_toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
            // Passing false does not clear back-button flags set by an earlier call.
            if(showBackBtn) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

        } catch (Throwable t) {
            log.e(t);
        }
    }

    /**
     * Change the title bar color.
     * @param color the color
     */
    public void refreshColor(int color) {
        try {
            // If no support action bar exists yet, the exception is logged and the color is not
            // applied.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        } catch (Throwable t) {
            log.e(t);
        }
    }

    /**
     * Change the title.
     * @param title the title
     */
    public void refreshTitle (String title) {
        try {
            // A null title shows as empty text.
            if (title == null) title = "";
            getSupportActionBar().setTitle(title);
        } catch (Throwable t) {
            log.e(t);
        }
    }

    /**
     * Up (the toolbar's arrow) goes to the parent the manifest names. navigateUpTo answers false
     * when no such parent is found under this screen (always so under Robolectric, which keeps no
     * tasks); this screen then just closes, as the platform closes it in that case.
     */
    @Override
    public void supportNavigateUpTo(Intent upIntent) {
        if (!navigateUpTo(upIntent)) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
