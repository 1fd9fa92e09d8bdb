/*
 * Requests the details of the plan planId, saves the parsed plan through planDAO as a one-element
 * list, then gives it to the listener with status 1. A reply that does not parse goes to
 * connectionError with an empty message, and nothing is saved.
 */
package flyp.android.volley.routines.purchase;

import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.storage.PlanDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.Collections;

/**
 * Fetches one plan and stores it.
 */
public class GetSystemPlanRoutine extends StringRoutine {

    private VolleyBackend backend;
    private String planId;
    private PlanDAO planDAO;
    private GetPlanListener listener;

    public interface GetPlanListener extends RoutineListener {
        void onPlanRetrieved(int status, SystemPlan plan);
    }

    public GetSystemPlanRoutine(VolleyBackend backend, String planId, PlanDAO planDAO, GetPlanListener listener) {
        super(listener);
        this.backend = backend;
        this.planId = planId;
        this.planDAO = planDAO;
        this.listener = listener;
    }

    public void run() {
        backend.getPlanDetails(this, planId);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        SystemPlan plan = JsonParser.getObject(response, SystemPlan.class);
        if (plan == null) {
            listener.connectionError(call, "");
            return;
        }
        // The save comes before the callback, so a listener that reads planDAO already finds the
        // plan there.
        planDAO.save(Collections.singletonList(plan));
        listener.onPlanRetrieved(1, plan);
    }
}
