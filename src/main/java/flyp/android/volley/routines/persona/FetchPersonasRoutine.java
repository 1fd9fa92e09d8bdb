/*
 * Fetches the user's personas in three asynchronous stages, each started by the previous stage's
 * callback. The backend reply is handed to a ParsePersonasTask. Its list is handed to a
 * SavePersonasTask, which also gets the persona, greeting and contact DAOs. Both tasks run on
 * AsyncTask.THREAD_POOL_EXECUTOR, with this routine as their listener. The listener hears true
 * only when the save reports 1, and RefreshManager's listeners are notified just before. A null
 * parsed list or any other save result reports false.
 */
package flyp.android.volley.routines.persona;

import android.os.AsyncTask;

import flyp.android.pojo.persona.Persona;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.tasks.persona.ParsePersonasTask;
import flyp.android.tasks.persona.SavePersonasTask;
import flyp.android.util.file.FileUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

/**
 * Fetches all of the user's personas, then parses and stores them, and tells the screens to redraw.
 */
public class FetchPersonasRoutine extends StringRoutine implements ParsePersonasTask.ParsePersonasListener,
        SavePersonasTask.SavePersonasListener {

    private VolleyBackend backend;
    private PlanDAO planDAO;
    private PersonaDAO personaDAO;
    private GreetingDAO greetingDAO;
    private ContactDAO contactDAO;
    private FileUtil fileUtil;
    private FetchPersonaListener listener;

    public interface FetchPersonaListener extends RoutineListener {
        void onPersonasFetched(boolean success);
    }

    public FetchPersonasRoutine(VolleyBackend backend, PlanDAO planDAO, PersonaDAO personaDAO, GreetingDAO greetingDAO,
                                ContactDAO contactDAO, FileUtil fileUtil, FetchPersonaListener listener) {
        super(listener);
        this.backend = backend;
        this.planDAO = planDAO;
        this.personaDAO = personaDAO;
        this.greetingDAO = greetingDAO;
        this.contactDAO = contactDAO;
        this.fileUtil = fileUtil;
        this.listener = listener;
    }

    public void run() {
        backend.fetchPersonas(this);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // Parsing runs off the thread that delivered the reply, and on the pool rather than queued
        // behind other AsyncTasks on the serial default executor.
        new ParsePersonasTask(response, planDAO, fileUtil, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPersonasParsed(Integer result, List<Persona> personas) {
        // The Integer result is not consulted; only a null list counts as failure. An empty list
        // still goes to the save task.
        if (personas == null) listener.onPersonasFetched(false);
        else new SavePersonasTask(personaDAO, greetingDAO, contactDAO, personas, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPersonasSaved(int result) {
        // Screens are asked to redraw only after a successful save, and before the routine's own
        // listener hears the outcome.
        if (result == 1) RefreshManager.getInstance().notifyListeners();
        listener.onPersonasFetched(result == 1);
    }
}
