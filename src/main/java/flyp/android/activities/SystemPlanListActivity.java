/*
 * Lists the system plans a new persona can be bought under. onCreate colors the toolbar for the
 * next persona slot and starts GetSystemPlansRoutine. onPlansRetrieved sorts the plans, keeps only
 * the available ones, gives them to the adapter and starts one flag download per row. Each
 * BitmapHandler carries its row index, so onBitmapResponse places the image in the right row.
 * Choosing a plan opens SystemPlanDetailsActivity with that plan parcelled and recharge set to
 * false.
 */
package flyp.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.android.volley.VolleyError;

import flyp.android.R;
import flyp.android.adapters.SystemPlanAdapter;
import flyp.android.comparators.SystemPlanComparator;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlan;
import flyp.android.views.activities.SystemPlanListView;
import flyp.android.volley.backend.BitmapHandler;
import flyp.android.volley.backend.Call;
import flyp.android.volley.routines.purchase.GetSystemPlansRoutine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemPlanListActivity extends FlypActivity implements
        GetSystemPlansRoutine.GetPlansListener,
        SystemPlanAdapter.SystemPlanAdapterListener,
        BitmapHandler.BitmapListener {
    private static final String TAG = "SystemPlanListActivity";
    private SystemPlanListView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_plan_list);

        view = findViewById(R.id.systemplan_root);
        List<Persona> personas = personaDAO.getAllPersonas();
        // The color index is one past the stored persona count, the same default
        // SystemPlanDetailsActivity uses.
        int color = assetManager.getPersonaColor(String.valueOf(personas.size() + 1));
        boolean first = personas.size() == 0;
        initToolbar(getString(R.string.choose_your_country), color, first);
        new GetSystemPlansRoutine(planDAO, backend, this).run();
    }

    @Override
    public void onPlansRetrieved(Call call, List<SystemPlan> plans) {
        // The passed list is sorted in place before filtering, so the available plans keep the
        // comparator's order.
        Collections.sort(plans, new SystemPlanComparator());
        List<SystemPlan> availablePlanList = new ArrayList<>();

        for (SystemPlan plan : plans) {
            if (plan.isAvailable()) {
                availablePlanList.add(plan);
            }
        }

        SystemPlanAdapter adapter = new SystemPlanAdapter(this, availablePlanList, this);
        view.init(adapter);

        // download flag bitmaps for list
        for (int i = 0; i < availablePlanList.size(); i++) {
            // Index i is the position in availablePlanList, which is also the adapter position the
            // bitmap is later set at.
            backend.downloadImage(availablePlanList.get(i).getFlagUrl(), new BitmapHandler(i, this));
        }

    }

    @Override
    public void connectionError(Call call, String error) {
        view.stopProgress();
        // Only a failed plan fetch shows the alert; any other failed call just stops the progress
        // indicator.
        if (call.equals(Call.GET_PLANS)) {
            alertDialogUtil.showAlert(this,
                    getString(R.string.server_error),
                    getString(R.string.could_not_retrieve_plans) + error,
                    true);
        }
    }

    @Override
    public void onSystemPlanSelected(SystemPlan plan) {
        Intent intent = new Intent(this, SystemPlanDetailsActivity.class);
        intent.putExtra("SystemPlan", plan);
        intent.putExtra("recharge", false);
        startActivity(intent);
        statTracker.onChoosePlan(TAG, plan.getSystemPlanId());
    }

    @Override
    public void onBitmapResponse(int position, Bitmap bitmap) {
        view.setBitmap(position, bitmap);
    }

    @Override
    public void onErrorResponse(int position, VolleyError error) {
        // A failed flag download is only logged, and its row stays without an image.
        log.d(TAG, "position: " + position + " network error");
    }
}
