/*
 * Caches fetched system plans as JSON rows keyed by plan id and returns one by id.
 */
package flyp.android.storage;

import android.content.ContentValues;

import flyp.android.FlypApp;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.pojo.purchase.SystemPlanItem;

import java.util.List;

/**
 * PlanDAO - the system plans last fetched.
 */
public class PlanDAO {

    private static final String TABLE = "plan";

    private FlypDatabase db;

    public PlanDAO() {
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    /** Inserts the plans, replacing those with the same ids. */
    public void save(List<SystemPlan> plans) {
        for (SystemPlan plan : plans) {
            ContentValues values = new ContentValues();
            values.put("id", plan.getSystemPlanId());
            values.put("json", FlypDatabase.GSON.toJson(plan));
            // Each plan is its own replace, so a failure partway leaves the earlier plans saved.
            db.replace(TABLE, values);
        }
    }

    public SystemPlanItem getPlanforId(String planId) {
        // Decoded as a SystemPlan and returned through the SystemPlanItem type; null when no plan
        // has that id.
        return db.queryOne(SystemPlan.class, "SELECT json FROM plan WHERE id = ?", planId);
    }
}
