/*
 * Builds one settings row per persona, reusing convertView when the list offers one. The number is
 * formatted with the persona's country code, and a trial persona also shows when the trial ends.
 * The do-not-disturb icon shows unless the status is exactly "available". The row layout's menu
 * button is always hidden, and a row tap reports the persona.
 */
package flyp.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.image.AssetManager;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;

import java.util.List;

/**
 * The numbers on the settings screen of the other flavours: colour, name, number (with the trial's
 * end for a trial) and do-not-disturb; a tap selects the number.
 */
public class PersonaSettingsAdapter extends ArrayAdapter<Persona> {
    private final int layoutRes;
    private final AssetManager assetManager;
    private final DateTimeUtil dateTimeUtil;
    private final MDNUtil mdnUtil;
    private final PersonaAdapterListener listener;

    public interface PersonaAdapterListener {
        void onPersonaSelected(Persona persona);
    }

    public PersonaSettingsAdapter(Context ctx, int layoutRes, List<Persona> personas, AssetManager assetManager,
                                  DateTimeUtil dateTimeUtil, MDNUtil mdnUtil, PersonaAdapterListener listener) {
        super(ctx, layoutRes, personas);
        this.layoutRes = layoutRes;
        this.assetManager = assetManager;
        this.dateTimeUtil = dateTimeUtil;
        this.mdnUtil = mdnUtil;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        final Persona persona = getItem(position);
        // For a trial, the shown text becomes the number, two spaces, the expiry label, a space
        // and the formatted expiration.
        String number = mdnUtil.formatInternational(persona.getNumber(), persona.getCountryCode());
        if (persona.isTrial()) {
            number += "  " + getContext().getString(R.string.call_trial_expires) + " " + dateTimeUtil.formatTrialTimestamp(persona.getExpiration());
        }
        ((ImageView) row.findViewById(R.id.lip_color)).setColorFilter(assetManager.getPersonaColor(persona.getColorIndex()));
        ((TextView) row.findViewById(R.id.lip_name)).setText(persona.getName());
        ((TextView) row.findViewById(R.id.lip_number)).setText(number);
        // The literal is compared to the status, so a null or any other status counts as
        // unavailable and shows the icon.
        row.findViewById(R.id.lip_dnd).setVisibility("available".equals(persona.getStatus()) ? View.GONE : View.VISIBLE);
        // This layout also has a menu button, which is hidden here because this screen offers no
        // per-number menu.
        row.findViewById(R.id.lip_menu).setVisibility(View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPersonaSelected(persona);
            }
        });
        return row;
    }
}
