/*
 * Decides where the user goes when they ask to create a persona and reports the choice as an
 * Intent through RedirectorListener. redirect checks the account state in order. It either returns
 * an Intent for the missing setup step or starts CreatePersonaRoutine with this object as that
 * routine's listener. The routine then calls back into personaCreated, which builds the completion
 * Intent. On failure it calls one of the two error callbacks, which clear the stored "sys_id"
 * preference and show an alert instead of redirecting.
 */
package flyp.android.util;

import android.content.Intent;

import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.activities.NumberSelectorActivity;
import flyp.android.activities.PersonaCompleteActivity;
import flyp.android.activities.SetupActivity;
import flyp.android.activities.SystemPlanListActivity;
import flyp.android.logging.Log;
import flyp.android.pojo.Client;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.storage.PreferenceManager;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.persona.CreatePersonaRoutine;

public class CreatePersonaRedirector implements CreatePersonaRoutine.CreatePersonaListener
{
    public interface RedirectorListener
    {
        void onCreatePersonaRedirect(
                final Intent intent);
    }

    private static final String TAG = "CreatePersonaRedirector";

    private Log log = Log.getInstance();

    private FlypActivity activity;
    private Client client;
    private String number;
    /**
     * When true, redirect sends the user to pick a number instead of creating the persona with the
     * number passed in.
     */
    private boolean numberSelection;
    private String systemPlanId;
    private VolleyBackend backend;
    private GreetingDAO greetingDAO;
    private PlanDAO planDAO;
    private PersonaDAO personaDAO;
    private AlertDialogUtil alertDialogUtil;
    private PreferenceManager prefs;
    private RedirectorListener listener;

    public CreatePersonaRedirector(
            final FlypActivity activity, final Client client, final String number,
            final boolean numberSelection, final String sysPlanId,
            final VolleyBackend backend, final GreetingDAO greetingDAO,
            final PlanDAO planDAO, final PersonaDAO personaDAO, final AlertDialogUtil alertDialogUtil,
            final PreferenceManager prefs, final RedirectorListener listener)
    {
        this.activity = activity;
        this.client = client;
        this.number = number;
        this.numberSelection = numberSelection;
        this.systemPlanId = sysPlanId;
        this.backend = backend;
        this.greetingDAO = greetingDAO;
        this.planDAO = planDAO;
        this.personaDAO = personaDAO;
        this.alertDialogUtil = alertDialogUtil;
        this.prefs = prefs;
        this.listener = listener;

        log.d(TAG, "systemPlanId: " + sysPlanId +
                " numberSelection: " + numberSelection);
    }

    public void redirect()
    {
        // The checks run in priority order and the first match wins. For example, a client with a
        // user id, no systemPlanId and numberSelection true still goes to SystemPlanListActivity,
        // not NumberSelectorActivity.
        if (client.getUserId() == null)
        {
            listener.onCreatePersonaRedirect(new Intent(activity, SetupActivity.class));
        } else if (systemPlanId == null)
        {
            listener.onCreatePersonaRedirect(new Intent(activity, SystemPlanListActivity.class));
        } else if (numberSelection)
        {
            listener.onCreatePersonaRedirect(new Intent(activity, NumberSelectorActivity.class));
        } else
        {
            // Reached only when a user id and a system plan id both exist and number selection is
            // off.
            runCreatePersonaRoutine();
        }
    }

    /**
     * Public, so callers can start creation directly and skip the checks in redirect. number and
     * systemPlanId are passed to the routine as given.
     */
    public void runCreatePersonaRoutine()
    {
        CreatePersonaRoutine createPersonaRoutine = new CreatePersonaRoutine(
                number,
                systemPlanId,
                activity,
                backend,
                personaDAO,
                greetingDAO,
                planDAO,
                FileUtil.getInstance(),
                this);

        createPersonaRoutine.run();
    }

    @Override
    public void createPersonaError(Call call)
    {
        // Clears the stored "sys_id" value, and no Intent is sent to the listener on this path.
        prefs.putString("sys_id", null);
        alertDialogUtil.showAlert(
                activity,
                activity.getString(R.string.no_available_numbers_title),
                activity.getString(R.string.we_are_out_of_numbers),
                true);
    }

    @Override
    public void personaCreated(final Persona persona){
        Intent intent = new Intent(activity, PersonaCompleteActivity.class);

        intent.putExtra("PERSONA_NAME", persona.getName());
        intent.putExtra("PERSONA_NUMBER", persona.getNumber());
        intent.putExtra("PERSONA_ID", persona.getId());
        intent.putExtra("PERSONA_TYPE", persona.getName());
        intent.putExtra("countryCode", persona.getCountryCode());

        // Only the success path hands an Intent to the listener, while both error callbacks show
        // an alert instead.
        listener.onCreatePersonaRedirect(intent);
    }

    @Override
    public void connectionError(final Call call, final String error)
    {
        prefs.putString("sys_id", null);
        // The server's error text is appended directly to the localized error_getting_flyp
        // message.
        alertDialogUtil.showAlert(
                activity,
                activity.getString(R.string.server_error),
                activity.getString(R.string.error_getting_flyp) + error,
                false);
    }
}
