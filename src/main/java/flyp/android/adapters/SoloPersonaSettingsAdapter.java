/*
 * Lists personas with their plan labels, read from a map keyed by persona id. On construction the
 * adapter registers with RefreshManager under TAG. onRefreshView reloads every persona from the
 * store into the same list, puts each one's plan label into the same map, then redraws. The list
 * and map passed in are changed in place, so the caller sees the same contents.
 */
package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.image.AssetManager;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.Refreshable;

import java.util.List;
import java.util.Map;

/**
 * The numbers on the settings screen, each with its colour, number and plan; a tap opens its
 * settings. Shows the numbers stored anew when the screens are told to redraw, e.g. after a refresh.
 */
public class SoloPersonaSettingsAdapter extends RecyclerView.Adapter<SoloPersonaSettingsAdapter.Holder>
        implements Refreshable {
    /**
     * The key under which this adapter registers itself with RefreshManager.
     */
    private static final String TAG = "SoloPersonaSettingsAdapter";
    private final Context ctx;
    private final List<Persona> personas;
    /**
     * Persona id to plan label; filled by the caller at first and updated in onRefreshView.
     */
    private final Map<String, String> planLabels;
    private final MDNUtil mdnUtil;
    private final SoloPersonaListListener listener;

    public interface SoloPersonaListListener {
        void onPersonaPressed(Persona persona);
    }

    public SoloPersonaSettingsAdapter(Context ctx, List<Persona> personas, Map<String, String> planLabels, MDNUtil mdnUtil,
                                      SoloPersonaListListener listener) {
        this.ctx = ctx;
        this.personas = personas;
        this.planLabels = planLabels;
        this.mdnUtil = mdnUtil;
        this.listener = listener;
        RefreshManager.getInstance().addListener(TAG, this);
    }

    @Override
    public void onRefreshView() {
        FlypApp app = FlypApp.getInstance();
        // Clears and refills the same list object rather than replacing it, so the caller's
        // reference stays current.
        personas.clear();
        personas.addAll(app.getPersonaDAO().getAllPersonas());
        for (Persona persona : personas) {
            // Each persona's plan is looked up and its label read straight away, so every
            // persona's plan must be in the store when a refresh runs.
            planLabels.put(persona.getId(), app.getPlanDAO().getPlanforId(persona.getPlanId()).getLabel());
        }
        // The whole list is redrawn because personas may have been added, removed or reordered.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(ctx).inflate(R.layout.list_item_solo_persona, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Persona persona = personas.get(position);
        holder.color.setColorFilter(AssetManager.getInstance().getPersonaColor(persona.getColorIndex()));
        holder.name.setText(persona.getName());
        holder.number.setText(mdnUtil.formatInternational(persona.getNumber(), persona.getCountryCode()));
        // A persona with no entry in the map gets null text.
        holder.plan.setText(planLabels.get(persona.getId()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPersonaPressed(persona);
            }
        });
    }

    @Override
    public int getItemCount() {
        return personas.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView color;
        final TextView name, number, plan;

        Holder(View v) {
            super(v);
            color = v.findViewById(R.id.lsp_color);
            name = v.findViewById(R.id.lsp_name);
            number = v.findViewById(R.id.lsp_number);
            plan = v.findViewById(R.id.lsp_plan);
        }
    }
}
