/*
 * Binds a list of contacts into recycler rows, showing each name, the number formatted
 * internationally with no country hint, and a blocked marker only for blocked contacts. A row tap
 * passes the contact id to the item listener. The overflow button shows only when an action
 * listener has been set at bind time. Its popup sends each menu choice, with the same id, to that
 * action listener. Setting the action listener after rows are bound leaves those rows without the
 * button until they are bound again.
 */
package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.contact.Contact;
import flyp.android.util.text.MDNUtil;
import flyp.android.views.fragments.ContactListView;

import java.util.List;

/**
 * The contacts of the chosen number (or of all numbers); a tap opens one. Given the list view's
 * listener, each row also has a menu to text, call, block or unblock, and delete its contact.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactHolder> {
    private final Context ctx;
    /**
     * Held as passed, so changes made by the owner appear only once the recycler is told to
     * update.
     */
    private final List<Contact> contacts;
    private final ContactItemListener listener;
    /**
     * Optional; while it is null every row's menu button is hidden, so showActions is reached only
     * when it is set.
     */
    private ContactListView.ContactListViewListener actionListener;

    public interface ContactItemListener {
        void onContactSelected(String contactId);
    }

    public ContactListAdapter(Context ctx, List<Contact> contacts, ContactItemListener listener) {
        this.ctx = ctx;
        this.contacts = contacts;
        this.listener = listener;
    }

    public void setActionListener(ContactListView.ContactListViewListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        // Listeners are replaced on every bind, so a recycled holder always reports the contact it
        // shows now, not one it showed before.
        final Contact contact = contacts.get(position);
        holder.name.setText(contact.getName());
        // A null country code is passed here, unlike the feed, which passes the code of the
        // conversation's number.
        holder.number.setText(MDNUtil.getInstance().formatInternational(contact.getNumber(), null));
        holder.blocked.setVisibility(contact.isBlocked() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactSelected(contact.getId());
            }
        });
        // Decided at each bind, so the button follows whether an action listener exists when the
        // row is bound.
        holder.more.setVisibility(actionListener == null ? View.GONE : View.VISIBLE);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActions(v, contact);
            }
        });
    }

    /**
     * Builds the popup anchored to the tapped button and retitles the block item from the
     * contact's current state: a blocked contact reads "unblock", any other "block". The same
     * block id goes to the listener either way, so the listener decides which to do.
     */
    private void showActions(View anchor, final Contact contact) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.inflate(R.menu.contact_item_actions);
        popup.getMenu().findItem(R.id.contact_block).setTitle(contact.isBlocked() ? R.string.unblock : R.string.block);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String id = contact.getId();
                switch (item.getItemId()) {
                    case R.id.contact_text:
                        actionListener.onTextPressed(id);
                        break;
                    case R.id.contact_call:
                        actionListener.onCallPressed(id);
                        break;
                    case R.id.contact_block:
                        actionListener.onBlockPressed(id);
                        break;
                    case R.id.contact_delete:
                        actionListener.onDeletePressed(id);
                        break;
                }
                // Every click is reported as handled, including ids outside the four cases, which
                // do nothing.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final TextView name, number, blocked;
        final ImageButton more;

        ContactHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.lic_name);
            number = itemView.findViewById(R.id.lic_number);
            blocked = itemView.findViewById(R.id.lic_blocked);
            more = itemView.findViewById(R.id.lic_more);
        }
    }
}
