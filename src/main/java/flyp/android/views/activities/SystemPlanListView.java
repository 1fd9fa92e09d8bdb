/*
 * Lists the available system plans in a RecyclerView, with a progress spinner shown from inflation
 * until init supplies the adapter. init either shows a no-plans message for an empty adapter or
 * installs a vertical LinearLayoutManager and the adapter. setBitmap then updates one plan's flag
 * image in place through that adapter, so it needs init to have run first.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.adapters.SystemPlanAdapter;

public class SystemPlanListView extends RelativeLayout {
    // =============================================================================================
    // Fields
    // =============================================================================================

    // ----- Constants -----
    private static final String TAG = "SystemPlanView";

    // ----- Adapters -----
    private SystemPlanAdapter adapter;

    // ----- UI -----
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView textView;

    // ----- Other -----
    private Context ctx;

    // =============================================================================================
    // Constructors and inflation
    // =============================================================================================
    public SystemPlanListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is kept for building the layout manager in init.
        ctx = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressBar = findViewById(R.id.systemplan_progressBar);
        textView = findViewById(R.id.systemplan_text);
        recyclerView = findViewById(R.id.systemplan_recycler);

        progressBar.setVisibility(VISIBLE);
    }

    // =============================================================================================
    // Initialization
    // =============================================================================================
    public void init(SystemPlanAdapter systemPlanAdapter) {
        // The spinner is hidden before either branch, so it goes away even when no plans came
        // back.
        stopProgress();
        adapter = systemPlanAdapter;

        // An empty adapter shows the "no plans" message. The RecyclerView gets the empty adapter too,
        // so no earlier plans stay listed beneath the message.
        if (adapter.getItemCount() == 0) {
            textView.setText(R.string.no_plans_available);
            recyclerView.setAdapter(systemPlanAdapter);
            return;
        }
        // Clears any no-plans message left by an earlier empty init.
        textView.setText("");

        // A fresh layout manager is made on every non-empty init and replaces the previous one.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ctx);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(systemPlanAdapter);
    }

    /**
     * Public so callers can hide the spinner without supplying an adapter.
     */
    public void stopProgress() {
        progressBar.setVisibility(GONE);
    }

    // =============================================================================================
    // Getters and setters
    // =============================================================================================
    public void setBitmap(int position, Bitmap bitmap) {
        // Stores the bitmap on the plan at that position, then notifyItemChanged makes the
        // RecyclerView rebind only that row so the flag appears; position must be a valid index
        // into the adapter.
        adapter.getSystemPlan(position).setFlagBitmap(bitmap);
        adapter.notifyItemChanged(position);
    }
}
