/*
 * Lists the phone's contacts as one check box row each, with the number under the name. Each row's
 * check box writes its state straight into its NativeContact, so the list returned by
 * getContactViews holds the selection. init clears the rows and shows a loading message, and
 * drawContacts replaces the rows and hides the message unless the list is empty.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.contact.NativeContact;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, one row each with a check box; checking a row selects its contact.
 */
public class ImportView extends LinearLayout {

    private LinearLayout list;
    private TextView message;
    /**
     * Starts as an empty list, so getContactViews returns an empty list rather than null before
     * drawContacts runs.
     */
    private List<NativeContact> contacts = new ArrayList<>();

    public ImportView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list = findViewById(R.id.import_list);
        message = findViewById(R.id.import_message);
    }

    public void init() {
        list.removeAllViews();
        message.setText(R.string.loading_contacts);
        message.setVisibility(View.VISIBLE);
    }

    public void drawContacts(List<NativeContact> contacts) {
        // The caller's list is kept, not copied, so the selection set through the rows lands in
        // the caller's own NativeContact objects.
        this.contacts = contacts;
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final NativeContact contact : contacts) {
            View row = inflater.inflate(R.layout.list_item_import, list, false);
            CheckBox check = row.findViewById(R.id.import_item_check);
            check.setText(contact.getName());
            // The saved selection is applied before the change listener is attached, so it does
            // not fire for this initial state.
            check.setChecked(contact.isSelected());
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.setSelected(isChecked);
                }
            });
            ((TextView) row.findViewById(R.id.import_item_number)).setText(contact.getNumber());
            list.addView(row);
        }
        // The same text view serves for loading and for the empty case: its text switches to the
        // no-contacts message but stays visible only when there is nothing to list.
        message.setText(R.string.no_contacts_to_import);
        message.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public List<NativeContact> getContactViews() {
        return contacts;
    }
}
