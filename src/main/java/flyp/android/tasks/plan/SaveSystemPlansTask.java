/*
 * Writes the fetched system plans through PlanDAO off the UI thread, then tells the listener,
 * which receives no result value.
 */
package flyp.android.tasks.plan;

import android.os.AsyncTask;

import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.storage.PlanDAO;

import java.util.List;

/**
 * Stores the system plans fetched.
 */
public class SaveSystemPlansTask extends AsyncTask<Void, Void, Void> {

    private PlanDAO planDAO;
    private List<SystemPlan> plans;
    private SaveSystemPlansListener listener;

    public SaveSystemPlansTask(PlanDAO planDAO, List<SystemPlan> plans, SaveSystemPlansListener listener) {
        this.planDAO = planDAO;
        this.plans = plans;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The whole list goes to the DAO in a single call.
        planDAO.save(plans);
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        listener.onSystemPlansSaved();
    }

    public interface SaveSystemPlansListener {
        void onSystemPlansSaved();
    }
}
