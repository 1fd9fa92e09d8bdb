/*
 * Fetches the plans on offer, stores all of them through planDAO, then passes the same list and
 * the call to the listener. If parsing fails, connectionError gets an empty message and nothing is
 * stored.
 */
package flyp.android.volley.routines.purchase;

import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.storage.PlanDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

/**
 * Fetches the plans on offer and stores them.
 */
public class GetSystemPlansRoutine extends StringRoutine {

    private PlanDAO planDAO;
    private VolleyBackend backend;
    private GetPlansListener listener;

    public interface GetPlansListener extends RoutineListener {
        void onPlansRetrieved(Call call, List<SystemPlan> plans);
    }

    public GetSystemPlansRoutine(PlanDAO planDAO, VolleyBackend backend, GetPlansListener listener) {
        super(listener);
        this.planDAO = planDAO;
        this.backend = backend;
        this.listener = listener;
    }

    public void run() {
        backend.getPlans(this);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        List<SystemPlan> plans = JsonParser.getList(response, SystemPlan.class);
        if (plans == null) {
            listener.connectionError(call, "");
            return;
        }
        // Stored before the listener is told, so the plans are already in planDAO when
        // onPlansRetrieved runs; PaidNumber.create waits on this callback before returning.
        planDAO.save(plans);
        listener.onPlansRetrieved(call, plans);
    }
}
