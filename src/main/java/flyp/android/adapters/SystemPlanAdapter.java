/*
 * Lists the system plans; each row shows a flag bitmap, a label and a short description, and a tap
 * passes the plan to the listener. getSystemPlan reads from the same list the rows are bound from,
 * so a position means the same plan to callers as it does on screen.
 */
package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.purchase.SystemPlan;

import java.util.List;

/**
 * One row per plan: flag (once downloaded), label and short description. A tap selects the plan.
 */
public class SystemPlanAdapter extends RecyclerView.Adapter<SystemPlanAdapter.ViewHolder> {
    private Context ctx;
    /**
     * Held as passed, so the owner must notify the adapter after changing it.
     */
    private List<SystemPlan> plans;
    private SystemPlanAdapterListener listener;

    public SystemPlanAdapter(Context ctx, List<SystemPlan> plans, SystemPlanAdapterListener listener) {
        this.ctx = ctx;
        this.plans = plans;
        this.listener = listener;
    }

    /**
     * Throws if position is outside the list, as List.get does.
     */
    public SystemPlan getSystemPlan(int position) {
        return plans.get(position);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.item_system_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SystemPlan plan = plans.get(position);
        // Set on every bind, so a recycled row shows this plan's bitmap rather than a flag left
        // from an earlier plan.
        holder.flag.setImageBitmap(plan.getFlagBitmap());
        holder.label.setText(plan.getLabel());
        holder.description.setText(plan.getShortDescription());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan is captured when the row is bound, so a tap reports the plan that row
                // shows.
                listener.onSystemPlanSelected(plan);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView flag;
        TextView label, description;

        ViewHolder(View v) {
            super(v);
            flag = v.findViewById(R.id.lisp_flag);
            label = v.findViewById(R.id.lisp_label);
            description = v.findViewById(R.id.lisp_description);
        }
    }

    public interface SystemPlanAdapterListener {
        void onSystemPlanSelected(SystemPlan plan);
    }
}
