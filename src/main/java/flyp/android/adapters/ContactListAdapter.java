package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.contact.Contact;

import java.util.List;

/**
 * The contacts of the chosen number (or of all numbers); a tap opens one.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactHolder> {
    private final Context ctx;
    private final List<Contact> contacts;
    private final ContactItemListener listener;

    public interface ContactItemListener {
        void onContactSelected(String contactId);
    }

    public ContactListAdapter(Context ctx, List<Contact> contacts, ContactItemListener listener) {
        this.ctx = ctx;
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(ctx).inflate(R.layout.list_item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        final Contact contact = contacts.get(position);
        holder.name.setText(contact.getName());
        holder.number.setText(contact.getNumber());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactSelected(contact.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final TextView name, number;

        ContactHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.lic_name);
            number = (TextView) itemView.findViewById(R.id.lic_number);
        }
    }
}
