/*
 * Builds one drawer row per persona, reusing convertView when the list offers one. Each bind
 * resets the highlight, the do-not-disturb icon, the menu button and all three click listeners, so
 * a recycled row keeps nothing from its last persona. The highlight follows the app's selected
 * persona, compared by id. Menu choices go through showMenu, which checks the network for three of
 * them before forwarding anything to menuListener.
 */
package flyp.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.network.NetworkManager;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.feature.DNDBannerUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.util.text.MDNUtil;

import java.util.Collections;
import java.util.List;

/**
 * The drawer's list of numbers ("All Numbers" first, its id null). A tap chooses the number; each
 * real number has a menu of its actions and shows whether it is in do-not-disturb mode.
 */
public class NavDrawerAdapter extends ArrayAdapter<Persona> {
    private final int layoutRes;
    private final FlypApp app;
    private final NDAdapterListener listener;
    private final PopupMenuListener menuListener;

    public interface NDAdapterListener {
        void personaSelected(Persona persona);

        void showNoConnectionMessage(String message);

        void showDnDMessage();
    }

    public interface PopupMenuListener {
        void onVoicemailGreetingPressed(String personaId);

        void onQuickReplyPressed(String personaId);

        void onShareNumberPressed(String personaId);

        void onNumberSettingsPressed(String personaId);

        void onSwapNumber(String personaId);
    }

    public NavDrawerAdapter(Context ctx, int layoutRes, List<Persona> personas, FlypApp app,
                            NDAdapterListener listener, PopupMenuListener menuListener) {
        super(ctx, layoutRes, personas);
        this.layoutRes = layoutRes;
        this.app = app;
        this.listener = listener;
        this.menuListener = menuListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        final Persona persona = getItem(position);
        // A null id marks the "All Numbers" row: it gets no number text, no do-not-disturb icon
        // and no menu.
        boolean isAll = persona.getId() == null;
        Persona selected = FlypApp.getSelectedPersona();
        // With nothing selected only the All row is highlighted; with persona "p1" selected only
        // the row whose id equals "p1" is, never the All row, whose id is null.
        boolean isSelected = selected == null ? isAll : persona.getId() != null && persona.getId().equals(selected.getId());

        ((ImageView) row.findViewById(R.id.lip_color)).setColorFilter(AssetManager.getInstance().getPersonaColor(persona.getColorIndex()));
        ((TextView) row.findViewById(R.id.lip_name)).setText(persona.getName());
        ((TextView) row.findViewById(R.id.lip_number)).setText(isAll ? ""
                : MDNUtil.getInstance().formatInternational(persona.getNumber(), persona.getCountryCode()));
        // 0 clears the background, so a recycled row that was highlighted loses it.
        row.setBackgroundResource(isSelected ? R.color.nav_selected : 0);

        ImageView dnd = row.findViewById(R.id.lip_dnd);
        // DNDBannerUtil is given a one-element list, so a non-empty result means this persona
        // alone has a line to show.
        dnd.setVisibility(!isAll && !DNDBannerUtil.getDndLines(Collections.singletonList(persona)).isEmpty() ? View.VISIBLE : View.GONE);
        dnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showDnDMessage();
            }
        });

        final ImageButton menu = row.findViewById(R.id.lip_menu);
        menu.setVisibility(isAll ? View.GONE : View.VISIBLE);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the id is captured, so the menu acts on the persona this row was last bound
                // to.
                showMenu(menu, persona.getId());
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.personaSelected(persona);
            }
        });
        return row;
    }

    /**
     * Inflates the persona actions and forwards the chosen item with this persona's id to
     * menuListener.
     */
    private void showMenu(View anchor, final String personaId) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        popup.inflate(R.menu.persona_actions);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // these change the number on the server
                if ((id == R.id.persona_greeting || id == R.id.persona_quick_reply || id == R.id.persona_swap)
                        && !NetworkManager.haveNetworkConnection(app)) {
                    // When offline none of these three is forwarded; the listener is told with an
                    // empty message instead.
                    listener.showNoConnectionMessage("");
                } else if (id == R.id.persona_greeting) {
                    menuListener.onVoicemailGreetingPressed(personaId);
                } else if (id == R.id.persona_quick_reply) {
                    menuListener.onQuickReplyPressed(personaId);
                } else if (id == R.id.persona_share) {
                    menuListener.onShareNumberPressed(personaId);
                } else if (id == R.id.persona_settings) {
                    menuListener.onNumberSettingsPressed(personaId);
                } else if (id == R.id.persona_swap) {
                    menuListener.onSwapNumber(personaId);
                }
                // Every click is reported as handled, including ids matching no branch, which do
                // nothing.
                return true;
            }
        });
        popup.show();
    }
}
