/*
 * Keeps its own list of a feed's communications and binds each one to a row. At each bind it looks
 * up the contact and number (persona) in the app's stores. The persona gives the country code used
 * to format a contact's number and the colour that tints the type icon. replaceAll swaps the whole
 * list but does not notify the recycler, so callers must do that afterwards.
 */
package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.models.GlobalFeed;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.image.AssetManager;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.util.text.MDNUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per conversation: the contact, the latest communication and its time, in the colour of
 * the number it belongs to. A tap opens the conversation; the bin deletes it.
 */
public class GlobalFeedAdapter extends RecyclerView.Adapter<GlobalFeedAdapter.FeedHolder> {
    private final Context ctx;
    private final AssetManager assetManager;
    private final GlobalFeedListener listener;
    /**
     * Owned by the adapter and filled by copying, so later changes to a feed object show only
     * after replaceAll.
     */
    private final List<Communication> comms = new ArrayList<>();

    public interface GlobalFeedListener {
        void onConversationSelected(String id);

        void onDeleteConversationPressed(String convId, String personaId);
    }

    public GlobalFeedAdapter(Context ctx, GlobalFeed globalFeed, AssetManager assetManager, GlobalFeedListener listener) {
        this.ctx = ctx;
        this.assetManager = assetManager;
        this.listener = listener;
        replaceAll(globalFeed);
    }

    /**
     * Clears before copying, so no old entries remain alongside the new ones.
     */
    public void replaceAll(GlobalFeed globalFeed) {
        comms.clear();
        comms.addAll(globalFeed);
    }

    @Override
    public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeedHolder(LayoutInflater.from(ctx).inflate(R.layout.list_item_global_feed, parent, false));
    }

    @Override
    public void onBindViewHolder(FeedHolder holder, int position) {
        final Communication comm = comms.get(position);
        FlypApp app = FlypApp.getInstance();
        // Both lookups run at every bind; either may come back null, and the steps below handle
        // that case.
        Contact contact = app.getContactDAO().getContactforId(comm.getContactId());
        Persona persona = app.getPersonaDAO().getPersonaforId(comm.getPersonaId());
        String countryCode = persona != null ? persona.getCountryCode() : null;

        // With no contact the name is blank; with a null or empty name it falls back to the
        // number, formatted with the persona's country code, or with null when the persona is
        // missing.
        if (contact == null) {
            holder.name.setText("");
        } else if (contact.getName() != null && !contact.getName().isEmpty()) {
            holder.name.setText(contact.getName());
        } else {
            holder.name.setText(MDNUtil.getInstance().formatInternational(contact.getNumber(), countryCode));
        }
        holder.message.setText(getSummary(comm));
        holder.time.setText(DateTimeUtil.getInstance().formatTimestamp(comm.getUpdatedAt()));
        holder.icon.setImageResource(assetManager.getFeedImageResource(comm.getCommType(), false));
        // Passes null as the colour index when the persona is missing, leaving the choice of
        // colour to AssetManager.
        holder.icon.setColorFilter(assetManager.getPersonaColor(persona != null ? persona.getColorIndex() : null));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact id, not a communication id, identifies the conversation that is
                // opened.
                listener.onConversationSelected(comm.getContactId());
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends both ids so the listener can delete the conversation with this contact on
                // this particular number.
                listener.onDeleteConversationPressed(comm.getContactId(), comm.getPersonaId());
            }
        });
    }

    /**
     * Chooses the row's message text by communication type. Texts show their own content, while
     * calls and voicemail show fixed strings. For example, OUTBOUND_CALL gives feed_call. Any type
     * not listed falls to the MMS string.
     */
    private String getSummary(Communication comm) {
        switch (comm.getCommType()) {
            case INBOUND_TEXT:
            case OUTBOUND_TEXT:
                return comm.getContent();
            case INBOUND_CALL_MISSED:
                return ctx.getString(R.string.feed_missed_call);
            case INBOUND_CALL_RECIEVED:
            case OUTBOUND_CALL:
                return ctx.getString(R.string.feed_call);
            case VOICEMAIL:
                return ctx.getString(R.string.feed_voicemail);
            default:
                return ctx.getString(R.string.feed_mms);
        }
    }

    @Override
    public int getItemCount() {
        return comms.size();
    }

    static class FeedHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, message, time;
        final ImageButton delete;

        FeedHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.gf_icon);
            name = itemView.findViewById(R.id.gf_name);
            message = itemView.findViewById(R.id.gf_message);
            time = itemView.findViewById(R.id.gf_time);
            delete = itemView.findViewById(R.id.gf_delete);
        }
    }
}
