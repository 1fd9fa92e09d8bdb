/*
 * Turns a persona fetch response into Persona objects off the UI thread with Gson. Each persona is
 * then enriched through JsonParser with plan and file data. Any runtime failure gives a null list.
 * The listener gets result 1 with the list, or 0 with null.
 */
package flyp.android.tasks.persona;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flyp.android.pojo.persona.Persona;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.JsonParser;

import java.util.List;

/**
 * Reads the personas of a fetch response, with the extras the app adds to each; a null list on
 * failure.
 */
public class ParsePersonasTask extends AsyncTask<Void, Void, List<Persona>> {

    private String response;
    private PlanDAO planDAO;
    private FileUtil fileUtil;
    private ParsePersonasListener listener;

    public ParsePersonasTask(String response, PlanDAO planDAO, FileUtil fileUtil, ParsePersonasListener listener) {
        this.response = response;
        this.planDAO = planDAO;
        this.fileUtil = fileUtil;
        this.listener = listener;
    }

    @Override
    protected List<Persona> doInBackground(Void... voids) {
        try {
            // The anonymous TypeToken subclass keeps the List<Persona> element type at run time,
            // so Gson builds Persona objects rather than maps.
            List<Persona> personas = new Gson().fromJson(response, new TypeToken<List<Persona>>() {}.getType());
            for (Persona p : personas) {
                JsonParser.addPersonaExtras(p, planDAO, fileUtil);
            }
            return personas;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Persona> personas) {
        // Success is judged only by whether a list came back, so an empty list still counts as 1.
        listener.onPersonasParsed(personas == null ? 0 : 1, personas);
    }

    public interface ParsePersonasListener {
        void onPersonasParsed(Integer result, List<Persona> list);
    }
}
