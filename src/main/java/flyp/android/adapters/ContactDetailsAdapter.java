package flyp.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.enums.Operation;
import flyp.android.pojo.contact.Contact;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.StyleUtil;
import flyp.android.views.activities.ContactDetailsView;

import java.util.Arrays;
import java.util.List;

/**
 * The numbers of a contact: in READ mode each with call and text buttons, in WRITE mode as an
 * editable number, a phone type and a delete button.
 */
public class ContactDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    private Operation operation;
    private String countryCode;
    private int color;
    private StyleUtil styleUtil;
    private List<Contact> contacts;
    private List<String> phoneTypes;
    private ContactDetailsAdapterListener listener;
    private AdapterListener adapterListener;
    private ContactDetailsView.NumberTextWatcher watcher;
    private MDNUtil mdnUtil = MDNUtil.getInstance();

    public ContactDetailsAdapter(Context ctx, Operation operation, String countryCode, int color, StyleUtil styleUtil,
                                 List<Contact> contacts, ContactDetailsAdapterListener listener,
                                 AdapterListener adapterListener, ContactDetailsView.NumberTextWatcher watcher) {
        this.ctx = ctx;
        this.operation = operation;
        this.countryCode = countryCode;
        this.color = color;
        this.styleUtil = styleUtil;
        this.contacts = contacts;
        this.listener = listener;
        this.adapterListener = adapterListener;
        this.watcher = watcher;
        phoneTypes = Arrays.asList(ctx.getResources().getStringArray(R.array.phone_types));
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public int getItemViewType(int position) {
        return operation == Operation.READ ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new ReadViewHolder(inflater.inflate(R.layout.list_item_contact_details_read, parent, false));
        }
        WriteViewHolder holder = new WriteViewHolder(inflater.inflate(R.layout.list_item_contact_details_write, parent, false));
        ArrayAdapter<String> types = new ArrayAdapter<>(parent.getContext(), android.R.layout.simple_spinner_item, phoneTypes);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinnerType.setAdapter(types);
        styleUtil.setCursorColor(holder.number, color);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Contact contact = contacts.get(position);
        String number = contact.getNumber() == null ? "" : display(contact.getNumber());

        if (viewHolder instanceof ReadViewHolder) {
            ReadViewHolder holder = (ReadViewHolder) viewHolder;
            holder.number.setText(number);
            holder.type.setText(contact.getPhoneType());
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.pressedCallNumber(contact);
                }
            });
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.pressedTextNumber(contact);
                }
            });
            return;
        }

        final WriteViewHolder holder = (WriteViewHolder) viewHolder;
        holder.deleteButton.setTag(contact);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.pressedDeleteContactFromAdapter(contact);
            }
        });
        // the watcher is off while the row is filled, then on again: once per row
        holder.number.removeTextChangedListener(watcher);
        holder.number.setText(number);
        holder.spinnerType.setSelection(Math.max(0, phoneTypes.indexOf(contact.getPhoneType())));
        if (position == contacts.size() - 1) {
            adapterListener.adapterFinishedLoading(holder);
        } else {
            holder.number.addTextChangedListener(watcher);
        }
    }

    /** National form for the persona's country, international for others. */
    private String display(String number) {
        return mdnUtil.isValidNumber(countryCode, number) ? mdnUtil.formatNumberNational(number, countryCode)
                : mdnUtil.formatInternational(number, countryCode);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ReadViewHolder extends RecyclerView.ViewHolder {
        TextView number, type;
        ImageButton call, text;

        ReadViewHolder(View v) {
            super(v);
            number = v.findViewById(R.id.cdr_number);
            type = v.findViewById(R.id.cdr_type);
            call = v.findViewById(R.id.cdr_call);
            text = v.findViewById(R.id.cdr_text);
        }
    }

    public static class WriteViewHolder extends RecyclerView.ViewHolder {
        public ImageButton deleteButton;
        public EditText number;
        public Spinner spinnerType;

        WriteViewHolder(View v) {
            super(v);
            deleteButton = v.findViewById(R.id.cdw_delete);
            number = v.findViewById(R.id.cdw_number);
            spinnerType = v.findViewById(R.id.cdw_type);
        }
    }

    public interface ContactDetailsAdapterListener {
        void pressedCallNumber(Contact contact);

        void pressedTextNumber(Contact contact);

        void pressedDeleteContactFromAdapter(Contact contact);
    }

    public interface AdapterListener {
        void adapterFinishedLoading(WriteViewHolder holder);
    }
}
