/*
 * Starts one GetSystemPlanRoutine for each distinct plan id among the given personas, passes along
 * the PlanDAO, and registers this object as each routine's listener. Both callbacks are empty, so
 * run returns as soon as every request is started, and nothing is done with the results here.
 */
package flyp.android.volley.routines;

import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileManager;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.purchase.GetSystemPlanRoutine;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches and stores the plan of each persona, which the screens read from PlanDAO. Nobody waits
 * for it, so failures are dropped.
 */
public class DownloadAssetsRoutine implements GetSystemPlanRoutine.GetPlanListener {

    private VolleyBackend backend;
    private List<Persona> personas;
    private PlanDAO planDAO;

    public DownloadAssetsRoutine(VolleyBackend backend, List<Persona> personas, PlanDAO planDAO, FileUtil fileUtil,
                                 FileManager fileManager) {
        this.backend = backend;
        this.personas = personas;
        this.planDAO = planDAO;
    }

    public void run() {
        List<String> planIds = new ArrayList<>();
        for (Persona persona : personas) {
            String planId = persona.getPlanId();
            // Personas without a plan are skipped, and a plan shared by several personas is
            // fetched only once; for plan ids A, A, null, B, only A and B are requested.
            if (planId == null || planIds.contains(planId)) continue;
            planIds.add(planId);
            new GetSystemPlanRoutine(backend, planId, planDAO, this).run();
        }
    }

    @Override
    public void onPlanRetrieved(int status, SystemPlan plan) {
    }

    @Override
    public void connectionError(Call call, String message) {
    }
}
